package ybw.whatsupcricket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

/**
 * Read-only profile of any user, launched with the user's uid in the EXTRA_USER_KEY extra;
 * onCreate throws if that extra is absent. Shows the picture, name, username and points kept
 * current by a listener on Users/<user_key>.
 */
public class PublicProfile extends AppCompatActivity {

    //Intent extra key for the uid of the user to show
    public static final String EXTRA_USER_KEY = "user_key";

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabaseUsers;
    private String mUserKey;

    private ImageView mDPImage;
    private TextView mNameTxt, mUsernameTxt, mPointsTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserKey = getIntent().getStringExtra(EXTRA_USER_KEY);
        if (mUserKey == null) {
            throw new IllegalArgumentException("Must pass EXTRA_USER_KEY");
        }

        setContentView(R.layout.activity_public_profile);

        mAuth = FirebaseAuth.getInstance();
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        mDatabaseUsers.keepSynced(true);

        mDPImage = findViewById(R.id.public_profile_dp);
        mNameTxt = findViewById(R.id.public_profile_name_txt);
        mUsernameTxt = findViewById(R.id.public_profile_username_txt);
        mPointsTxt = findViewById(R.id.public_profile_points_txt);

        // Attached once for the life of the screen, so restarts do not add more listeners.
        mDatabaseUsers.child(mUserKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                showUser(PublicProfile.this, dataSnapshot, mDPImage, mNameTxt, mUsernameTxt, mPointsTxt);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(PublicProfile.this, SignIn.class));
        }
    }

    /**
     * Shows a Users/<uid> record: picture, name, @username and points. An unknown uid gives no
     * map, and the views then keep what they show. Profile shows the signed-in user the same way.
     */
    static void showUser(Context context, DataSnapshot dataSnapshot, ImageView dpImage, TextView nameTxt,
                         TextView usernameTxt, TextView pointsTxt) {
        if (!(dataSnapshot.getValue() instanceof Map)) {
            return;
        }
        Map data = (Map) dataSnapshot.getValue();
        String dp = String.valueOf(data.get("dp"));

        nameTxt.setText(String.valueOf(data.get("name")));
        usernameTxt.setText("@" + data.get("username"));
        pointsTxt.setText(String.valueOf(data.get("points")));

        // SignIn stores an empty dp, and a missing one reads as "null": keep the avatar.
        if (!dp.isEmpty() && !dp.equals("null")) {
            Glide.with(context.getApplicationContext())
                    .load(dp)
                    .placeholder(R.drawable.avatar_contact)
                    .error(R.drawable.avatar_contact)
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(dpImage);
        }
    }

    /**
     * Click handler referenced by name from the layout, so it must stay public and take a View.
     */
    public void GoBackPublicProfile(View view) {
        onBackPressed();
    }
}
