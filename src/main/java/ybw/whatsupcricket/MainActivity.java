/*
 * Runs a home screen backed by Firebase Realtime Database: it lists the signed-in user's groups,
 * shows the user's points and picture, and renders the newest poll with the user's own answer.
 * onCreate only binds views and database references. onStart needs a signed-in user and does the
 * rest: it builds the list adapter, whose rows each attach their own listeners to a group node and
 * to its latest text message, and it loads the user's profile and the newest poll. Creating a
 * group writes a user index entry, the group record, an invite-code index, an admin membership and
 * a first message, then offers a share sheet. Poll listeners rewire the two option buttons every
 * time the user's poll history changes.
 */
package ybw.whatsupcricket;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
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
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import dev.shreyaspatil.MaterialDialog.AbstractDialog;
import dev.shreyaspatil.MaterialDialog.BottomSheetMaterialDialog;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import lumenghz.com.pullrefresh.PullToRefreshView;

import ybw.whatsupcricket.adapter.Group;

/**
 * Shared state across callbacks: the database references and views set in onCreate are used by
 * every listener, and adapter and linearLayoutManager are created here but also used by the
 * group-creation flow.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Pull-to-refresh container. A pull re-runs fetchPoll, and fetchPoll clears the refreshing
     * state once a poll has been rendered.
     */
    private PullToRefreshView mPullToRefreshView;

    private DatabaseReference mDatabaseGroups;
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabaseUsers;
    /**
     * Maps an invite code to a group id. Written once per created group in CreateGroupAlert.
     */
    private DatabaseReference mDatabaseGroupInviteCodes;

    /**
     * Made visible when a refresh starts and hidden again inside fetchPoll after the newest poll
     * is drawn.
     */
    private LinearLayout mRefreshingLay;
    /**
     * Shown while Users/<uid>/groups has no children, and hidden otherwise, by the listener
     * attached in onStart.
     */
    private LinearLayout mNoGroupsLay;

    /**
     * Built lazily by CheckNotification on first use and reused on every later call.
     */
    private Flashbar flashbar = null;
    /**
     * Kept as a field so the create-group completion can scroll the list after a new group is
     * written.
     */
    private LinearLayoutManager linearLayoutManager;

    /**
     * Created in onStart only when a user is signed in. It is null before that.
     */
    private FirebaseRecyclerAdapter adapter;

    private RecyclerView mGroupRecyclerView;

    private ImageView mDPImage;
    private DatabaseReference mDatabasePolls;

    private TextView mUserPointsText;

    private TextView mPollCardMatchTitle;
    private TextView mPollCardTitle;
    private TextView mPollCardStatus;
    private Button mPollCardOptionABtn;
    private Button mPollCardOptionBBtn;
    private TextView mPollCardOptionASelected;
    private TextView mPollCardOptionBSelected;

    /**
     * Listeners added in onStart and fetchPoll, kept with their references so onStop can remove
     * them and fetchPoll can replace them.
     */
    private DatabaseReference mUserGroupsRef;
    private ValueEventListener mUserGroupsListener;
    private Query mPollQuery;
    private ValueEventListener mPollListener;
    private DatabaseReference mPollHistoryRef;
    private ValueEventListener mPollHistoryListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAuth = FirebaseAuth.getInstance();

        mDatabaseGroups = FirebaseDatabase.getInstance().getReference().child("Groups");
        // keepSynced(true) keeps the local cache of Groups, Users and Polls updated even while no
        // listener is attached. GroupInviteCodes below is not synced this way.
        mDatabaseGroups.keepSynced(true);

        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        mDatabaseUsers.keepSynced(true);

        mDatabasePolls = FirebaseDatabase.getInstance().getReference().child("Polls");
        mDatabasePolls.keepSynced(true);

        mDatabaseGroupInviteCodes = FirebaseDatabase.getInstance().getReference().child("GroupInviteCodes");

        mDPImage = findViewById(R.id.main_dp);
        mUserPointsText = findViewById(R.id.main_user_points_txt);
        mGroupRecyclerView = findViewById(R.id.main_groups_recycler);
        mRefreshingLay = findViewById(R.id.main_refreshing_lay);
        mNoGroupsLay = findViewById(R.id.main_no_groups_lay);

        mPollCardMatchTitle = findViewById(R.id.main_poll_card_match_title);
        mPollCardTitle = findViewById(R.id.main_poll_card_title);
        mPollCardStatus = findViewById(R.id.main_poll_card_poll_status);
        mPollCardOptionABtn = findViewById(R.id.main_poll_card_option_a_btn);
        mPollCardOptionBBtn = findViewById(R.id.main_poll_card_option_b_btn);
        mPollCardOptionASelected = findViewById(R.id.main_poll_card_option_a_selected);
        mPollCardOptionBSelected = findViewById(R.id.main_poll_card_option_b_selected);

        mPullToRefreshView = findViewById(R.id.swipe_container);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refreshing layout is shown first. fetchPoll hides it only after a poll
                // snapshot with at least one child arrives.
                mRefreshingLay.setVisibility(View.VISIBLE);
                fetchPoll();
            }
        });

        linearLayoutManager = new LinearLayoutManager(this);
        // The groups query sorts ascending by added_on. The reversed layout therefore shows the
        // highest adapter position, the latest-added group, at the visual top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);

        mGroupRecyclerView.setHasFixedSize(true);
        mGroupRecyclerView.setLayoutManager(linearLayoutManager);

    }

    /**
     * onCreate always runs first, so mAuth and the references are already set here. Everything
     * below the sign-in check assumes getCurrentUser() is non-null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(mAuth.getCurrentUser() == null){
            // Without a user, only the sign-in screen is started. This activity stays on the back
            // stack, and none of the listeners below are attached.
            startActivity(new Intent(MainActivity.this, SignIn.class));
        }
        else {

            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    // A failed task (offline, no services) stores nothing. Otherwise the device
                    // token is taken from the completed task and stored at Users/<uid>/token.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    String deviceToken = task.getResult().getToken();
                    mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("token").setValue(deviceToken);
                }
            });

            // Subscribes this device to the topic shared by all poll notifications. Group topics
            // are added per group in CreateGroupAlert.
            FirebaseMessaging.getInstance().subscribeToTopic("poll_notification");

            // Ordering by added_on compares the stored values. CreateGroupAlert writes them as
            // millisecond strings, which sort in time order while they all have the same number of
            // digits.
            final Query query = mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("groups").orderByChild("added_on");

            FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Group>()
                    .setQuery(query, new SnapshotParser<Group>() {
                        @NonNull
                        @Override
                        public Group parseSnapshot(@NonNull DataSnapshot snapshot) {
                            // Only group_id is read from each index entry, so every child under
                            // Users/<uid>/groups must have it, or getValue() returns null and
                            // toString throws.
                            return new Group(snapshot.child("group_id").getValue().toString());
                        }
                    }).build();

            adapter = new FirebaseRecyclerAdapter<Group, ViewHolder>(options) {

                @Override
                public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
                    View hsGroupView = LayoutInflater.from(parent.getContext()).inflate(R.layout.z_home_screen_groups_list_item, parent, false);
                    return new ViewHolder(hsGroupView);
                }

                @Override
                protected void onBindViewHolder(final ViewHolder holder, final int position, final Group model) {
                    // Each bound row attaches a persistent listener to its group node, replacing
                    // the ones the holder had for its previous item. Name, picture and request
                    // badge update whenever the group changes.
                    holder.removeListeners();
                    holder.mGroupRef = mDatabaseGroups.child(model.getmGroupId());
                    holder.mGroupListener = holder.mGroupRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.hasChildren()) {
                                HashMap hashMap = (HashMap) dataSnapshot.getValue();
                                final String group_name = String.valueOf(hashMap.get("name"));

                                final String group_dp = String.valueOf(hashMap.get("dp"));

                                // The badge counts the direct children of the group's requests
                                // node. For example, three pending entries show "3", and zero
                                // hides the badge.
                                final long group_requests_count = dataSnapshot.child("requests").getChildrenCount();

                                if (group_requests_count == 0) {
                                    holder.txtGroupRequestsCount.setText(String.valueOf(group_requests_count));
                                    holder.txtGroupRequestsCount.setVisibility(View.GONE);
                                } else {
                                    holder.txtGroupRequestsCount.setText(String.valueOf(group_requests_count));
                                    holder.txtGroupRequestsCount.setVisibility(View.VISIBLE);
                                }

                                // String.valueOf turns a missing dp key into the text "null". In
                                // that case Glide is not called and the row keeps whatever image
                                // it already shows.
                                if (!group_dp.equals("null")) {
                                    Glide.with(getApplicationContext())
                                            .load(group_dp)
                                            .placeholder(R.drawable.avatar_group)
                                            .error(R.drawable.avatar_group)
                                            .thumbnail(0.5f)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(holder.imgGroupDp);
                                }

                                holder.txtName.setText(group_name);

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // Filters messages to message_type "text" and keeps the last match. Ties in
                    // the ordered value fall back to key order, so this is the text message with
                    // the greatest push key. The "sub_message" written at group creation never
                    // appears here.
                    holder.mLastMessageQuery = mDatabaseGroups.child(model.getmGroupId()).child("messages").orderByChild("message_type")
                            .equalTo("text").limitToLast(1);
                    holder.mLastMessageListener = holder.mLastMessageQuery.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.hasChildren()) {
                                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                    HashMap messageMap = (HashMap) ds.getValue();
                                    final String msg = String.valueOf(messageMap.get("message"));

                                    holder.txtLastMessage.setText(msg);
                                    // The unread marker only tells whether the current user is in
                                    // the seen_by children of that one last text message. It shows
                                    // "1+" rather than a real count.
                                    if (!ds.child("seen_by").hasChild(mAuth.getCurrentUser().getUid())) {
                                        holder.txtUnreadMsgCount.setText("1+");
                                        holder.txtUnreadMsgCount.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.txtUnreadMsgCount.setText("0");
                                        holder.txtUnreadMsgCount.setVisibility(View.GONE);
                                    }

                                }
                            } else {
                                // No text message yet: clear what a recycled row showed.
                                holder.txtLastMessage.setText("");
                                holder.txtUnreadMsgCount.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent groupMesssagesIntent = new Intent(MainActivity.this, PlayGround.class);
                            // The group id travels to PlayGround under the extra key "post_key".
                            groupMesssagesIntent.putExtra("post_key", model.getmGroupId());
                            startActivity(groupMesssagesIntent);
                        }
                    });

                    holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Returning false leaves the long press unconsumed.
                            Toast.makeText(MainActivity.this, String.valueOf(position), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    });
                }

                @Override
                public void onViewRecycled(@NonNull ViewHolder holder) {
                    super.onViewRecycled(holder);
                    holder.removeListeners();
                }
            };
            mGroupRecyclerView.setAdapter(adapter);

            // The adapter only receives query results after startListening has been called.
            adapter.startListening();


            mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Single read of the user node. It assumes the node exists, because a null
                    // value cannot be dereferenced as a map.
                    HashMap hashMap = (HashMap) dataSnapshot.getValue();
                    String user_points = String.valueOf(hashMap.get("points"));
                    String user_dp = String.valueOf(hashMap.get("dp"));
                    mUserPointsText.setText(user_points);
                    if (!user_dp.equals("null")) {

                        Glide.with(getApplicationContext())
                                .load(user_dp)
                                .placeholder(R.drawable.avatar_contact)
                                .error(R.drawable.avatar_contact)
                                .thumbnail(0.5f)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(mDPImage);

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Persistent listener that toggles the empty-state layout as groups are added to or
            // removed from the user's index.
            mUserGroupsRef = mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("groups");
            mUserGroupsListener = mUserGroupsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.hasChildren()) {
                        mNoGroupsLay.setVisibility(View.VISIBLE);
                    } else {
                        mNoGroupsLay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


            // Loads the poll card on every start. Pull-to-refresh calls it again.
            fetchPoll();

            }

        }

    /**
     * Reads the newest poll: orderByKey with limitToLast(1) yields the child with the greatest
     * key. It then nests a persistent listener on the user's poll_history to decide the card's
     * state and what the option buttons do. All seven poll fields read below must be present,
     * because each is dereferenced with toString.
     */
    private void fetchPoll() {
        if (mPollListener != null) {
            mPollQuery.removeEventListener(mPollListener);
        }
        mPollQuery = mDatabasePolls.orderByKey().limitToLast(1);
        mPollListener = mPollQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {

                        final String last_poll_id = ds.child("poll_id").getValue().toString();
                        final String last_poll_title = ds.child("poll_text").getValue().toString();
                        final String last_poll_status = ds.child("status").getValue().toString();
                        final String last_poll_option_a = ds.child("option_a").getValue().toString();
                        final String last_poll_option_b = ds.child("option_b").getValue().toString();
                        final String last_poll_match_title = ds.child("match").getValue().toString();
                        final String last_poll_result = ds.child("result").getValue().toString();

                        mPollCardTitle.setText(last_poll_title);
                        mPollCardOptionABtn.setText(last_poll_option_a);
                        mPollCardOptionBBtn.setText(last_poll_option_b);
                        mPollCardMatchTitle.setText(last_poll_match_title);

                        // The history listener is replaced each time the poll snapshot changes or
                        // fetchPoll runs. The final and captured poll values keep each listener
                        // tied to the poll it was created for.
                        if (mPollHistoryListener != null) {
                            mPollHistoryRef.removeEventListener(mPollHistoryListener);
                        }
                        mPollHistoryRef = mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("poll_history");
                        mPollHistoryListener = mPollHistoryRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // No entry for this poll id means the user has no history row for
                                // it, and the card reports it as missed.
                                if(dataSnapshot.hasChild(last_poll_id)){
                                    final String mAnsweredOrNot = String.valueOf(((HashMap)dataSnapshot.child(last_poll_id).getValue()).get("answer"));
                                    // Any status other than "not_done" counts as finished. A
                                    // stored result "A" with answer "A" shows WIN, and result "A"
                                    // with answer "B" shows LOSE.
                                    if(!last_poll_status.equals("not_done")) {
                                        mPollCardStatus.setVisibility(View.VISIBLE);
                                        if(last_poll_result.equals(mAnsweredOrNot)){
                                            mPollCardStatus.setText("Poll ended, you WIN :)");
                                        }else{
                                            mPollCardStatus.setText("Poll ended, you LOSE :(");
                                        }
                                    }else{
                                        mPollCardStatus.setVisibility(View.GONE);
                                        // Only the literal "not_answered" makes the buttons write
                                        // an answer. Any other stored value makes them toast the
                                        // existing prediction instead.
                                        if(mAnsweredOrNot.equals("not_answered")){

                                            mPollCardOptionABtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Writes "A" to poll_history/<pollId>/answer. That
                                                    // change fires the surrounding listener again, which
                                                    // sees "A" and swaps both buttons to the
                                                    // already-predicted toast.
                                                    mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("poll_history").child(last_poll_id).child("answer").setValue("A").addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                Toast.makeText(MainActivity.this, "Your answer recorded!", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(MainActivity.this, "Couldn't record your answer, please try again!", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            mPollCardOptionBBtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Same as option A, but stores "B".
                                                    mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("poll_history").child(last_poll_id).child("answer").setValue("B").addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                Toast.makeText(MainActivity.this, "Your answer recorded!", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(MainActivity.this, "Couldn't record your answer, please try again!", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }else{
                                            mPollCardOptionABtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Toast.makeText(MainActivity.this, "You already predicted: "+mAnsweredOrNot, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            mPollCardOptionBBtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Toast.makeText(MainActivity.this, "You already predicted: "+mAnsweredOrNot, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }

                                    // Marks the chosen option. An answer of "A" shows only the A
                                    // indicator. Any value other than "A" or "B" hides both.
                                    if(mAnsweredOrNot.equals("A")){
                                        mPollCardOptionASelected.setVisibility(View.VISIBLE);
                                        mPollCardOptionBSelected.setVisibility(View.GONE);
                                    }else if(mAnsweredOrNot.equals("B")){
                                        mPollCardOptionBSelected.setVisibility(View.VISIBLE);
                                        mPollCardOptionASelected.setVisibility(View.GONE);
                                    }else{
                                        mPollCardOptionASelected.setVisibility(View.GONE);
                                        mPollCardOptionBSelected.setVisibility(View.GONE);
                                    }
                                }
                                else{
                                    mPollCardStatus.setVisibility(View.VISIBLE);
                                    mPollCardStatus.setText("You missed it :(");
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                        // Runs once per poll child, right after its texts are set. If Polls is
                        // empty, the loop body never runs and the refreshing state stays on.
                        mRefreshingLay.setVisibility(View.GONE);
                        mPullToRefreshView.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a signed-in start created the adapter and added these listeners.
        if (adapter != null) {
            adapter.stopListening();
            mUserGroupsRef.removeEventListener(mUserGroupsListener);
            mPollQuery.removeEventListener(mPollListener);
            if (mPollHistoryListener != null) {
                mPollHistoryRef.removeEventListener(mPollHistoryListener);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mAuth.getCurrentUser() == null){
            startActivity(new Intent(MainActivity.this, SignIn.class));
        }else{
            // Calls adapter.startListening again, which relies on onStart having created the
            // adapter for a signed-in user.
            adapter.startListening();
        }
    }

    /**
     * Only toggles the refresh animation for 5000 ms. It does not reload any data.
     */
    public void Refresh(View view){

        mPullToRefreshView.setRefreshing(true);
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshView.setRefreshing(false);
            }
        }, 5000);


    }

    public void GoToChat(View view){
        Intent goToChatIntent = new Intent(MainActivity.this, ChatActivity.class);
        startActivity(goToChatIntent);
    }

    /**
     * Builds the banner on first call only, so later calls show the same configured instance.
     */
    public void CheckNotification(View view) {
        if(flashbar == null) {
            flashbar = barTap();
        }
        flashbar.show();
    }



    /**
     * Builds a top banner that stays for 3000 ms. The library vibrates on show and dismiss, and on
     * showing the listener adds a 100 ms vibration and plays the default notification sound. A
     * failure in playing the sound is only printed.
     */
    private Flashbar barTap() {
        return new Flashbar.Builder(this)
                .gravity(Flashbar.Gravity.TOP)
                .title("Hello World!")
                .message("You can listen to tap events inside or outside te bar.")
                .backgroundColorRes(R.color.black)
                .duration(3000)
                .vibrateOn(Flashbar.Vibration.SHOW, Flashbar.Vibration.DISMISS)
                .castShadow(true, 2)
                .showIcon(0.8F, ImageView.ScaleType.CENTER_CROP) //pass icon size as percentage..(0 - 1)
                .icon(R.drawable.icons8_chat_bubble)
                .iconColorFilterRes(R.color.white)
                .iconAnimation(FlashAnim.with(this)
                        .animateIcon()
                        .pulse()
                        .alpha()
                        .duration(750)
                        .accelerate())
                .listenBarTaps(new Flashbar.OnTapListener() {
                    @Override
                    public void onTap(Flashbar flashbar) {
                        Toast.makeText(MainActivity.this, "Bar tapped", Toast.LENGTH_SHORT).show();
                    }
                })
                .listenOutsideTaps(new Flashbar.OnTapListener() {
                    @Override
                    public void onTap(Flashbar flashbar) {
                        Toast.makeText(MainActivity.this, "Outside tapped", Toast.LENGTH_SHORT).show();
                    }
                })
                .barShowListener(new Flashbar.OnBarShowListener() {
                    @Override
                    public void onShowing(Flashbar flashbar) {

                        //Vibrate the device
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        v.vibrate(100);

                        // Getting or playing the ringtone can fail, for example when no default
                        // notification sound exists. Catching here keeps the banner showing
                        // anyway.
                        try {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            r.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onShowProgress(Flashbar flashbar, float v) {

                    }

                    @Override
                    public void onShown(Flashbar flashbar) {

                    }
                })
                .build();
    }

    /**
     * Returns true when the ringer is in vibrate mode. Otherwise it returns true only when the
     * system setting "vibrate_when_ringing" is 1, with a missing setting read as 0. For example,
     * normal ringer mode with the setting 1 gives true, and with the setting absent gives false.
     */
    public static boolean checkVibrationIsOn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if(am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        }
        else
        {
            if(1 == Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void ProfileAct(View view){
        Intent intent = new Intent(MainActivity.this, Profile.class);
        // Shares mDPImage under the transition name "dpTransition". The Profile screen needs a
        // view with the same name for the image to animate across.
        ActivityOptions options =
                ActivityOptions.makeSceneTransitionAnimation(this, Pair.create(mDPImage, "dpTransition"));
        startActivity(intent, options.toBundle());
    }

    /**
     * Asks for a group name. A non-empty trimmed name starts a burst of independent writes plus a
     * 10-second watchdog. The completion of the last message write ends the progress dialog and
     * opens the share sheet.
     */
    public void CreateGroupAlert(View view){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Create A Group");

        View viewInflated = LayoutInflater.from(getBaseContext()).inflate(R.layout.create_group_alert_text_input_lay, null);
        final EditText input = viewInflated.findViewById(R.id.group_name_input);
        alert.setView(viewInflated);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                final String group_title = input.getText().toString().trim();
                // Whitespace-only input trims to empty and only produces a toast. Nothing is
                // written.
                if(!group_title.isEmpty()) {
                    dialog.dismiss();

                    final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setTitle("Creating");
                    progressDialog.setMessage("Please wait a moment...");
                    progressDialog.show();

                    // Watchdog: if the progress dialog is still showing after 10000 ms, it is
                    // dismissed with a network warning. When the final write completes first, the
                    // dialog is already gone and this does nothing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                Toast.makeText(MainActivity.this, "Couldn't connect, please check you network connection!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, 10000);

                    // push().getKey() only generates a unique key on the client and writes
                    // nothing. Both ids come from this call, one reused as the message key inside
                    // the new group.
                    final String message_id = mDatabaseGroups.push().getKey();
                    final String group_id = mDatabaseGroups.push().getKey();
                    // Millisecond time as a string, used for added_on and the member and message
                    // timestamps. The groups list orders by this value.
                    final String timestamp = Long.toString(System.currentTimeMillis());

                    // Seven characters from a 36-symbol alphabet give 36^7 = 78,364,164,096
                    // possible codes.
                    final String invite_code = getRandomString(7);
                    // Seven random digits kept as a string, so leading zeros survive, for example
                    // "0042917".
                    final String notification_id = getRandomNumberString(7);

                 final String this_message = "created group '" + group_title + "'";

                  final List<String> uriIntoList = new LinkedList<>();
                    uriIntoList.add("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/group_logos%2Fgroup_icon1.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_1");
                    uriIntoList.add("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/group_logos%2Fgroup_icon2.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_2");
                    uriIntoList.add("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/group_logos%2Fgroup_icon3.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_3");
                    uriIntoList.add("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/group_logos%2Fgroup_icon4.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_4");
                    uriIntoList.add("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/group_logos%2Fgroup_icon5.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_5");
                    uriIntoList.add("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/group_logos%2Fgroup_icon6.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_6");
                    uriIntoList.add("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/group_logos%2Fgroup_icon7.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_7");
                    uriIntoList.add("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/group_logos%2Fgroup_icon8.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_8");

                    // nextInt(8) returns 0 to 7, so exactly one of the eight logos is chosen with
                    // equal chance.
                    int index = new Random().nextInt(uriIntoList.size());


                    // The user's index entry needs both group_id and added_on: the list parser
                    // reads group_id and the query orders by added_on.
                    mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("groups").child(group_id).child("group_id").setValue(group_id);
                    mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("groups").child(group_id).child("added_on").setValue(timestamp);


                    // Each field is a separate setValue. They are not applied as one atomic
                    // update, so readers may briefly see a partly filled group.
                    mDatabaseGroups.child(group_id).child("group_id").setValue(group_id);
                    mDatabaseGroups.child(group_id).child("name").setValue(group_title);
                    mDatabaseGroups.child(group_id).child("invite_code").setValue(invite_code);
                    mDatabaseGroups.child(group_id).child("dp").setValue(uriIntoList.get(index));
                    mDatabaseGroups.child(group_id).child("author").setValue(mAuth.getCurrentUser().getUid());
                    mDatabaseGroups.child(group_id).child("notification_id").setValue(notification_id);


                    // Reverse index from invite code to group id. setValue replaces any entry
                    // already stored under the same code.
                    mDatabaseGroupInviteCodes.child(invite_code).setValue(group_id);

                    // The creator becomes the first member, with badge "admin", notifications
                    // "off" and mute_group "no".
                    mDatabaseGroups.child(group_id).child("members").child(mAuth.getCurrentUser().getUid()).child("user_id").setValue(mAuth.getCurrentUser().getUid());
                    mDatabaseGroups.child(group_id).child("members").child(mAuth.getCurrentUser().getUid()).child("timestamp").setValue(timestamp);
                    mDatabaseGroups.child(group_id).child("members").child(mAuth.getCurrentUser().getUid()).child("badge").setValue("admin");
                    mDatabaseGroups.child(group_id).child("members").child(mAuth.getCurrentUser().getUid()).child("notifications").setValue("off");
                    mDatabaseGroups.child(group_id).child("members").child(mAuth.getCurrentUser().getUid()).child("mute_group").setValue("no");

                    mDatabaseGroups.child(group_id).child("messages").child(message_id).child("id").setValue(message_id);
                    mDatabaseGroups.child(group_id).child("messages").child(message_id).child("author").setValue(mAuth.getCurrentUser().getUid());
                    mDatabaseGroups.child(group_id).child("messages").child(message_id).child("message").setValue(this_message);
                    // The type "sub_message" keeps this system line out of the home list's
                    // last-message query, which matches only "text".
                    mDatabaseGroups.child(group_id).child("messages").child(message_id).child("message_type").setValue("sub_message");
                    mDatabaseGroups.child(group_id).child("messages").child(message_id).child("status").setValue("");
                    // Only this final write carries a completion listener. The earlier writes are
                    // not awaited individually.
                    mDatabaseGroups.child(group_id).child("messages").child(message_id).child("timestamp").setValue(timestamp)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                    if (!task.isSuccessful()) {
                                        progressDialog.dismiss();
                                        Toast.makeText(MainActivity.this, "Couldn't create the group, please try again!", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // Subscribes this device to a topic named after the new
                                    // group's id.
                                    FirebaseMessaging.getInstance().subscribeToTopic(group_id);

                                    progressDialog.dismiss();
                                    playBeep();
                                    showSharingDialog(group_title, invite_code);

                                    // Scrolls toward the end of the adapter, which the reversed
                                    // layout places at the top, where the newest group appears.
                                    linearLayoutManager.smoothScrollToPosition(mGroupRecyclerView, null, adapter.getItemCount());

                                }
                            });
                }else{
                    Toast.makeText(MainActivity.this, "Enter group name to create a group", Toast.LENGTH_SHORT).show();
                }
            }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        alert.show();

    }

    /**
     * Holds the latest share sheet, replaced each time showSharingDialog runs.
     */
    private BottomSheetMaterialDialog mAnimatedBottomSheetDialog;
    /**
     * Offers to send the invite text through a single messaging app package. The text embeds the
     * group title and invite code, and if that package is not installed, a toast appears instead.
     */
    private void showSharingDialog(final String title, final String invite_code) {
        mAnimatedBottomSheetDialog = new BottomSheetMaterialDialog.Builder(this)
                .setTitle("Group Created!")
                .setMessage("Share your group invitation link with friends.")
                .setCancelable(true)
                .setPositiveButton("Share Now", R.drawable.ic_share_black_24dp,
                        new AbstractDialog.OnClickListener() {

                            @Override
                            public void onClick(dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                Intent intent = new Intent(Intent.ACTION_SEND);

                                String shareBodyText = "Join *"+title+"* team on What's Up Cricket using this link! \nLink: *https://invite.example/group?c="+invite_code+"* " +
                                        "" +
                                        "\n\nIf you don't have What's Up Cricket, download it from PlayStore: \nhttp://download.example/app";

                                intent.setType("text/plain");
                                // setPackage limits the send intent to one app. If that app is
                                // absent, startActivity throws ActivityNotFoundException, which is
                                // caught below.
                                intent.setPackage("com.whatsapp");
                                intent.putExtra(Intent.EXTRA_TEXT, shareBodyText);

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(MainActivity.this, "WhatsApp have not been installed.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .setAnimation("stadium.json")
                .build();

        // Show Dialog
        mAnimatedBottomSheetDialog.show();
    }

    /**
     * Plays the bundled asset beepbeep.mp3 once. The player is released when playback ends, or when
     * opening, preparing or starting it fails, and the failure is printed.
     */
    public void playBeep() {
        MediaPlayer player = new MediaPlayer();
        try
        {
            if (player.isPlaying()) {
                player.stop();
                player.release();
                player = new MediaPlayer();
            }

            String url = "beepbeep.mp3";
            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(url);
            // An asset can sit inside the package file, so the player needs the descriptor
            // together with its start offset and length, not just the descriptor.
            player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            // prepare() is synchronous, so start() runs only after the player is ready.
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
        catch (Exception e)
        { player.release(); e.printStackTrace(); }
    }

    /**
     * 36 symbols, so random.nextInt(36) picks each with equal chance. For example, index 10
     * appends 'a'.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789abcdefghijklmnopqrstuvwxyz";
    // Invite codes grant access to a group, so they come from a secure source
    private static String getRandomString(final int sizeOfRandomString)
    {
        final Random random = new SecureRandom();
        final StringBuilder sb = new StringBuilder(sizeOfRandomString);
        // One independent draw per position. A size of 0 returns an empty string.
        for(int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    private static final String ALLOWED_NUMBERS = "0123456789";
    /**
     * Digits-only counterpart of getRandomString. Each of the ten digits is equally likely at
     * every position.
     */
    public static String getRandomNumberString(final int sizeOfRandomNumberString) {
        final Random random = new Random();
        final StringBuilder sb = new StringBuilder(sizeOfRandomNumberString);
        for(int i = 0; i < sizeOfRandomNumberString; ++i)
            sb.append(ALLOWED_NUMBERS.charAt(random.nextInt(ALLOWED_NUMBERS.length())));
        return sb.toString();
    }


    /**
     * Caches the row's views once at inflation so onBindViewHolder can update them without looking
     * them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView imgGroupDp;
        TextView txtName;
        TextView txtLastMessage;
        TextView txtUnreadMsgCount;
        TextView txtGroupRequestsCount;
        LinearLayout root;

        /**
         * Listeners this row attached, removed when it is bound again or recycled.
         */
        DatabaseReference mGroupRef;
        ValueEventListener mGroupListener;
        Query mLastMessageQuery;
        ValueEventListener mLastMessageListener;

        /**
         * Every id looked up here must exist in the list-item layout inflated by
         * onCreateViewHolder, or the field stays null.
         */
        ViewHolder(final View RecyclerViewItem) {
            super(RecyclerViewItem);

            root = RecyclerViewItem.findViewById(R.id.list_home_screen_groups_root_lay);
            txtName = RecyclerViewItem.findViewById(R.id.list_home_screen_groups_title);
            txtLastMessage = RecyclerViewItem.findViewById(R.id.list_home_screen_groups_last_message);
            txtUnreadMsgCount = RecyclerViewItem.findViewById(R.id.list_home_screen_groups_unread_msg_count);
            txtGroupRequestsCount = RecyclerViewItem.findViewById(R.id.list_home_screen_groups_requests_count);
            imgGroupDp = RecyclerViewItem.findViewById(R.id.list_home_screen_groups_dp);
        }

        void removeListeners() {
            if (mGroupListener != null) {
                mGroupRef.removeEventListener(mGroupListener);
                mLastMessageQuery.removeEventListener(mLastMessageListener);
                mGroupListener = null;
            }
        }
    }
}
