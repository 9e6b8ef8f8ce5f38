package ybw.whatsupcricket;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ybw.whatsupcricket.intro.IntroViewPagerAdapter;
import ybw.whatsupcricket.intro.ScreenItem;

/**
 * Sign-in screen with the intro pages above an email and password form. After the first sign-in
 * of an account it writes the account's Users/<uid> record, then finishes back to the screen
 * underneath. Opened while a user is already signed in, it closes at once.
 */
public class SignIn extends AppCompatActivity {

    /**
     * Author-name colours for the chat, all readable on a white background.
     */
    private static final String[] USER_COLORS = {"#D32F2F", "#1976D2", "#388E3C", "#F57C00",
            "#7B1FA2", "#00796B", "#C2185B", "#5D4037", "#303F9F", "#0097A7"};

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabaseUsers;

    private EditText mEmailInput;
    private EditText mPasswordInput;
    private Button mSignInBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        mAuth = FirebaseAuth.getInstance();
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");

        mEmailInput = findViewById(R.id.sign_in_email_input);
        mPasswordInput = findViewById(R.id.sign_in_password_input);
        mSignInBtn = findViewById(R.id.sign_in_btn);

        List<ScreenItem> mList = new ArrayList<>();
        mList.add(new ScreenItem("Create groups", "Start a group with your friends and invite them with a code.", R.drawable.icons8_new_people));
        mList.add(new ScreenItem("Predict polls", "Answer the match polls and earn points for every right call.", R.drawable.icons8_question_mark));
        mList.add(new ScreenItem("Chat with fans", "Talk cricket with your group while the match is on.", R.drawable.icons8_chat_bubble));
        ViewPager mIntroPager = findViewById(R.id.sign_in_intro_pager);
        mIntroPager.setAdapter(new IntroViewPagerAdapter(this, mList));

        mSignInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Nothing to do here for a user who is already signed in.
        if (mAuth.getCurrentUser() != null) {
            finish();
        }
    }

    private void signIn() {
        final String email = mEmailInput.getText().toString().trim();
        String password = mPasswordInput.getText().toString();

        if (TextUtils.isEmpty(email)) {
            Toast.makeText(SignIn.this, "Please enter your email", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(SignIn.this, "Please enter your password", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled until the attempt ends, so a second tap cannot start another one.
        mSignInBtn.setEnabled(false);

        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                FirebaseUser user = mAuth.getCurrentUser();
                if (!task.isSuccessful() || user == null) {
                    mSignInBtn.setEnabled(true);
                    String reason = task.getException() != null ? task.getException().getMessage() : null;
                    Toast.makeText(getApplicationContext(), reason != null ? "Sign in failed: " + reason : "Sign in failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                checkUserRecord(user, email);
            }
        });
    }

    /**
     * Writes Users/<uid>, with the device token, only when the node does not exist yet; an existing
     * record, whatever it holds, is left untouched. Finishes either way.
     */
    private void checkUserRecord(final FirebaseUser user, final String typedEmail) {
        final String uid = user.getUid();
        mDatabaseUsers.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    String accountEmail = (user.getEmail() != null ? user.getEmail() : typedEmail).trim();
                    String email = accountEmail.toLowerCase(Locale.ROOT);
                    // The part before "@" is the name as typed and, lower-cased, the username:
                    // "Ravi@example.com" gives "Ravi" and "ravi".
                    int at = accountEmail.indexOf('@');
                    String name = at > 0 ? accountEmail.substring(0, at) : accountEmail;

                    final HashMap<String, Object> userMap = new HashMap<>();
                    userMap.put("user_id", uid);
                    userMap.put("email", email);
                    userMap.put("name", name);
                    userMap.put("username", name.toLowerCase(Locale.ROOT));
                    userMap.put("dp", "");
                    userMap.put("points", "0");
                    userMap.put("color", USER_COLORS[new Random().nextInt(USER_COLORS.length)]);
                    // The device token, taken as the home screen takes it: other screens read it
                    // from every record, also before its owner has opened the home screen.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            userMap.put("token", task.getResult().getToken());
                            mDatabaseUsers.child(uid).setValue(userMap);
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                mSignInBtn.setEnabled(true);
                Toast.makeText(getApplicationContext(), "Could not load your profile, please try again", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
