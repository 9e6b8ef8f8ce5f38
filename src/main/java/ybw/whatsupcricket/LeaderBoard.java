/*
 * Shows every user under "Users" as a ranked leaderboard, ordered by each user's "points" child.
 * onCreate sets up the database reference and a reversed list layout. Each onStart first checks
 * that someone is signed in, then builds a FirebaseUI adapter whose parser keeps only each user's
 * id. Every bind reads that user's whole node once to fill name, username, points, picture and
 * crown. Rank text comes from the item count minus the row position, and onStop ends the adapter's
 * listening.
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

import com.airbnb.lottie.LottieAnimationView;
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

public class LeaderBoard extends AppCompatActivity {

    private RecyclerView mLeaderBoardRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabaseUsers;
    private LottieAnimationView mLoadingAnim;

    /**
     * Raw-typed adapter that onStart replaces on each signed-in start. It stays null until the
     * first such start, which is why onStop checks it.
     */
    private FirebaseRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_board);

        mAuth = FirebaseAuth.getInstance();
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        // Keeps a local copy of the whole "Users" subtree in sync, so the single-value reads made
        // in each bind can usually be served from that copy.
        mDatabaseUsers.keepSynced(true);

        mLeaderBoardRecyclerView = findViewById(R.id.leader_board_recycler);
        mLoadingAnim = findViewById(R.id.leader_board_lottieAnimationView);

        linearLayoutManager = new LinearLayoutManager(this);
        // The two settings work together: reversed layout puts adapter position 0 (lowest points)
        // at the bottom, and stacking from the end aligns the content to the top. The last item,
        // the highest score, therefore shows first.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        // Declares that the list's own size does not change with its content, so adapter updates
        // need no relayout of the RecyclerView itself.
        mLeaderBoardRecyclerView.setHasFixedSize(true);
        mLeaderBoardRecyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Returning here leaves the adapter as it was last set (possibly null) and never starts
        // listening, so nothing is read for a signed-out user.
        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(LeaderBoard.this, SignIn.class));
            return;
        }

        // Firebase orders children by "points" ascending, and users with no "points" child come
        // first. Those users sit at the bottom of the reversed list and get the largest rank
        // numbers.
        Query query = mDatabaseUsers.orderByChild("points");

        FirebaseRecyclerOptions<User> options =
                new FirebaseRecyclerOptions.Builder<User>()
                        .setQuery(query, new SnapshotParser<User>() {
                            @NonNull
                            @Override
                            public User parseSnapshot(@NonNull DataSnapshot snapshot) {

                                // Only the id is taken from the list snapshot. Everything shown in
                                // the row comes from the separate read of the user's node in
                                // onBindViewHolder.
                                return new User(
                                        snapshot.child("user_id").getValue().toString());
                            }
                        })
                        .build();

        adapter = new FirebaseRecyclerAdapter<User, ViewHolder>(options) {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // attachToRoot is false because the RecyclerView adds the row view itself.
                View view = inflater.inflate(R.layout.z_group_members_list_item, parent, false);
                return new ViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final ViewHolder holder, final int position, final User model) {

                // A single read per bind: the adapter's own query covers Users, so a change to this
                // user rebinds the row and reads it again.
                mDatabaseUsers.child(model.getmUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A user node deleted meanwhile leaves the row as it is. Missing fields
                        // become the text "null" through String.valueOf.
                        if (dataSnapshot.getValue() == null) {
                            return;
                        }
                        HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                        final String name = String.valueOf(data.get("name"));
                        final String username = String.valueOf(data.get("username"));
                        final String uid = String.valueOf(data.get("user_id"));
                        final String dp = String.valueOf(data.get("dp"));
                        final String points = String.valueOf(data.get("points"));


                        // onStart sends a signed-out user to sign-in before the list is built.
                        if (uid.equals(mAuth.getCurrentUser().getUid())) {
                            holder.setTxtName("You");
                        } else {
                            holder.setTxtName(name);
                        }

                        holder.setTxtUsername("@"+username);
                        holder.setTxtPoints(points);

                        // String.valueOf turns an absent "dp" into "null", so this test skips the
                        // image load when no picture is stored and shows the default avatar instead
                        // of a recycled row's picture.
                        if (!dp.equals("null")) {
                            Glide.with(getApplicationContext()).load(dp)
                                    .placeholder(R.drawable.avatar_contact)
                                    .error(R.drawable.avatar_contact)
                                    .thumbnail(0.5f)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(holder.mUserDp);
                        } else {
                            Glide.with(getApplicationContext()).clear(holder.mUserDp);
                            holder.mUserDp.setImageResource(R.drawable.avatar_contact);
                        }

                        // Items are sorted by ascending points, so the last item is the leader. The
                        // row's position is read now, as items may have moved since the bind.
                        String rank = String.valueOf(adapter.getItemCount() - holder.getBindingAdapterPosition());

                        // Rank "1" is the row at the last adapter position, the top of the screen.
                        // Every other row hides the crown, so a recycled holder does not keep it.
                        if(rank.equals("1")){
                            holder.mCrownImg.setVisibility(View.VISIBLE);
                        }else {
                            holder.mCrownImg.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


                // The listener is set again on every bind and replaces the previous one. A
                // recycled row therefore opens the profile of the user it now shows, passing that
                // id as "user_key".
                holder.mRootLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LeaderBoard.this, PublicProfile.class);
                        intent.putExtra("user_key", model.getmUid());
                        startActivity(intent);
                    }
                });

                // Rank is fixed from the bind position. With 5 users, position 4 (most points)
                // shows "#1" and position 0 shows "#5". Ties keep Firebase's order, so equal
                // points still get different ranks.
                holder.setTxtRank("#" + String.valueOf(adapter.getItemCount() - position));

            }

            // FirebaseUI calls this after each batch of data arrives. Only the first call changes
            // anything visible; later calls set the same GONE state again.
            @Override
            public void onDataChanged() {
                super.onDataChanged();
                // The loading animation is hidden once the first data has arrived.
                mLoadingAnim.setVisibility(View.GONE);
            }
        };


        // The adapter is attached before it starts listening, so the first results are delivered
        // to a list that is already wired up.
        mLeaderBoardRecyclerView.setAdapter(adapter);
        // Listening starts on every onStart and stops in onStop; each restart builds a new
        // adapter and query.
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The adapter is null when no signed-in start has happened yet, and stopListening detaches
        // its database listeners.
        if (adapter != null) {
            adapter.stopListening();
        }
    }

    /**
     * Inner class, so its methods can reach the activity. It caches the row views of
     * z_group_members_list_item. The text setters are called from the bind, while the picture and
     * crown views are changed there directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout mRootLay;
        TextView txtName, txtUsername, txtRank, txtBadge, txtPoints;
        ImageView mUserDp, mCrownImg;

        ViewHolder(View itemView) {
            super(itemView);
            mRootLay = itemView.findViewById(R.id.group_members_list_item_lay);
            txtName = itemView.findViewById(R.id.group_members_player_name_txt);
            txtUsername = itemView.findViewById(R.id.group_members_player_username_txt);
            txtRank = itemView.findViewById(R.id.group_members_player_rank_txt);
            txtBadge = itemView.findViewById(R.id.group_members_captain_badge);
            txtPoints = itemView.findViewById(R.id.group_members_player_points);
            mUserDp = itemView.findViewById(R.id.group_members_user_dp);
            mCrownImg = itemView.findViewById(R.id.group_members_crown_img);

        }

        void setTxtName(String name) {
            txtName.setText(name);
        }

        void setTxtUsername(String username) {
            txtUsername.setText(username);
        }

        void setTxtRank(String rank) {
            txtRank.setText(rank);
        }

        void setTxtPoints(String points) {
            txtPoints.setText(points);
        }

    }

    /**
     * Its public signature taking a View fits an android:onClick handler. It behaves like the back
     * button.
     */
    public void GoBackLeaderBoard(View view) {
        onBackPressed();
    }
}
