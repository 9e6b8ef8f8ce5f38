/*
 * Shows a group's details screen backed by Firebase Realtime Database: the group name and picture,
 * a member list ranked by points, and controls for muting, inviting, renaming, adding members and
 * leaving. onCreate reads the group key from the launching intent, wires the views and builds the
 * member adapter in fetch. onStart then starts the adapter and attaches live listeners that fill
 * the header and set the shared fields selfAdmin, adminCount and futureAdmin. The long-press menu
 * on member rows and LeaveGroup read those fields, so they act on whatever the listeners last
 * delivered. Membership changes are written both under Groups/<key>/members and
 * Users/<uid>/groups, and each removal or leave also posts a system message under the group's
 * messages.
 */
package ybw.whatsupcricket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import dev.shreyaspatil.MaterialDialog.AbstractDialog;
import dev.shreyaspatil.MaterialDialog.BottomSheetMaterialDialog;

import java.util.HashMap;

import ybw.whatsupcricket.adapter.User;

/**
 * Activity launched with a group key in the EXTRA_POST_KEY extra; onCreate throws if that extra is
 * absent.
 */
public class GroupInfo extends AppCompatActivity {

    //Firebase Variable
    private FirebaseAuth mAuth;
    /**
     * References to the top-level Users and Groups nodes, set in onCreate and used by every read
     * and write below.
     */
    private DatabaseReference mDatabaseUsers,mDatabaseGroups;

    //Intent extra key for the group key
    public static final String EXTRA_POST_KEY = "post_key";

    //RecyclerView
    private RecyclerView mGroupRecyclerView;
    /**
     * Raw-typed FirebaseUI adapter built in fetch; onStart calls startListening on it, so fetch
     * has to run in onCreate before the activity starts.
     */
    private FirebaseRecyclerAdapter adapter;

    private LinearLayoutManager linearLayoutManager;
    /**
     * Confirmation sheet that is built anew on each LeaveGroup call and kept in this field.
     */
    private BottomSheetMaterialDialog mAnimatedBottomSheetDialog;
    private CardView mGroupRequestsLay;

    /**
     * Key of the group's child under Groups; the same string is also used as the messaging topic
     * name when subscribing and unsubscribing.
     */
    private String mGroupKey;
    private ImageView mGroupDp;
    private TextView mGroupNameTxt,mGroupMembersCountTxt,mGroupRequestCountTxt,mNoLongerParticipant;
    private Switch mMuteNotifications;
    private LinearLayout mAddMemberLay;
    private View mAddMemberLayDivider;
    /**
     * Starts as "no"; the onStart group listener sets it to "yes" when the current user's badge is
     * admin and back to "no" otherwise; the long-press menu and LeaveGroup both check it.
     */
    private String selfAdmin = "no";
    /**
     * Latest group name delivered by the onStart group listener.
     */
    private String fetchedGroupName;
    /**
     * Number of members whose badge is admin, kept current by a query listener in onStart;
     * LeaveGroup treats a value below 2 as the viewer being the only admin.
     */
    private long adminCount;
    /**
     * uid of the member who would be promoted when the last admin leaves; it is null while the
     * onStart query finds no member whose badge is member.
     */
    private String futureAdmin;

    // Listeners added in onStart, removed in onStop
    private ValueEventListener mGroupListener, mAdminCountListener, mFutureAdminListener;
    private Query mAdminCountQuery, mFutureAdminQuery;

    /**
     * Order matters here: the group key must be read before fetch, because fetch builds its query
     * path from mGroupKey, and fetch must create the adapter before onStart calls startListening.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);

        //Init Firebase
        mAuth = FirebaseAuth.getInstance();
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        // keepSynced keeps these subtrees cached locally and refreshed, so listeners can be
        // answered from the local cache while offline.
        mDatabaseUsers.keepSynced(true);
        mDatabaseGroups = FirebaseDatabase.getInstance().getReference().child("Groups");
        mDatabaseGroups.keepSynced(true);

        //Get the key of the group passed to this activity
        mGroupKey = getIntent().getStringExtra(EXTRA_POST_KEY);
        // Without the key no group path can be built, so the activity stops here instead of
        // continuing.
        if (mGroupKey == null) {
            throw new IllegalArgumentException("Must pass EXTRA_POST_KEY");
        }

        //Recycler View
        mGroupRecyclerView = findViewById(R.id.group_info_members_list);

        //Group Info
        mGroupDp = findViewById(R.id.group_info_group_dp);
        mGroupNameTxt = findViewById(R.id.group_info_group_name);
        mGroupMembersCountTxt = findViewById(R.id.group_info_members_count_txt);
        mGroupRequestCountTxt = findViewById(R.id.group_info_pending_request_count_txt);
        mNoLongerParticipant = findViewById(R.id.group_info_no_longer_participant);

        //Mute Notifications
        mMuteNotifications = findViewById(R.id.group_info_mute_notifications_switch);

        //Add Member Layout
        mAddMemberLay = findViewById(R.id.group_info_add_member_lay);
        mAddMemberLayDivider = findViewById(R.id.group_info_add_member_divider);
        mGroupRequestsLay = findViewById(R.id.add_member_pending_requests_lay);

        // Reverse layout flips the ascending points order of the query so that the highest scorer
        // shows at the top. For example, points 10, 25 and 40 arrive in that order and display as
        // 40, 25, 10 from top to bottom.
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setReverseLayout(true);
        mGroupRecyclerView.setLayoutManager(linearLayoutManager);

        // Depends on mGroupKey and on the layout manager set above.
        fetch();

        // Checked means muted. Checking writes "off" to the member's notifications field and
        // unsubscribes the device from the group topic. Unchecking writes "on" and subscribes it
        // again. The listener also runs when onStart changes the switch with setChecked, not only
        // on user taps.
        mMuteNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    mDatabaseGroups.child(mGroupKey).child("members").child(mAuth.getCurrentUser().getUid()).child("notifications").setValue("off");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(mGroupKey);
                }
                else if (!isChecked){
                    mDatabaseGroups.child(mGroupKey).child("members").child(mAuth.getCurrentUser().getUid()).child("notifications").setValue("on");
                    FirebaseMessaging.getInstance().subscribeToTopic(mGroupKey);
                }

            }
        });

    }

    //Get members
    private void fetch(){

        // Member list source: the children of Groups/<key>/members, ordered by each member's
        // points child.
        DatabaseReference ref = mDatabaseGroups.child(mGroupKey).child("members");

        Query query = ref.orderByChild("points");
        FirebaseRecyclerOptions<User> options = new FirebaseRecyclerOptions.Builder<User>()
                .setQuery(query, new SnapshotParser<User>() {
                    @NonNull
                    @Override
                    public User parseSnapshot(@NonNull DataSnapshot snapshot) {
                        // Each member child has to carry user_id and badge values; the rest of the
                        // row (name, username, picture, points) is loaded separately from Users in
                        // onBindViewHolder.
                        return new User(snapshot.child("user_id").getValue().toString(),snapshot.child("badge").getValue().toString());
                    }
                })
                .build();

        adapter = new FirebaseRecyclerAdapter<User, ViewHolder>(options) {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflates one member row for each view holder the RecyclerView creates.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.z_group_members_list_item, parent, false);
                return new ViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final ViewHolder holder, int position, @NonNull final User model) {

                // Attaches a live listener to the member's Users node, so the row's name,
                // username, picture and points follow later profile changes. The holder keeps it,
                // and the one from its previous bind is removed first.
                holder.removeListener();
                holder.mUserRef = mDatabaseUsers.child(model.getmUid());
                holder.mUserListener = holder.mUserRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Each field is concatenated with an empty string, so a missing key
                        // becomes the text "null"; that is why the picture check below compares
                        // against "null".
                        HashMap<String, Object> value = (HashMap<String, Object>) snapshot.getValue();
                        String name = "" + value.get("name");
                        String username = "" + value.get("username");
                        String uid = "" + value.get("user_id");
                        String dp = "" + value.get("dp");
                        String point = "" + value.get("points");

                        // The signed-in user's own row is labelled You instead of showing their
                        // name.
                        if (uid.equals(mAuth.getCurrentUser().getUid())){
                            holder.setTxtName("You");
                        }else {
                            holder.setTxtName(name);
                        }
                        holder.setTxtUsername("@" + username);
                        holder.setTxtPoints(point);

                        // Glide is only called when a dp value exists, falling back to the contact
                        // avatar on load errors; without one the row shows the contact avatar.
                        if (!dp.equals("null")){
                            Glide.with(getApplicationContext()).load(dp)
                                    .placeholder(R.drawable.avatar_contact).error(R.drawable.avatar_contact)
                                    .thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.mUserDp);
                        }
                        else {
                            Glide.with(getApplicationContext()).clear(holder.mUserDp);
                            holder.mUserDp.setImageResource(R.drawable.avatar_contact);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                //Open public Profile of user
                holder.mRootLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent publicProfile = new Intent(GroupInfo.this,PublicProfile.class);
                        // The member's uid is passed to PublicProfile under "user_key".
                        publicProfile.putExtra("user_key",model.getmUid());
                        startActivity(publicProfile);
                    }
                });

                //Captain Badge
                if (model.getmBadge().equals("admin")){
                    holder.txtBadge.setVisibility(View.VISIBLE);
                }
                else {
                    holder.txtBadge.setVisibility(View.GONE);
                }

                // The menu depends on who is viewing. Long-pressing your own row shows nothing.
                // Non-admins get View Profile only. Admins get View Profile and Remove Member when
                // the target is an admin, or View Profile, Make group admin and Remove Member when
                // the target is not.
                holder.mRootLay.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (!model.getmUid().equals(mAuth.getCurrentUser().getUid())){
                            if (selfAdmin.equals("yes")){
                                if (model.getmBadge().equals("admin")){

                                    // Array positions become the which value in the click handler:
                                    // 0 opens the profile and 1 removes the member.
                                    final String[] option = {"View Profile","Remove Member"};

                                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfo.this);
                                    builder.setItems(option, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            //view
                                            if (which == 0){
                                                Intent publicProfile = new Intent(GroupInfo.this,PublicProfile.class);
                                                publicProfile.putExtra("user_key",model.getmUid());
                                                startActivity(publicProfile);
                                            }
                                            //Remove Member
                                            else if(which == 1){
                                                // Indeterminate, non-cancelable-by-design progress
                                                // dialog that stays up until the final message write
                                                // below completes.
                                                final ProgressDialog progressDialog = ProgressDialog.show(GroupInfo.this,
                                                        "Removing", "Please wait a moment...",
                                                        true);
                                                progressDialog.show();

                                                // push only generates a fresh unique key under
                                                // Groups without writing anything there; that key is
                                                // then used as both the child name and the id field
                                                // of the system message.
                                                final DatabaseReference messageRef = mDatabaseGroups.push();
                                                final String key = messageRef.getKey();
                                                String time =Long.toString(System.currentTimeMillis());
                                                //Remove Member from user's group
                                                mDatabaseUsers.child(model.getmUid()).child("groups").child(mGroupKey).removeValue();
                                                //Remove Member from Group Members List
                                                mDatabaseGroups.child(mGroupKey).child("members").child(model.getmUid()).removeValue();
                                                //Message
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("id").setValue(key);
                                                // The removal message is written field by field:
                                                // author is the admin who acted, message is
                                                // "removed", and status holds the removed member's
                                                // uid.
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("author").setValue(mAuth.getCurrentUser().getUid());
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("message").setValue("removed");
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("message_type").setValue("sub_message");
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("status").setValue(model.getmUid());
                                                // Only this last write, the timestamp stored as
                                                // epoch milliseconds in text, has a completion
                                                // listener. The dialog therefore closes when it
                                                // finishes, and the earlier removals and fields are
                                                // not waited on individually.
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("timestamp").setValue(time)
                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                progressDialog.dismiss();
                                                            }
                                                        });
                                            }

                                        }
                                    });
                                    builder.show();

                                }else {

                                    // Here index 1 promotes the member and index 2 removes them;
                                    // the remove branch performs the same writes as the
                                    // admin-target menu above.
                                    final String[] option = {"View Profile", "Make group admin", "Remove Member"};

                                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfo.this);
                                    builder.setItems(option, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            //view
                                            if (which == 0) {
                                                Intent publicProfile = new Intent(GroupInfo.this, PublicProfile.class);
                                                publicProfile.putExtra("user_key", model.getmUid());
                                                startActivity(publicProfile);
                                            }
                                            //Make admin
                                            else if (which == 1) {
                                                // Stays up until the badge write completes, and is
                                                // then replaced by a confirmation toast.
                                                final ProgressDialog progressDialog = ProgressDialog.show(GroupInfo.this,
                                                        "Making Admin", "Please wait a moment...",
                                                        true);
                                                progressDialog.show();

                                                // Promotion only changes the member's badge to
                                                // admin; the admin-count query in onStart then picks
                                                // up the new value.
                                                mDatabaseGroups.child(mGroupKey).child("members").child(model.getmUid()).child("badge").setValue("admin")
                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                progressDialog.dismiss();
                                                                Toast.makeText(GroupInfo.this, "He/She is now admin", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                            }
                                            //Remove Member
                                            else if (which == 2) {
                                                final ProgressDialog progressDialog = ProgressDialog.show(GroupInfo.this,
                                                        "Removing", "Please wait a moment...",
                                                        true);
                                                progressDialog.show();

                                                // Fresh push key that names the "removed" system
                                                // message.
                                                final DatabaseReference messageRef = mDatabaseGroups.push();
                                                final String key = messageRef.getKey();

                                                String time = Long.toString(System.currentTimeMillis());

                                                //Remove Member from user's group
                                                mDatabaseUsers.child(model.getmUid()).child("groups").child(mGroupKey).removeValue();
                                                //Remove Member from Group Members List
                                                mDatabaseGroups.child(mGroupKey).child("members").child(model.getmUid()).removeValue();
                                                //Message
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("id").setValue(key);
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("author").setValue(mAuth.getCurrentUser().getUid());
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("message").setValue("removed");
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("message_type").setValue("sub_message");
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("status").setValue(model.getmUid());
                                                // The dialog closes on completion of this final
                                                // write.
                                                mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("timestamp").setValue(time)
                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                progressDialog.dismiss();
                                                            }
                                                        });
                                            }

                                        }
                                    });
                                    builder.show();

                                }
                            }
                            else {
                                // Non-admin viewers can only open the other member's profile.
                                final String[] option = {"View Profile"};

                                AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfo.this);
                                builder.setItems(option, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        //view
                                        if (which == 0){
                                            Intent publicProfile = new Intent(GroupInfo.this,PublicProfile.class);
                                            publicProfile.putExtra("user_key",model.getmUid());
                                            startActivity(publicProfile);
                                        }

                                    }
                                });
                                builder.show();
                            }

                            // The menu consumes the long press, so no click opens the profile too.
                            return true;
                        }

                        // Your own row shows no menu and leaves the long press unconsumed.
                        return false;
                    }
                });

            }

            @Override
            public void onViewRecycled(@NonNull ViewHolder holder) {
                super.onViewRecycled(holder);
                holder.removeListener();
            }

        };
        mGroupRecyclerView.setAdapter(adapter);

    }

    //Member list item
    public class ViewHolder extends RecyclerView.ViewHolder{

        LinearLayout mRootLay;
        TextView txtName;
        TextView txtUsername;
        TextView txtRank;
        TextView txtBadge;
        TextView txtPoints;
        ImageView mUserDp, mCrownImg;

        DatabaseReference mUserRef;
        ValueEventListener mUserListener;

        void removeListener() {
            if (mUserListener != null) {
                mUserRef.removeEventListener(mUserListener);
                mUserListener = null;
            }
        }

        /**
         * Looks up each child view once when the row is inflated, so binding only has to set text
         * and images.
         */
        ViewHolder(final View itemView) {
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

        void setTxtName(String txtString) {
            txtName.setText(txtString);
        }

        void setTxtUsername(String txtString) {
            txtUsername.setText(txtString);
        }

        void setTxtRank(String txtString) {
            txtRank.setText(txtString);
        }

        void setTxtPoints(String txtString) {
            txtPoints.setText(txtString);

        }

    }

    /**
     * Runs on every start. It begins adapter listening and attaches three live listeners on the
     * group: the group node feeds the header and the viewer's role, an admin-badge query feeds
     * adminCount, and a query for the first member badge feeds futureAdmin. onStop stops and
     * removes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // A signed-out user is sent to SignIn.
        if (mAuth.getCurrentUser() == null){
            startActivity(new Intent(GroupInfo.this,SignIn.class));
            return;
        }

        adapter.startListening();

        //Fetch Group Info
        mGroupListener = mDatabaseGroups.child(mGroupKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Group fields use the same "" concatenation, so a missing dp reads as "null" and
                // the group picture is not loaded.
                HashMap<String, Object> value = (HashMap<String, Object>) snapshot.getValue();
                String name = "" + value.get("name");
                String groupDp = "" + value.get("dp");

                if (!groupDp.equals("null")){
                    Glide.with(getApplicationContext()).load(groupDp)
                            .placeholder(R.drawable.avatar_group).error(R.drawable.avatar_group)
                            .thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.ALL).into(mGroupDp);
                }

                fetchedGroupName = name;
                mGroupNameTxt.setText(name);

                //Members count
                mGroupMembersCountTxt.setText(snapshot.child("members").getChildrenCount() + " Members");

                //Check if you're a participant
                if (snapshot.child("members").hasChild(mAuth.getCurrentUser().getUid())){
                    mNoLongerParticipant.setVisibility(View.GONE);
                    mMuteNotifications.setVisibility(View.VISIBLE);

                    // The viewer's own member entry supplies notifications and badge. A missing
                    // notifications field reads as "null", which leaves the switch unchecked.
                    HashMap<String, Object> memberMap = (HashMap<String, Object>) snapshot.child("members").child(mAuth.getCurrentUser().getUid()).getValue();
                    String notification = "" + memberMap.get("notifications");
                    String userBadge = "" + memberMap.get("badge");

                    //Account Type
                    if (userBadge.equals("admin")){
                        // Marks the viewer as admin for the long-press menu and LeaveGroup, and
                        // reveals the add-member row and its divider.
                        selfAdmin = "yes";

                        mAddMemberLay.setVisibility(View.VISIBLE);
                        mAddMemberLayDivider.setVisibility(View.VISIBLE);

                        // When pending requests exist, their count is written as text in the plain
                        // style. When there are none, the count reads 0 and the view's background
                        // and text color change.
                        if (snapshot.hasChild("requests")){
                            mGroupRequestCountTxt.setText(snapshot.child("requests").getChildrenCount() + "");
                            mGroupRequestCountTxt.setBackground(null);
                            mGroupRequestCountTxt.setTextColor(getResources().getColor(R.color.slit_black));
                        }
                        else {
                            mGroupRequestCountTxt.setText("0");
                            mGroupRequestCountTxt.setBackgroundResource(R.drawable.captain_badge);
                            mGroupRequestCountTxt.setTextColor(getResources().getColor(R.color.white));
                        }
                    }
                    else {
                        selfAdmin = "no";
                        mAddMemberLay.setVisibility(View.GONE);
                        mAddMemberLayDivider.setVisibility(View.GONE);
                    }

                    //Mute Notifications
                    if (notification.equals("off")){
                        // If this changes the switch state, the listener set in onCreate fires,
                        // writes the same notifications value back and re-applies the topic
                        // subscription.
                        mMuteNotifications.setChecked(true);
                    }
                    else {
                        mMuteNotifications.setChecked(false);
                    }

                }
                else {
                    // The viewer's uid is not among members, for example after being removed, so
                    // the notice is shown and the admin controls and the mute switch are hidden.
                    selfAdmin = "no";
                    mNoLongerParticipant.setVisibility(View.VISIBLE);
                    mMuteNotifications.setVisibility(View.GONE);
                    mAddMemberLay.setVisibility(View.GONE);
                    mAddMemberLayDivider.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        //Fetch admin count
        mAdminCountQuery = mDatabaseGroups.child(mGroupKey).child("members").orderByChild("badge").equalTo("admin");
        mAdminCountListener = mAdminCountQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Counts members whose badge equals admin. For example, with two admins this
                // becomes 2 and LeaveGroup will not promote anyone.
                adminCount = snapshot.getChildrenCount();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        //Fetch future next admin
        mFutureAdminQuery = mDatabaseGroups.child(mGroupKey).child("members").orderByChild("badge").equalTo("member").limitToFirst(1);
        mFutureAdminListener = mFutureAdminQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // limitToFirst(1) returns at most one member whose badge is member; among equal
                // badge values the database orders by key, so this is the member with the lowest
                // key. If none match, the loop body never runs and futureAdmin stays null.
                futureAdmin = null;
                for (DataSnapshot member : snapshot.getChildren()){
                    futureAdmin = member.child("user_id").getValue().toString();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping empties the adapter; the list is told, so onStart can fill it again
        adapter.stopListening();
        adapter.notifyDataSetChanged();
        if (mGroupListener != null) {
            mDatabaseGroups.child(mGroupKey).removeEventListener(mGroupListener);
            mAdminCountQuery.removeEventListener(mAdminCountListener);
            mFutureAdminQuery.removeEventListener(mFutureAdminListener);
            mGroupListener = null;
        }
    }

    //Add Members
    public void AddMemberAct(View view) {
        // Passes the group key under the same "post_key" name that EXTRA_POST_KEY uses.
        Intent addMember = new Intent(GroupInfo.this,AddMember.class);
        addMember.putExtra("post_key",mGroupKey);
        startActivity(addMember);
    }

    //Invite Via link
    public void InviteViaLink(View view) {

        //Read group name and invite code once, then share via WhatsApp
        mDatabaseGroups.child(mGroupKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // One-time read, so the share text uses the name and invite code as they are
                // stored at the moment of the tap.
                HashMap<String, Object> value = (HashMap<String, Object>) snapshot.getValue();
                String name = "" + value.get("name");
                String invite_code = "" + value.get("invite_code");

                Intent whatsapp = new Intent(Intent.ACTION_SEND);
                whatsapp.setType("text/plain");
                // Targets the WhatsApp package directly. When that app is missing, startActivity
                // throws ActivityNotFoundException, which is caught below to show a toast.
                whatsapp.setPackage("com.whatsapp");
                whatsapp.putExtra(Intent.EXTRA_TEXT,"Join *"+name+"* team on What's Up Cricket using this link! \nLink: *https://invite.example/group?c="+invite_code+"* \n\nIf you don't have What's Up Cricket, download it from PlayStore: \nhttp://download.example/app");
                try {
                    startActivity(whatsapp);
                }
                catch (ActivityNotFoundException e){
                    Toast.makeText(GroupInfo.this, "WhatsApp have not been installed.", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    //View Pending Requests
    public void ViewPendingRequests(View view) {
        // Opens the request list for this group, passing the key as "post_key".
        Intent groupRequests = new Intent(GroupInfo.this,GroupRequests.class);
        groupRequests.putExtra("post_key",mGroupKey);
        startActivity(groupRequests);
    }

    //Change Group Name
    public void ChangeGroupNameAlert(View view) {
        // AppCompat dialog with an inflated text field. The entered name is trimmed and then
        // written as is, so a blank entry is stored as an empty name.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Change Group Name");
        final View customLayout = LayoutInflater.from(getBaseContext()).inflate(R.layout.create_group_alert_text_input_lay, null);
        final EditText editText = customLayout.findViewById(R.id.group_name_input);
        builder.setView(customLayout);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString().trim();
                dialog.dismiss();

                // The header text updates through the onStart group listener once this write
                // lands. The completion listener runs on success or failure alike, so it checks
                // which one it got before telling the user.
                mDatabaseGroups.child(mGroupKey).child("name").setValue(name).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(GroupInfo.this, "Group name changed!", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(GroupInfo.this, "Group name not changed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public void GoBackFromGroupInfo(View view) {
        // Behaves the same as the system back action.
        onBackPressed();
    }

    //Leave Group
    public void LeaveGroup(View view) {

        //Alert Dialog
        mAnimatedBottomSheetDialog = new BottomSheetMaterialDialog.Builder(this)
                .setTitle("Leave Group?")
                .setMessage("Are you sure want to leave this group?")
                .setCancelable(true)
                .setPositiveButton("Leave", R.drawable.ic_delete, new AbstractDialog.OnClickListener() {
                    @Override
                    public void onClick(dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface dialogInterface, int which) {
                        // The confirmation sheet is closed first, then a progress dialog covers
                        // the writes below.
                        dialogInterface.dismiss();

                        final ProgressDialog progressDialog = ProgressDialog.show(GroupInfo.this,
                                "Removing", "Please wait a moment...",
                                true);
                        progressDialog.show();

                        // Fresh push key that names the "left" system message.
                        final DatabaseReference messageRef = mDatabaseGroups.push();
                        final String key = messageRef.getKey();

                        String time = Long.toString(System.currentTimeMillis());

                        //Last admin leaving: promote another member if there is one
                        if (selfAdmin.equals("yes") && adminCount < 2 && futureAdmin != null){
                            // Worked case: if the viewer is the only admin, adminCount is 1 and 1
                            // < 2 holds, so futureAdmin (if set) gets the admin badge before the
                            // viewer's own entry is removed. With two admins the count is 2 and
                            // nobody is promoted.
                            mDatabaseGroups.child(mGroupKey).child("members").child(futureAdmin).child("badge").setValue("admin");
                        }

                        //Remove Member from user's group
                        mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("groups").child(mGroupKey).removeValue();
                        //Remove Member from Group Members List
                        mDatabaseGroups.child(mGroupKey).child("members").child(mAuth.getCurrentUser().getUid()).removeValue();
                        //Message
                        mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("id").setValue(key);
                        mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("author").setValue(mAuth.getCurrentUser().getUid());
                        mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("message").setValue("left");
                        mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("message_type").setValue("sub_message");
                        // For a leave, the message is "left" and status is empty, whereas a
                        // removal message carries the removed member's uid in status.
                        mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("status").setValue("");
                        mDatabaseGroups.child(mGroupKey).child("messages").child(key).child("timestamp").setValue(time)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // Unsubscribing from the group topic and the toast both
                                        // wait until the timestamp write completes.
                                        progressDialog.dismiss();
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic(mGroupKey);
                                        Toast.makeText(GroupInfo.this, "You left", Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }
                })
                .setNegativeButton("Cancel", R.drawable.ic_close, new AbstractDialog.OnClickListener() {
                    // Cancel closes the sheet without writing anything.
                    @Override
                    public void onClick(dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .setAnimation("delete_anim.json")
                .build();
        mAnimatedBottomSheetDialog.show();

    }
}
