/*
 * Lists the signed-in user's notifications, read from Users/<uid>/notifications and ordered by
 * their "timestamp" child. The reversed layout shows the newest at the top. Each entry is parsed
 * into a Notification from its id, type, text and group_id. The bind picks the icon and tap target
 * from the type: "group_request" opens GroupInfo and "added_in_group" opens PlayGround, both
 * passing the group id as "post_key". The adapter is rebuilt on every signed-in onStart and stops
 * listening in onStop.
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

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import ybw.whatsupcricket.adapter.Notification;

public class Notifications extends AppCompatActivity {

    private RecyclerView mNotificationsRecyclerView;
    private LinearLayoutManager linearLayoutManager;

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabaseUsers, mDatabasePolls;

    /**
     * Null until the first signed-in onStart, which onStop relies on by checking for null.
     */
    private FirebaseRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);


        mAuth = FirebaseAuth.getInstance();

        // Database initialize
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        // Keeps all of "Users" synced locally, including this user's notifications subtree that
        // the query below reads.
        mDatabaseUsers.keepSynced(true);

        mNotificationsRecyclerView = findViewById(R.id.frag_notifications_recycler);

        linearLayoutManager = new LinearLayoutManager(this);
        // With ascending timestamps, the last adapter item is the most recent notification.
        // Reversing the layout and stacking from the end puts it at the top of the screen.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        mNotificationsRecyclerView.setHasFixedSize(true);
        mNotificationsRecyclerView.setLayoutManager(linearLayoutManager);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // A signed-out user is only sent to sign-in; no query or adapter is created on this start.
        if (mAuth.getCurrentUser() == null) {
            // go to sign-in activity
            Intent intent = new Intent(Notifications.this, SignIn.class);
            startActivity(intent);
        } else {

            // USER IS SIGNED IN, INITIALIZING RECYCLERVIW
            Query query = mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("notifications").orderByChild("timestamp");
            FirebaseRecyclerOptions<Notification> options =
                    new FirebaseRecyclerOptions.Builder<Notification>()
                            .setQuery(query, new SnapshotParser<Notification>() {
                                @NonNull
                                @Override
                                public Notification parseSnapshot(@NonNull DataSnapshot snapshot) {
                                    // Each field is read as a string through toString, and the
                                    // four children are taken by fixed names from the notification
                                    // node.
                                    return new Notification(
                                            snapshot.child("id").getValue().toString(),
                                            snapshot.child("type").getValue().toString(),
                                            snapshot.child("text").getValue().toString(),
                                            snapshot.child("group_id").getValue().toString());
                                }
                            })
                            .build();

            adapter = new FirebaseRecyclerAdapter<Notification, ViewHolder>(options) {
                @Override
                public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View view = inflater.inflate(R.layout.z_notification_list_item, parent, false);
                    return new ViewHolder(view);
                }

                @Override
                protected void onBindViewHolder(final ViewHolder holder, final int position, final Notification model) {


                    // The type string picks both the icon and the tap target. Types other than
                    // these two get no icon, text or click listener set in this bind.
                    if (model.getmNType().equals("group_request")) {

                        holder.mNotiIcon.setImageResource(R.drawable.icons8_new_add_user_male);
                        holder.txtTitle.setText(model.getmNText());


                        holder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent =
                                        new Intent(Notifications.this, GroupInfo.class);
                                // GroupInfo receives the group id under the key "post_key".
                                intent.putExtra("post_key", model.getmNGroupID());
                                startActivity(intent);
                            }
                        });
                    }else if (model.getmNType().equals("added_in_group")) {

                        holder.mNotiIcon.setImageResource(R.drawable.icons8_new_people);
                        holder.txtTitle.setText(model.getmNText());


                        holder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent =
                                        new Intent(Notifications.this, PlayGround.class);
                                // PlayGround also receives the group id as "post_key", so both
                                // targets read the same extra name.
                                intent.putExtra("post_key", model.getmNGroupID());
                                startActivity(intent);
                            }
                        });

                    }


                }


            };


            mNotificationsRecyclerView.setAdapter(adapter);
            // Listening starts only on the signed-in path; onStop's null check covers starts that
            // never got here.
            adapter.startListening();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.stopListening();
        }
    }


    /**
     * Inner class caching the three views of z_notification_list_item. The root layout serves as
     * the whole row's tap target.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public LinearLayout root;
        public ImageView mNotiIcon;

        ViewHolder(View v) {
            super(v);
            // itemView is the view passed to super, so the lookups search the inflated row.
            root = itemView.findViewById(R.id.notification_list_item_root_lay);
            txtTitle = itemView.findViewById(R.id.notification_list_item_main_txt);
            mNotiIcon = itemView.findViewById(R.id.notification_list_item_icon_img);
        }
    }


}
