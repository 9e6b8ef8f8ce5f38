package ybw.whatsupcricket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The signed-in user's own profile: picture, name, username and points from Users/<uid>, plus
 * the way to poll history, the leader board, notifications and IPL stats. The picture carries
 * the "dpTransition" name shared with the home screen's picture.
 */
public class Profile extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabaseUsers;

    private ImageView mDPImage;
    private TextView mNameTxt, mUsernameTxt, mPointsTxt;

    /**
     * Set by the first onStart with a signed-in user; later restarts reuse the listener instead
     * of attaching another one.
     */
    private ValueEventListener mUserListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mAuth = FirebaseAuth.getInstance();
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        mDatabaseUsers.keepSynced(true);

        mDPImage = findViewById(R.id.profile_dp);
        mNameTxt = findViewById(R.id.profile_name_txt);
        mUsernameTxt = findViewById(R.id.profile_username_txt);
        mPointsTxt = findViewById(R.id.profile_points_txt);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(Profile.this, SignIn.class));
            return;
        }
        if (mUserListener != null) {
            return;
        }

        mUserListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The record may not be written yet right after a first sign-in.
                PublicProfile.showUser(Profile.this, dataSnapshot, mDPImage, mNameTxt, mUsernameTxt, mPointsTxt);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).addValueEventListener(mUserListener);
    }

    /**
     * Click handlers referenced by name from the layout, so they must stay public and take a View.
     */
    public void OpenPollHistory(View view) {
        startActivity(new Intent(Profile.this, PollHistory.class));
    }

    public void OpenLeaderBoard(View view) {
        startActivity(new Intent(Profile.this, LeaderBoard.class));
    }

    public void OpenNotifications(View view) {
        startActivity(new Intent(Profile.this, Notifications.class));
    }

    public void OpenIPLStats(View view) {
        startActivity(new Intent(Profile.this, IPLStats.class));
    }

    public void GoBackProfile(View view) {
        onBackPressed();
    }
}
