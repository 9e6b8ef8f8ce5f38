/*
 * Shows one poll inside one group: a header with the group's name, picture and member count, the
 * poll text with its two options, and a list of group members with the option each one chose. The
 * starting intent must carry EXTRA_GROUP_KEY and EXTRA_POLL_KEY, or onCreate throws. onCreate
 * builds the member adapter once; onStart checks sign-in, starts it and adds live listeners on the
 * group and the poll, and onStop removes them. Every row keeps its own live listener on the
 * member's user node and reads poll_history/<pollKey>/answer. The row drops that listener on
 * rebind or recycle.
 */
package ybw.whatsupcricket;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import ybw.whatsupcricket.adapter.User;

public class PollDetAct extends AppCompatActivity {


    /**
     * Intent extra names other screens use to open this one. Both extras are required.
     */
    public static final String EXTRA_POLL_KEY = "poll_key";
    public static final String EXTRA_GROUP_KEY = "group_key";
    /**
     * Set once in onCreate from the intent and used as path keys for every query and listener
     * here.
     */
    String mPollKey, mGroupKey;
    private TextView mGroupName, mGroupMembersCountTxt, mPollTitle, mPollOptionA, mPollOptionB;
    private ImageView mGroupDP;
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabaseUsers, mDatabaseGroups, mDatabasePolls;
    private RecyclerView mVotingRecycler;
    private FirebaseRecyclerAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Kept so onStop removes exactly the group and poll listeners that onStart added. They are
     * null until the first signed-in start.
     */
    private ValueEventListener mGroupListener, mPollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll_det);

        // Get group and poll keys from intent
        mGroupKey = getIntent().getStringExtra(EXTRA_GROUP_KEY);
        // Throwing during onCreate stops the activity from ever showing, so the rest of the class
        // can assume both keys are non-null.
        if (mGroupKey == null) {
            throw new IllegalArgumentException("Must pass EXTRA_GROUP_KEY");
        }

        mPollKey = getIntent().getStringExtra(EXTRA_POLL_KEY);
        if (mPollKey == null) {
            throw new IllegalArgumentException("Must pass EXTRA_POLL_KEY");
        }


        mAuth = FirebaseAuth.getInstance();

        // Database initialize
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        mDatabaseGroups = FirebaseDatabase.getInstance().getReference().child("Groups");
        mDatabasePolls = FirebaseDatabase.getInstance().getReference().child("Polls");

        // Keep syncing for offline

        mDatabaseUsers.keepSynced(true);
        mDatabaseGroups.keepSynced(true);
        // The three subtrees read on this screen are kept synced, so their listeners can answer
        // from the local copy.
        mDatabasePolls.keepSynced(true);

        // Initialize views
        mGroupName = findViewById(R.id.poll_det_group_name);
        mGroupDP = findViewById(R.id.poll_det_group_dp);
        mGroupMembersCountTxt = findViewById(R.id.poll_det_group_members_count);
        mPollTitle = findViewById(R.id.poll_det_title);
        mPollOptionA = findViewById(R.id.poll_det_option_a);
        mPollOptionB = findViewById(R.id.poll_det_option_b);
        mVotingRecycler = findViewById(R.id.poll_det_recycler);


        // RECYCLER
        linearLayoutManager = new LinearLayoutManager(this);
        // Members are ordered by ascending points, so the reversed layout shows the
        // highest-scoring member at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        mVotingRecycler.setHasFixedSize(true);
        mVotingRecycler.setLayoutManager(linearLayoutManager);


        // The adapter is built here only once, but it receives data only between startListening in
        // onStart and stopListening in onStop.
        fetch();

    }

    private void fetch() {


        // Reads the group's "members" children ordered by each entry's own "points" value. Entries
        // without "points" come first and so appear at the bottom.
        Query query = mDatabaseGroups.child(mGroupKey).child("members").orderByChild("points");

        FirebaseRecyclerOptions<User> options =
                new FirebaseRecyclerOptions.Builder<User>()
                        .setQuery(query, new SnapshotParser<User>() {
                            @NonNull
                            @Override
                            public User parseSnapshot(@NonNull DataSnapshot snapshot) {
                                // Each member entry supplies user_id and badge. The name, username
                                // and vote shown in the row come from that user's node under
                                // "Users".
                                return new User(
                                        snapshot.child("user_id").getValue().toString(),
                                        snapshot.child("badge").getValue().toString());
                            }
                        })
                        .build();

        adapter = new FirebaseRecyclerAdapter<User, ViewHolder>(options) {

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.z_poll_det_list_item, parent, false);
                return new ViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final ViewHolder holder, final int position, final User model) {

                // We have member uid - GET NAME, USERNAME, VOTE

                // The holder keeps the one listener it attached; a rebind drops the previous one.
                holder.removeListener();
                holder.mUserRef = mDatabaseUsers.child(model.getmUid());
                // Unlike a single read, this listener keeps firing, so a vote recorded while the
                // screen is open updates the row. The reference and listener are stored together
                // so removeListener can detach this exact pair.
                holder.mUserListener = holder.mUserRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {


                        // A missing user node leaves the row as it is; missing fields read as
                        // "null".
                        if (dataSnapshot.getValue() == null) {
                            return;
                        }
                        HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                        final String name = String.valueOf(data.get("name"));
                        final String username = String.valueOf(data.get("username"));
                        final String uid = String.valueOf(data.get("user_id"));


                        // The current user is non-null here: onStart returns before listening
                        // when nobody is signed in.
                        if (uid.equals(mAuth.getCurrentUser().getUid())) {
                            holder.txtName.setText("You");
                        } else {
                            holder.txtName.setText(name);
                        }

                        holder.txtUsername.setText("@" + username);


                        // The vote is looked up under the user's poll_history by this screen's
                        // poll key. A user with no entry for this poll takes the grey
                        // question-mark branch below.
                        if (dataSnapshot.child("poll_history").hasChild(mPollKey)) {


                            HashMap<String, Object> vote = (HashMap<String, Object>) dataSnapshot.child("poll_history").child(mPollKey).getValue();
                            // A missing "answer" becomes "null" through String.valueOf and falls
                            // to the grey branch. "A" turns the icon yellow, "B" blue, and any
                            // other value, such as "C" or "null", grey with a question mark.
                            final String user_selected_option = String.valueOf(vote.get("answer"));
                            if (user_selected_option.equals("A")) {
                                holder.imgVote.setBackground(getResources().getDrawable(R.drawable.prediction_bg_yellow));
                                Glide.with(getApplicationContext()).load(R.drawable.icons8_a)
                                        .placeholder(R.drawable.icons8_question_mark)
                                        .error(R.drawable.icons8_question_mark)
                                        .thumbnail(0.5f)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(holder.imgVote);
                            } else if(user_selected_option.equals("B")) {
                                holder.imgVote.setBackground(getResources().getDrawable(R.drawable.prediction_bg_blue));
                                Glide.with(getApplicationContext()).load(R.drawable.icons8_b)
                                        .placeholder(R.drawable.icons8_question_mark)
                                        .error(R.drawable.icons8_question_mark)
                                        .thumbnail(0.5f)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(holder.imgVote);
                            }else {
                                holder.imgVote.setBackground(getResources().getDrawable(R.drawable.prediction_bg_grey));
                                Glide.with(getApplicationContext()).load(R.drawable.icons8_question_mark)
                                        .placeholder(R.drawable.icons8_question_mark)
                                        .error(R.drawable.icons8_question_mark)
                                        .thumbnail(0.5f)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(holder.imgVote);
                            }


                        } else {
                            // Background and icon are both reset, so a recycled holder keeps no
                            // earlier row's vote.
                            holder.imgVote.setBackground(getResources().getDrawable(R.drawable.prediction_bg_grey));
                            Glide.with(getApplicationContext()).clear(holder.imgVote);
                            holder.imgVote.setImageResource(R.drawable.icons8_question_mark);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


                // Replaced on every bind, so a recycled row opens the profile of the member it now
                // shows, passing the id as "user_key".
                holder.layRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PollDetAct.this, PublicProfile.class);
                        intent.putExtra("user_key", model.getmUid());
                        startActivity(intent);
                    }
                });


            }

            // Detaching here stops a holder waiting in the recycle pool from reacting to changes
            // on a user it no longer shows.
            @Override
            public void onViewRecycled(@NonNull ViewHolder holder) {
                super.onViewRecycled(holder);
                holder.removeListener();
            }

        };

        mVotingRecycler.setAdapter(adapter);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without a user nothing starts listening; the screen waits under sign-in.
        if (mAuth.getCurrentUser() == null) {
            // go to sign-in activity
            Intent intent = new Intent(PollDetAct.this, SignIn.class);
            startActivity(intent);
            return;
        }

        // Member rows start loading only once a user is known to be signed in.
        adapter.startListening();

        // These group and poll listeners are added on every onStart and removed in onStop.
        mGroupListener = mDatabaseGroups.child(mGroupKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing group node leaves the header as it is.
                if (dataSnapshot.getValue() == null) {
                    return;
                }
                HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                String name = String.valueOf(data.get("name"));
                // The group picture URL; "null" means none is stored, and the default avatar stays.
                String groupDp = String.valueOf(data.get("dp"));

                // The count is the number of direct children under the group's "members", for
                // example three entries show "3 Members".
                String membersCount = String.valueOf(dataSnapshot.child("members").getChildrenCount());
                mGroupMembersCountTxt.setText(membersCount+" Members");
                mGroupName.setText(name);
                // There is no else branch, so when "dp" is absent the avatar set earlier, or the
                // layout's default, stays.
                if (!groupDp.equals("null")) {
                    Glide.with(getApplicationContext()).load(groupDp)
                            .placeholder(R.drawable.avatar_group)
                            .error(R.drawable.avatar_group)
                            .thumbnail(0.5f)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(mGroupDP);
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        mPollListener = mDatabasePolls.child(mPollKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing poll node returns early and leaves the title and option texts as they
                // were.
                if (dataSnapshot.getValue() == null) {
                    return;
                }
                HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();

                String p_text = String.valueOf(data.get("poll_text"));
                String p_option_a = String.valueOf(data.get("option_a"));
                String p_option_b = String.valueOf(data.get("option_b"));

                mPollTitle.setText(p_text);
                mPollOptionA.setText(p_option_a);
                mPollOptionB.setText(p_option_b);


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The adapter is never null here, because onCreate builds it before any start.
        adapter.stopListening();
        // stopListening empties the adapter without telling the list; told here, the list does
        // not mistake the rows that come back on the next start for new ones beside the old.
        adapter.notifyDataSetChanged();
        // Both listeners are assigned together in onStart, so one null check covers both. The
        // check is null only when no signed-in start has added them.
        if (mGroupListener != null) {
            mDatabaseGroups.child(mGroupKey).removeEventListener(mGroupListener);
            mDatabasePolls.child(mPollKey).removeEventListener(mPollListener);
        }
    }

    /**
     * Inner class holding the row views of z_poll_det_list_item, plus the one live user listener
     * the row owns and the reference it is attached to.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName, txtUsername;
        ImageView imgVote;
        LinearLayout layRoot;
        DatabaseReference mUserRef;
        ValueEventListener mUserListener;

        /**
         * Clearing the listener makes a second call do nothing. The reference is left set but is
         * only used while a listener is present.
         */
        void removeListener() {
            if (mUserListener != null) {
                mUserRef.removeEventListener(mUserListener);
                mUserListener = null;
            }
        }

        ViewHolder(View itemView) {
            super(itemView);
            layRoot = itemView.findViewById(R.id.poll_det_list_item_root);
            txtName = itemView.findViewById(R.id.poll_det_list_item_name);
            txtUsername = itemView.findViewById(R.id.poll_det_list_item_username);
            imgVote = itemView.findViewById(R.id.poll_det_list_item_user_ans_img);
        }

    }

    /**
     * A public method taking a View, fitting an android:onClick handler; it behaves like the back
     * button.
     */
    public void GoBackPollDet(View view) {
        onBackPressed();
    }
}
