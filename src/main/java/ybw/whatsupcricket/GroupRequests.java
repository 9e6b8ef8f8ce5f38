/*
 * Lists the pending join requests of one group from the Realtime Database and lets the viewer
 * accept or reject each. The group key comes from the launching intent; fetch reads the group's
 * name once, then builds a FirebaseRecyclerAdapter over the group's "requests" children, parsing
 * each into a User. Each bound row subscribes to that user's record for name and username, and its
 * holder owns that listener until the row is rebound or recycled. Accepting writes membership on
 * both the user and the group and deletes the request; rejecting only deletes it.
 */
package ybw.whatsupcricket;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import ybw.whatsupcricket.adapter.User;

public class GroupRequests extends AppCompatActivity {

    /**
     * Intent extra naming the group key; onCreate refuses to run without it.
     */
    public static final String EXTRA_POST_KEY = "post_key";

    private String mGroupKey = null;
    private TextView mGroupNameTxt;

    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mDatabaseGroups;
    private FirebaseAuth mAuth;

    private LinearLayoutManager linearLayoutManager;
    private RecyclerView mGroupRecyclerView;

    private FirebaseRecyclerAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_requests);

        // Set once here and used by every database path below, so the throw guarantees it is
        // non-null afterwards.
        mGroupKey = getIntent().getStringExtra(EXTRA_POST_KEY);
        if (mGroupKey == null) {
            throw new IllegalArgumentException("Must pass EXTRA_POST_KEY");
        }

        //Firebase
        mAuth = FirebaseAuth.getInstance();
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        // keepSynced keeps both subtrees mirrored in the local cache even while no listener is
        // attached.
        mDatabaseUsers.keepSynced(true);
        mDatabaseGroups = FirebaseDatabase.getInstance().getReference().child("Groups");
        mDatabaseGroups.keepSynced(true);

        //Finds Views
        mGroupNameTxt = findViewById(R.id.group_requests_group_name);
        mGroupRecyclerView = findViewById(R.id.group_requests_recycler);

        //Recycle View
        linearLayoutManager = new LinearLayoutManager(this);
        mGroupRecyclerView.setLayoutManager(linearLayoutManager);

        // Must come after the references, views and layout manager above are set, since fetch uses
        // all of them.
        fetch();

    }


    @Override
    protected void onStart() {
        super.onStart();

        // Starts the sign-in screen but does not return, so fetch below still runs.
        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(GroupRequests.this, SignIn.class));
        }

        // fetch runs here as well as in onCreate; each call stops the previous adapter, builds a
        // fresh one, replaces it on the RecyclerView and starts it listening.
        fetch();
    }

    private void fetch() {

        // Accept and reject both delete requests/<uid>, so each request child is expected to be
        // keyed by its requester's uid.
        DatabaseReference reference = mDatabaseGroups.child(mGroupKey).child("requests");


        // One-time read of the whole group node for the header; String.valueOf turns a missing
        // name into the text "null".
        mDatabaseGroups.child(mGroupKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap map = (HashMap) dataSnapshot.getValue();
                String groupName = String.valueOf(map.get("name"));
                mGroupNameTxt.setText(groupName);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        FirebaseRecyclerOptions<User> options =
                new FirebaseRecyclerOptions.Builder<User>()
                        .setQuery(reference, new SnapshotParser<User>() {
                            @NonNull
                            @Override
                            public User parseSnapshot(@NonNull DataSnapshot snapshot) {
                                // Both fields are read as strings through toString, so each
                                // request child needs user_id and timestamp values.
                                return new User(snapshot.child("user_id").getValue().toString(), snapshot.child("timestamp").getValue().toString());
                            }
                        })
                        .build();

        // The old adapter is stopped before it is replaced so its query listener does not outlive
        // it.
        if (adapter != null) {
            adapter.stopListening();
        }
        adapter = new FirebaseRecyclerAdapter<User, ViewHolder>(options) {

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.z_group_requests_list_item, parent, false);
                return new ViewHolder(view);
            }


            @Override
            protected void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position, @NonNull final User model) {

                // This is a continuous listener, so a row's name and username refresh whenever the
                // user record changes; the holder keeps it, and the one from its previous bind is
                // removed first.
                viewHolder.removeListener();
                viewHolder.mUserRef = mDatabaseUsers.child(model.getmUid());
                // addValueEventListener returns the listener it was given, which is kept so
                // removeListener can detach it later.
                viewHolder.mUserListener = viewHolder.mUserRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        HashMap map = (HashMap) dataSnapshot.getValue();
                        String name = String.valueOf(map.get("name"));
                        String username = String.valueOf(map.get("username"));
                        viewHolder.setTxtName(name);
                        // A username of "sam" is shown as "@sam".
                        viewHolder.setTxtUsername("@" + username);


                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                viewHolder.mAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // One millisecond value is reused for added_on and the member timestamp so
                        // both records carry the same time.
                        String timestamp = Long.toString(System.currentTimeMillis());
                        String uid = model.getmUid();
                        // Membership is written on both sides: the user's groups/<groupKey> entry
                        // and the group's members/<uid> entry, where a new member gets badge
                        // "member" and points and rank of "0" stored as strings.
                        mDatabaseUsers.child(uid).child("groups").child(mGroupKey).child("group_id").setValue(mGroupKey);
                        mDatabaseUsers.child(uid).child("groups").child(mGroupKey).child("added_on").setValue(timestamp);
                        mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("user_id").setValue(uid);
                        mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("timestamp").setValue(timestamp);
                        mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("badge").setValue("member");
                        mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("points").setValue("0");
                        mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("rank").setValue("0");
                        // Removing the request makes the adapter's query drop this row from the
                        // list.
                        mDatabaseGroups.child(mGroupKey).child("requests").child(uid).removeValue();
                        Toast.makeText(GroupRequests.this, "Request accepted!", Toast.LENGTH_SHORT).show();
                    }
                });
                viewHolder.mReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String uid = model.getmUid();

                        // Rejecting only deletes the request; nothing is written under members or
                        // the user's groups.
                        mDatabaseGroups.child(mGroupKey).child("requests").child(uid).removeValue();
                        Toast.makeText(GroupRequests.this, "Request rejected!", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onViewRecycled(@NonNull ViewHolder viewHolder) {
                super.onViewRecycled(viewHolder);
                // Detaches the user listener so a recycled holder stops receiving updates for a
                // user it no longer shows.
                viewHolder.removeListener();
            }
        };

        mGroupRecyclerView.setAdapter(adapter);
        adapter.startListening();


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Listening resumes through the fetch call in onStart.
        adapter.stopListening();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtUsername, txtName, txtRank;
        FloatingActionButton mAccept, mReject;

        /**
         * The reference and listener are kept as a pair so the exact listener can be removed from
         * the same reference.
         */
        DatabaseReference mUserRef;
        ValueEventListener mUserListener;

        /**
         * Does nothing when no listener is held, and clears it after removing, so repeated calls
         * are harmless.
         */
        void removeListener() {
            if (mUserListener != null) {
                mUserRef.removeEventListener(mUserListener);
                mUserListener = null;
            }
        }

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.group_members_player_name_txt);
            txtUsername = itemView.findViewById(R.id.group_members_player_username_txt);
            mAccept = itemView.findViewById(R.id.group_requests_accept_btn);
            mReject = itemView.findViewById(R.id.group_requests_reject_btn);
        }

        void setTxtUsername(String string) {
            txtUsername.setText(string);
        }

        void setTxtName(String string) {
            txtName.setText(string);
        }

    }
}
