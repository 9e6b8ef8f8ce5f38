/*
 * Shows one group's chat screen, backed by the Firebase Realtime Database, and lets the signed-in
 * user send text, vote in polls and leave the group. The group key comes in through the launching
 * intent. onCreate builds the views and a FirebaseRecyclerAdapter over the group's messages node,
 * which binds three row kinds: text, poll and sub_message. onStart attaches listeners for the
 * group header, the user's membership, new messages and the latest poll, and onStop detaches them.
 * Sending a message writes it, marks it sent, and then posts an FCM topic message over HTTP. A
 * local broadcast receiver registered in onResume turns pushes for other groups into system
 * notifications.
 */
package ybw.whatsupcricket;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import dev.shreyaspatil.MaterialDialog.AbstractDialog;
import dev.shreyaspatil.MaterialDialog.BottomSheetMaterialDialog;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ybw.whatsupcricket.adapter.Chat;
import ybw.whatsupcricket.notification.NotificationUtils;
import ybw.whatsupcricket.support.MySingleton;

/**
 * The activity owns the adapter, the layout manager and every database listener, so rows and
 * lifecycle callbacks all read and write the fields declared here.
 */
public class PlayGround extends AppCompatActivity {
    /**
     * Supplies the current user's uid, which is used as message author, membership key and
     * poll-history owner; most handlers dereference getCurrentUser() without a null check.
     */
    FirebaseAuth mAuth;
    private LinearLayout button;
    private EmojiconEditText editText;
    private RecyclerView recyclerView;
    private FirebaseRecyclerAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Key of the open group under Groups, read once in onCreate; every path this screen touches
     * (messages, members, FCM topic) is built from it.
     */
    private String mGroupKey;
    private String crPos;
    /**
     * Root references for the Users, Groups and Polls trees, created once in onCreate and reused
     * by rows and lifecycle listeners.
     */
    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mDatabaseGroups;
    private DatabaseReference mDatabasePolls;
    private TextView mGroupNameTxt;
    private ImageView mEmojiBtn;
    private View rootView;
    private ImageView mBackBtn;
    private ImageView mGroupDP;
    private TextView mGroupRequestsCountTxt;
    private LinearLayout mLastPollLay;
    private TextView mLastPollTitle;
    private LinearLayout mNoLongerMemberLay;
    private LinearLayout mTypeHereLay;

    // Listeners added in onStart, removed in onStop
    private ValueEventListener mGroupListener;
    private ValueEventListener mMembersListener;
    private ChildEventListener mMessagesListener;
    /**
     * The latest-poll Query is kept as a field so onStop removes the listener from the same query
     * it was added to.
     */
    private Query mLastPollQuery;
    private ValueEventListener mLastPollListener;

    // Button Animation
    Animation btnAnim;
    /**
     * Fade animations loaded in onCreate; btnAnim, animation_up and animation_down are not started
     * anywhere in this class.
     */
    private Animation animation_up;
    private Animation animation_down;


    // Notification
    private final String FCM_API = "https://fcm.googleapis.com/fcm/send";
    /**
     * Value sent as the Authorization header on every FCM send request built by sendNotification.
     */
    private final String serverKey = "key=" + "YOUR_SERVER_KEY";
    private final String contentType = "application/json";
    /**
     * Notification fields are overwritten on every successful send just before the JSON payload is
     * built, so they hold the last message sent.
     */
    String NOTIFICATION_TITLE;
    String NOTIFICATION_MESSAGE;
    String TOPIC;
    /**
     * Filled by the group listener from the group's notification_id child; until that listener
     * fires, the payload gets the text "null".
     */
    private String mGroupNotificationId;
    String NOTIFICATION_ID;
    String RESULT_ACTIVITY;

    final String TAG = "NOTIFICATION TAG";

    /**
     * Receives the two local broadcast actions registered in onResume and unregistered in onPause,
     * so it only runs while the screen is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Kept as a field so the leave-group confirmation sheet built in ThreeDotMenuChatActivity
     * stays referenced while it is shown.
     */
    private BottomSheetMaterialDialog mAnimatedBottomSheetDialog;

    // Copy to clipboard
    private ClipData myClip;
    private ClipboardManager myClipboard;

    Boolean isEmoji;
    EmojIconActions emojIcon;

    private Flashbar flashbar=null;

    /**
     * Reset to zero in onStart; no other method in this class changes it.
     */
    public int mNewMessagesAtBottom = 0;

    /**
     * Intent extra holding the group key; onCreate refuses to start without it, and other launches
     * here pass the same literal "post_key".
     */
    public static final String EXTRA_POST_KEY = "post_key";

    /**
     * Wires the views, emoji keyboard, send button and broadcast receiver, then builds the
     * adapter; the adapter only starts listening later, in onStart and onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playground);

        mAuth = FirebaseAuth.getInstance();

        // A missing key throws at once, so every later path built from mGroupKey can assume it is
        // non-null.
        mGroupKey = getIntent().getStringExtra(EXTRA_POST_KEY);
        if (mGroupKey == null) {
            throw new IllegalArgumentException("Must pass EXTRA_POST_KEY");
        }

        // The three trees are re-read from the default FirebaseDatabase instance; all later reads
        // and writes hang off these references.
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        mDatabaseGroups = FirebaseDatabase.getInstance().getReference().child("Groups");
        mDatabasePolls = FirebaseDatabase.getInstance().getReference().child("Polls");

        // keepSynced(true) keeps these trees cached on the device and synced even when no listener
        // is attached, so rows bind from local data.
        mDatabaseUsers.keepSynced(true);
        mDatabaseGroups.keepSynced(true);
        mDatabasePolls.keepSynced(true);



        editText = findViewById(R.id.playground_chat_edit_text);
        button = findViewById(R.id.playground_chat_send_btn);
        recyclerView = findViewById(R.id.playground_chat_list);
        mGroupNameTxt = findViewById(R.id.play_ground_group_name_txt);
        mEmojiBtn = findViewById(R.id.play_ground_emoji_icon_btn);
        rootView = findViewById(R.id.play_ground_root_view);
        mBackBtn = findViewById(R.id.play_ground_back_btn);
        mGroupDP = findViewById(R.id.play_ground_group_dp);
        mGroupRequestsCountTxt = findViewById(R.id.playground_group_requests_count_txt);
        mLastPollLay = findViewById(R.id.playground_last_poll_lay);
        mLastPollTitle = findViewById(R.id.playground_last_poll_title);
        mNoLongerMemberLay = findViewById(R.id.playground_no_longer_member_lay);
        mTypeHereLay = findViewById(R.id.playground_type_here_lay);

        // For even ButtonAnimation
        btnAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation);
        // animation files load
        animation_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_animation);
        // Fade-in animation; loaded here but never started by this class.
        animation_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_animation);


        // Connects the emoji button to the edit text inside rootView; the keyboard listener only
        // logs open and close events.
        emojIcon = new EmojIconActions(this, rootView, editText, mEmojiBtn);
        emojIcon.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
                Log.e("Keyboard", "open");
            }

            @Override
            public void onKeyboardClose() {
                Log.e("Keyboard", "close");
            }
        });
        emojIcon.ShowEmojIcon();


        // Send flow: write the message with status "sending", then flip it to "sent", then push an
        // FCM topic message. Each step waits for the previous write to complete.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimmed so a message of only spaces counts as empty and nothing is written.
                final String message = editText.getText().toString().trim();

                if (!message.isEmpty()) {

                    // The timestamp is stored as a decimal string of epoch milliseconds; the text
                    // row later parses it back with Long.parseLong.
                    final String timestamp = Long.toString(System.currentTimeMillis());

                    // Short user name for the notification text, made by removing a fixed
                    // mail-domain suffix from the account email; other domains pass through whole.
                    final String username = mAuth.getCurrentUser().getEmail().replace("@gmail.com", "");

                    // Add new message
                    final DatabaseReference pushMsgRef = mDatabaseGroups.child(mGroupKey).child("messages").push();
                    // Every message node carries these six children (id, author, message,
                    // message_type, status, timestamp); the snapshot parser in fetch reads all
                    // six.
                    Map map = new HashMap<>();
                    map.put("id", pushMsgRef.getKey());
                    map.put("author", mAuth.getCurrentUser().getUid());
                    map.put("message", message);
                    map.put("message_type", "text");
                    // Starts as "sending" so the outgoing bubble draws with the sending background
                    // until the second write below changes it.
                    map.put("status", "sending");
                    map.put("timestamp", timestamp);

                    // The field is cleared before the write finishes, so the text is gone from the
                    // box even if the write later fails.
                    editText.setText("");


                    // Filling Data
                    pushMsgRef.setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        // Runs when the write finishes; the task result is not inspected, so the
                        // scroll and status update happen either way.
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            // Scrolls to the end of the list so the new message is visible.
                            recyclerView.scrollToPosition(adapter.getItemCount());
                            linearLayoutManager.smoothScrollToPosition(recyclerView, null, adapter.getItemCount());

                            // A second write marks the message "sent"; the adapter rebinds the row
                            // and switches it to the normal outgoing bubble.
                            pushMsgRef.child("status").setValue("sent").addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                    // Notification To The Group Members
                                    TOPIC = "/topics/" + mGroupKey; //topic has to match what the receiver subscribed to
                                    // Title is the group name currently shown in the header;
                                    // message reads "@name: text", for example "@alex: well
                                    // played".
                                    NOTIFICATION_TITLE = mGroupNameTxt.getText().toString().trim();
                                    NOTIFICATION_MESSAGE = "@" + username + ": " + message;
                                    // Concatenating with "" turns a still-null group notification
                                    // id into the text "null".
                                    NOTIFICATION_ID = mGroupNotificationId + "";
                                    RESULT_ACTIVITY = "group_message";

                                    // Payload shape is {"to": "/topics/<groupKey>", "data":
                                    // {title, message, group_id, notification_id, activity}}. The
                                    // data keys are what a receiving client reads.
                                    JSONObject notification = new JSONObject();
                                    JSONObject notifcationBody = new JSONObject();
                                    try {
                                        notifcationBody.put("title", NOTIFICATION_TITLE);
                                        notifcationBody.put("message", NOTIFICATION_MESSAGE);
                                        notifcationBody.put("group_id", mGroupKey);
                                        notifcationBody.put("notification_id", NOTIFICATION_ID);
                                        notifcationBody.put("activity", RESULT_ACTIVITY);

                                        // Only devices subscribed to this group's topic receive
                                        // it; the members listener subscribes when the member's
                                        // notifications flag is "on".
                                        notification.put("to", TOPIC);
                                        notification.put("data", notifcationBody);

                                    } catch (JSONException e) {
                                        Log.e(TAG, "onCreate: " + e.getMessage());
                                    }
                                    // Called even if a JSONException left the payload incomplete.
                                    sendNotification(notification);
                                }
                            });

                        }
                    });


                }

            }
        });


        // Registration complete on notification receive
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            // Handles both actions with one receiver; any other action is ignored, and a null
            // action would throw on equals.
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // now subscribe to `global` topics to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    // Subscribes to the global topic and then reports the stored registration id
                    // in a toast.
                    displayFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String title = intent.getStringExtra("group_name");
                    String message = intent.getStringExtra("message");
                    String group_id = intent.getStringExtra("group_id");
                    String notification_id = intent.getStringExtra("notification_id");

                    // Notification id used both as the PendingIntent request code and as the
                    // NotificationManager id, so an equal id replaces an earlier notification.
                    int notificationIdCopy;

                    // Three cases: the poll marker becomes 1111, other text is parsed as an int,
                    // and null gets a random id.
                    if (notification_id != null) {

                        if (Objects.equals(notification_id, "poll_notification_id")) {
                            notificationIdCopy = 1111;
                        } else {
                            // Group notification ids arrive as decimal text, for example "42"
                            // becomes 42; non-numeric text throws NumberFormatException here.
                            notificationIdCopy = Integer.parseInt(notification_id);
                        }

                    } else {
                        Random random = new Random();
                        // nextInt(3000) gives 0 to 2999, so pushes without an id usually get
                        // separate notifications but may collide.
                        notificationIdCopy = random.nextInt(3000);

                    }

                    // notifications for the open group are not shown
                    if (group_id != null && !group_id.equals(mGroupKey)) {

                        // Shown only for another group; pushes for the open group, or with no
                        // group_id, are dropped.
                        addNotification(title, message, group_id, notificationIdCopy);

                    }

                }
            }
        };

        // Stack-from-end fills the list from the bottom like a chat; the fixed-size flag tells
        // RecyclerView that item changes do not resize the list itself.
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Builds the adapter only; it has no data until startListening is called in onStart or
        // onResume.
        fetch();

    }

    /**
     * Reads the registration id stored under "regId" in the "ah_firebase" preferences, logs it,
     * and toasts either the id or a not-yet-received message.
     */
    private void displayFirebaseRegId() {

        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        Log.e(TAG, "Firebase reg id: " + regId);

        if (!TextUtils.isEmpty(regId))
            Toast.makeText(this, "Firebase Reg Id: " + regId, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, "Firebase Reg Id is not received yet!", Toast.LENGTH_SHORT).show();
    }

    // Fetch data from realtime database
    private void fetch() {

        // Binds the adapter to the group's messages node in key order, parsing each child with the
        // custom parser below.
        FirebaseRecyclerOptions<Chat> options =
                new FirebaseRecyclerOptions.Builder<Chat>()
                        .setQuery(mDatabaseGroups.child(mGroupKey).child("messages"), new SnapshotParser<Chat>() {
                            @NonNull
                            @Override
                            public Chat parseSnapshot(@NonNull DataSnapshot snapshot) {
                                // Reads the six children in the order id, author, message,
                                // message_type, status, timestamp. A child that is missing makes
                                // getValue() return null, and toString then throws.
                                return new Chat(snapshot.child("id").getValue().toString(), snapshot.child("author").getValue().toString(), snapshot.child("message").getValue().toString(), snapshot.child("message_type").getValue().toString(), snapshot.child("status").getValue().toString(), snapshot.child("timestamp").getValue().toString());
                            }
                        })
                        .build();


        // Rows are re-used for different messages, so each bind resets visibility and listeners
        // for its type.
        adapter = new FirebaseRecyclerAdapter<Chat, PlayGround.ViewHolder>(options) {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // All three message kinds share one item layout; each bind shows one section and
                // hides the others.
                return new ViewHolder(inflater.inflate(R.layout.z_chat_list_item, parent, false));
            }

            // Chooses the row type by message_type. A type other than poll, text or sub_message
            // leaves the row showing whatever it last showed.
            @Override
            protected void onBindViewHolder(final ViewHolder holder, final int position, final Chat model) {

                // Detaches the poll and history listeners from this row's previous bind, so they
                // cannot write into a row that now shows another message.
                holder.removeListeners();

                // Poll row: the value from getmUid is used as the key of the poll under Polls.
                if (model.getmMessageType().equals("poll")) {

                    holder.clPollLay.setVisibility(View.VISIBLE);
                    holder.clPollDetLay.setVisibility(View.VISIBLE);
                    holder.clMessageLay.setVisibility(View.GONE);
                    holder.clSubMessageLay.setVisibility(View.GONE);


                    // The reference and listener are stored on the holder so removeListeners can
                    // detach them on rebind or recycle.
                    holder.mPollRef = mDatabasePolls.child(model.getmUid());
                    // Live listener: the row redraws whenever the poll's text, options, status or
                    // result change.
                    holder.mPollListener = holder.mPollRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {

                            // Assumes the poll node exists; a deleted poll gives a null map and
                            // the gets below throw.
                            HashMap pollMap = (HashMap) snapshot.getValue();

                            // String.valueOf turns a missing key into "null", so checks against
                            // "not_done" and the answer letters treat missing fields as
                            // non-matches.
                            String pollId = String.valueOf(pollMap.get("poll_id"));
                            String pollText = String.valueOf(pollMap.get("poll_text"));
                            String optionA = String.valueOf(pollMap.get("option_a"));
                            String optionB = String.valueOf(pollMap.get("option_b"));
                            String pollStatus = String.valueOf(pollMap.get("status"));
                            String pollResult= String.valueOf(pollMap.get("result"));


                            holder.clPollTitle.setText(pollText);
                            holder.clPollOptionA.setText(optionA);
                            holder.clPollOptionB.setText(optionB);

                            // The status line is hidden while the poll is open and shown once it
                            // is closed, where it holds the win, lose or missed text.
                            if (pollStatus.equals("not_done")) {
                                holder.clPollStatus.setVisibility(View.GONE);
                            } else {
                                holder.clPollStatus.setVisibility(View.VISIBLE);
                            }


                            // Each poll update replaces the history listener, so listeners do not
                            // pile up when the poll changes many times.
                            if (holder.mHistoryListener != null) {
                                holder.mHistoryRef.removeEventListener(holder.mHistoryListener);
                            }
                            // Watches the whole poll_history of the current user; any change there
                            // re-runs this callback for the row.
                            holder.mHistoryRef = mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("poll_history");
                            holder.mHistoryListener = holder.mHistoryRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {

                                    // A history entry for this poll is required to vote; with none
                                    // the row shows the missed text.
                                    if (snapshot.hasChild(pollId)) {

                                        // The answer is "not_answered" until a vote, then "A" or
                                        // "B".
                                        HashMap myPollHistory = (HashMap) snapshot.child(pollId).getValue();
                                        String mAnsweredOrNot = String.valueOf(myPollHistory.get("answer"));

                                        // Open poll: taps either record a vote or repeat the
                                        // earlier choice. Closed poll: the stored answer is
                                        // compared to the result.
                                        if (pollStatus.equals("not_done")) {

                                            // Only an unanswered, open poll gets vote handlers;
                                            // writing the answer fires the history listener, which
                                            // swaps in the already-predicted handlers.
                                            if (mAnsweredOrNot.equals("not_answered")) {

                                                // Voting A records the answer and posts a "voted
                                                // *<option text>*" sub_message to each group the
                                                // user belongs to.
                                                holder.clPollOptionA.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        // Writing the answer triggers the history listener
                                                        // above, which rebinds this row's handlers and
                                                        // selection marks.
                                                        mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("poll_history").child(pollId).child("answer").setValue("A");

                                                        // Send message to the group for knowing user's answer
                                                        String msg_id = mDatabasePolls.push().getKey();
                                                        // One key from a push on Polls is reused as the
                                                        // message key in every group, so the vote message
                                                        // has the same id everywhere.
                                                        final String cr_timestamp = Long.toString(System.currentTimeMillis());
                                                        // The vote text quotes option A's displayed label
                                                        // between asterisks, for example "voted *India*".
                                                        final String message = "voted *" + holder.clPollOptionA.getText().toString() + "*";


                                                        // Reads the user's group list once; each child is
                                                        // expected to hold a group_id child.
                                                        mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("groups").addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                // For a user in 3 groups this writes 3 copies of the
                                                                // same message, one under each group's messages
                                                                // node.
                                                                for (DataSnapshot ds : snapshot.getChildren()) {


                                                                    final String group_id = ds.child("group_id").getValue().toString();


                                                                    // child(msg_id) rather than push() so every copy
                                                                    // shares the key taken above.
                                                                    DatabaseReference push = mDatabaseGroups.child(group_id).child("messages").child(msg_id);

                                                                    Map map = new HashMap<>();
                                                                    map.put("id", push.getKey());
                                                                    map.put("author", mAuth.getCurrentUser().getUid());
                                                                    map.put("message", message);
                                                                    map.put("message_type", "sub_message");
                                                                    map.put("status", "sent");
                                                                    map.put("timestamp", cr_timestamp);

                                                                    // Written already "sent"; the write result is not
                                                                    // checked.
                                                                    push.setValue(map);


                                                                }
                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError error) {

                                                            }
                                                        });


                                                        // The toast shows as soon as the writes are issued,
                                                        // not when they finish.
                                                        Toast.makeText(PlayGround.this, "Answer Recorded :)", Toast.LENGTH_SHORT).show();


                                                    }
                                                });

                                                // Voting B only records the answer; it posts no
                                                // group message.
                                                holder.clPollOptionB.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("poll_history").child(pollId).child("answer").setValue("B");

                                                        Toast.makeText(PlayGround.this, "Answer Recorded :)", Toast.LENGTH_SHORT).show();

                                                    }
                                                });


                                            } else {

                                                // Already answered: both options only repeat the
                                                // stored choice, for example "You already predicted:
                                                // A".
                                                holder.clPollOptionA.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        Toast.makeText(PlayGround.this, "You already predicted: " + mAnsweredOrNot, Toast.LENGTH_SHORT).show();


                                                    }
                                                });

                                                holder.clPollOptionB.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        Toast.makeText(PlayGround.this, "You already predicted: " + mAnsweredOrNot, Toast.LENGTH_SHORT).show();


                                                    }
                                                });


                                            }

                                        }else{     // status done
                                            // Compares the stored result with the user's answer
                                            // letter; an unanswered entry ("not_answered") always
                                            // shows the lose text.
                                            if(pollResult.equals(mAnsweredOrNot)){
                                                holder.clPollStatus.setText("Poll ended, you WIN :)");
                                            }else{
                                                holder.clPollStatus.setText("Poll ended, you LOSE :(");

                                            }
                                        }

                                        // Marks whichever option the user picked; anything else,
                                        // including "not_answered", hides both marks.
                                        if (mAnsweredOrNot.equals("A")) {

                                            holder.clPollOptionASelected.setVisibility(View.VISIBLE);
                                            holder.clPollOptionBSelected.setVisibility(View.GONE);

                                        } else if (mAnsweredOrNot.equals("B")) {

                                            holder.clPollOptionBSelected.setVisibility(View.VISIBLE);
                                            holder.clPollOptionASelected.setVisibility(View.GONE);
                                        } else {
                                            holder.clPollOptionASelected.setVisibility(View.GONE);
                                            holder.clPollOptionBSelected.setVisibility(View.GONE);

                                        }


                                    } else {

                                        // No history entry for this poll; the option handlers are
                                        // not set on this path.
                                        holder.clPollStatus.setText("You missed this poll :(");
                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });



                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

                    // A long press deletes the poll message from this group's messages node; the
                    // poll itself under Polls stays.
                    holder.clPollLay.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            mDatabaseGroups.child(mGroupKey).child("messages").child(model.getmUid()).removeValue();
                            Toast.makeText(PlayGround.this, "Message Deleted!", Toast.LENGTH_SHORT).show();
                            // Returning false reports the long click as unconsumed to the view
                            // system.
                            return false;
                        }
                    });

                    // Opens the poll details screen with the group key and poll key; the
                    // shared-element names must match those in the target screen.
                    holder.clPollDetLay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PlayGround.this, PollDetAct.class);
                            intent.putExtra("group_key", mGroupKey);
                            intent.putExtra("poll_key", model.getmUid());

                            // The pairs array is passed to makeSceneTransitionAnimation as the
                            // list of shared elements.
                            Pair[] pairs = new Pair[2];
                            pairs[0] = new Pair<View, String>(mGroupNameTxt, "transition_group_name_txt");
                            pairs[1] = new Pair<View, String>(mBackBtn, "transition_back_btn");
                            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(PlayGround.this, pairs);
                            startActivity(intent, options.toBundle());
                        }
                    });

                } else if (model.getmMessageType().equals("text")) {

                    // Binding a text row marks it seen by the current user under seen_by; it runs
                    // on every bind, including rebinds.
                    mDatabaseGroups.child(mGroupKey).child("messages").child(model.getmUid()).child("seen_by").child(mAuth.getCurrentUser().getUid()).setValue("true");


                    holder.clMessageLay.setVisibility(View.VISIBLE);
                    holder.clPollDetLay.setVisibility(View.GONE);
                    holder.clPollLay.setVisibility(View.GONE);
                    holder.clSubMessageLay.setVisibility(View.GONE);


                    // The stored string timestamp is parsed to millis and formatted as a short
                    // relative time by getFormattedDate.
                    holder.clMessageTimestamp.setText(getFormattedDate(PlayGround.this.getApplicationContext(), Long.parseLong(model.getmTimestamp())));


                    // Own messages align right with white text; others align left with dark text
                    // and a coloured author name.
                    if (model.getmAuthor().equals(mAuth.getCurrentUser().getUid())) {

                        holder.clMessageMsg.setTextColor(getResources().getColor(R.color.white));
                        holder.clMessageTimestamp.setTextColor(getResources().getColor(R.color.light_grey));


                        // The author label is set to "You" but hidden for own messages.
                        holder.clMessageAuthor.setText("You");
                        holder.clMessageAuthor.setVisibility(View.GONE);
                        holder.clMainLay.setGravity(Gravity.END);

                        // The sending background stays until the status child changes from
                        // "sending".
                        if (model.getmMessageStatus().equals("sending")) {

                            holder.clMessageLay.setBackgroundResource(R.drawable.chat_bubble_outgoing_sending);

                        } else {

                            holder.clMessageLay.setBackgroundResource(R.drawable.chat_bubble_outgoing);
                        }

                    } else {

                        holder.clMessageLay.setBackgroundResource(R.drawable.chat_bubble_incoming);
                        holder.clMessageMsg.setTextColor(getResources().getColor(R.color.slit_black));
                        holder.clMessageTimestamp.setTextColor(getResources().getColor(R.color.warm_grey));

                        // Reads the whole Users tree once to get this author's name and colour;
                        // the result lands after the bind returns.
                        mDatabaseUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {

                                // Assumes the author exists under Users; a missing user gives a
                                // null map and the gets below throw.
                                HashMap authorMap = (HashMap) snapshot.child(model.getmAuthor()).getValue();

                                String author_name = String.valueOf(authorMap.get("name"));
                                String author_color = String.valueOf(authorMap.get("color"));

                                holder.clMessageAuthor.setText(author_name);
                                // The colour must be a string Color.parseColor accepts, such as
                                // "#1E88E5"; a missing value becomes "null" and parseColor throws.
                                holder.clMessageAuthor.setTextColor(Color.parseColor(author_color));

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                        holder.clMessageAuthor.setVisibility(View.VISIBLE);
                        holder.clMainLay.setGravity(Gravity.START);
                    }


                    // Short messages sit beside the timestamp, longer ones above it.
                    holder.clMessageMsg.setText(model.getmMessage());

                    // The limit is 15 characters: "good shot" (9) lays out horizontally, and a
                    // 20-character message vertically.
                    if (model.getmMessage().length() < 15) {
                        holder.clMessageHolderLay.setOrientation(LinearLayout.HORIZONTAL);
                    } else {
                        holder.clMessageHolderLay.setOrientation(LinearLayout.VERTICAL);
                    }


                    // A long press offers copying the text or opening the author's public profile.
                    holder.clMainLay.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            // The second item reads the author label, which is "You" for own
                            // messages.
                            final CharSequence[] items = {"Copy Text", "View " + holder.clMessageAuthor.getText().toString()};

                            AlertDialog.Builder builder = new AlertDialog.Builder(PlayGround.this);
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the position in items: 0 copies, 1 opens the
                                    // profile.
                                    if (which == 0) {
                                        // HONEYCOMB (API 11) picks between the content
                                        // ClipboardManager and the older text ClipboardManager.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) PlayGround.this.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("Copy", holder.clMessageMsg.getText());
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(PlayGround.this.getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                                        } else {
                                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) PlayGround.this.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setText(holder.clMessageMsg.getText());
                                            Toast.makeText(PlayGround.this.getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (which == 1) {
                                        // Passes the author uid as "user_key".
                                        Intent pub_prof = new Intent(PlayGround.this, PublicProfile.class);
                                        pub_prof.putExtra("user_key", model.getmAuthor());
                                        startActivity(pub_prof);
                                    }

                                }
                            });
                            builder.show();
                            // Returns false, so the long click is reported as unconsumed.
                            return false;
                        }
                    });


                } else if (model.getmMessageType().equals("sub_message")) {

                    // Sub-message rows are also marked seen by the current user on every bind.
                    mDatabaseGroups.child(mGroupKey).child("messages").child(model.getmUid()).child("seen_by").child(mAuth.getCurrentUser().getUid()).setValue("true");

                    holder.clMessageLay.setVisibility(View.GONE);
                    holder.clPollLay.setVisibility(View.GONE);
                    holder.clPollDetLay.setVisibility(View.GONE);
                    holder.clSubMessageLay.setVisibility(View.VISIBLE);

                    // For sub-messages the status field holds a second user id, shown on the right
                    // of the line; the author is shown on the left.
                    final String rightUserId = model.getmMessageStatus();

                    // One read of the Users tree resolves both the left and the right usernames.
                    mDatabaseUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {

                            // Like the text row, this assumes the author node exists.
                            HashMap authorMap = (HashMap) snapshot.child(model.getmAuthor()).getValue();
                            String authorUsername = String.valueOf(authorMap.get("username"));


                            // The current user's own sub-messages read "You" on the left.
                            if (model.getmAuthor().equals(mAuth.getCurrentUser().getUid())) {
                                holder.clSubMessageLeftTxt.setText("You");
                            } else {

                                holder.clSubMessageLeftTxt.setText("@" + authorUsername);

                            }


                            // A right-hand user that is not under Users leaves the right text
                            // blank.
                            if (snapshot.hasChild(rightUserId)) {

                                HashMap opp_user = (HashMap) snapshot.child(rightUserId).getValue();
                                String rightUsername = String.valueOf(opp_user.get("username"));

                                // The right side reads "you" when the second id is the current
                                // user.
                                if (model.getmMessageStatus().equals(mAuth.getCurrentUser().getUid())) {
                                    holder.clSubMessageRightTxt.setText("you");
                                } else {


                                    // A user node without a username gives the text "null", which
                                    // is blanked here.
                                    if (rightUsername.equals("null")) {
                                        holder.clSubMessageRightTxt.setText("");
                                    } else {
                                        holder.clSubMessageRightTxt.setText("@" + rightUsername);
                                    }

                                }


                            } else {
                                holder.clSubMessageRightTxt.setText("");
                            }


                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });


                    // The centre text is the message itself, for example "left" or "voted
                    // *India*".
                    holder.clSubMessageCenterTxt.setText(model.getmMessage());
                }

            }

            // Called when a row leaves the pool of bound rows; its database listeners are detached
            // here too.
            @Override
            public void onViewRecycled(@NonNull ViewHolder holder) {
                super.onViewRecycled(holder);
                holder.removeListeners();
            }
        };


        // Attaching the adapter does not start it; onStart and onResume call startListening.
        recyclerView.setAdapter(adapter);
        // Positions the list seven items before the end; with an adapter that has not started
        // listening, the count is usually 0.
        recyclerView.scrollToPosition(adapter.getItemCount()-7);
    }

    /**
     * Listeners attached here are removed in onStop. A signed-out user is sent to SignIn and none
     * are attached, which leaves mGroupListener null for onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Returns right after starting SignIn; this activity stays in the back stack.
        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(PlayGround.this, SignIn.class));
            return;
        }

        // Starts the adapter's own listener on the messages node.
        adapter.startListening();
        mNewMessagesAtBottom = 0;

        // Live group header: name, picture, pending request badge and the notification id used in
        // outgoing payloads.
        mGroupListener = mDatabaseGroups.child(mGroupKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Assumes the group node exists; a deleted group gives a null map and the gets
                // below throw.
                HashMap groupMap = (HashMap) snapshot.getValue();
                String group_name = String.valueOf(groupMap.get("name"));
                String group_dp = String.valueOf(groupMap.get("dp"));

                // The badge shows the number of children under requests and is hidden at 0; 3
                // pending requests show "3".
                long requestsCount = snapshot.child("requests").getChildrenCount();
                if (requestsCount == 0) {

                    mGroupRequestsCountTxt.setText(String.valueOf(requestsCount));
                    mGroupRequestsCountTxt.setVisibility(View.GONE);

                } else {

                    mGroupRequestsCountTxt.setText(String.valueOf(requestsCount));
                    mGroupRequestsCountTxt.setVisibility(View.VISIBLE);
                }

                // Stored for the send flow; a missing value becomes the text "null".
                mGroupNotificationId = String.valueOf(groupMap.get("notification_id"));

                mGroupNameTxt.setText(group_name);

                // A missing dp gives "null" and skips the load, leaving the layout's image. Glide
                // falls back to the group avatar on load errors.
                if (!group_dp.equals("null"))
                    Glide.with(PlayGround.this.getApplicationContext())
                            .load(group_dp)
                            .placeholder(R.drawable.avatar_group)
                            .error(R.drawable.avatar_group)
                            .thumbnail(0.5f)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(mGroupDP);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Membership controls both the FCM topic subscription and whether the input bar or the
        // no-longer-member bar shows.
        mMembersListener = mDatabaseGroups.child(mGroupKey).child("members").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Only a child keyed by the user's uid counts as membership.
                if (snapshot.hasChild(mAuth.getCurrentUser().getUid())) {

                    HashMap memberMap = (HashMap) snapshot.child(mAuth.getCurrentUser().getUid()).getValue();
                    String notificationStatus = String.valueOf(memberMap.get("notifications"));

                    // Subscribes only when the member's notifications flag is exactly "on"; other
                    // values leave the current subscription as it is.
                    if (notificationStatus.equals("on")) {
                        FirebaseMessaging.getInstance().subscribeToTopic(mGroupKey);
                    }

                    mNoLongerMemberLay.setVisibility(View.GONE);
                    mTypeHereLay.setVisibility(View.VISIBLE);

                } else {
                    // Removed members stop receiving this group's topic pushes and lose the input
                    // bar.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(mGroupKey);
                    mNoLongerMemberLay.setVisibility(View.VISIBLE);
                    mTypeHereLay.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // onChildAdded fires once for each existing message when attached and then for each new
        // one, and each call scrolls to the end.
        mMessagesListener = mDatabaseGroups.child(mGroupKey).child("messages").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {


                // Both results are discarded; these calls do not change the list.
                linearLayoutManager.getItemCount();
                linearLayoutManager.findLastCompletelyVisibleItemPosition();


                // Scrolls to the end so arriving messages stay in view.
                recyclerView.scrollToPosition(adapter.getItemCount());
                linearLayoutManager.smoothScrollToPosition(recyclerView, null, adapter.getItemCount());

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Ordering by key and taking the last one yields the single poll with the highest key
        // under Polls.
        mLastPollQuery = mDatabasePolls.orderByKey().limitToLast(1);
        mLastPollListener = mLastPollQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // An empty Polls tree leaves the banner as it was.
                if (snapshot.hasChildren()) {

                    String last_poll_id;
                    String pollText;
                    String pollStatus;

                    // The limit means this loop runs at most once.
                    for (DataSnapshot ds : snapshot.getChildren()) {

                        last_poll_id = ds.child("poll_id").getValue().toString();
                        pollText = ds.child("poll_text").getValue().toString();
                        pollStatus = ds.child("status").getValue().toString();

                        // Final copy captured by the click listener below.
                        final String last_poll_id_copy = last_poll_id;


                        mLastPollTitle.setText(pollText);

                        // The banner shows only while the latest poll is open; tapping it opens
                        // that poll's details.
                        if (pollStatus.equals("not_done")) {
                            mLastPollLay.setVisibility(View.VISIBLE);

                            mLastPollLay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(PlayGround.this, PollDetAct.class);
                                    intent.putExtra("group_key", mGroupKey);
                                    intent.putExtra("poll_key", last_poll_id_copy);


                                    // Three shared elements, adding the poll title, so the target
                                    // screen can animate its title from the banner.
                                    Pair[] pairs = new Pair[3];
                                    pairs[0] = new Pair<View, String>(mGroupNameTxt, "transition_group_name_txt");
                                    pairs[1] = new Pair<View, String>(mBackBtn, "transition_back_btn");
                                    pairs[2] = new Pair<View, String>(mLastPollTitle, "poll_det_title_transition");
                                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(PlayGround.this, pairs);
                                    startActivity(intent, options.toBundle());
                                }
                            });
                        } else {
                            mLastPollLay.setVisibility(View.GONE);
                        }

                    }


                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }

    /**
     * Stops the adapter and detaches the four listeners from onStart; the mGroupListener check
     * skips detaching after a signed-out start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // stopListening detaches the adapter's listener on the messages node.
        adapter.stopListening();

        // The four listeners are all set in the same onStart run, so one null check covers them
        // all.
        if (mGroupListener != null) {
            mDatabaseGroups.child(mGroupKey).removeEventListener(mGroupListener);
            mDatabaseGroups.child(mGroupKey).child("members").removeEventListener(mMembersListener);
            mDatabaseGroups.child(mGroupKey).child("messages").removeEventListener(mMessagesListener);
            mLastPollQuery.removeEventListener(mLastPollListener);
        }
    }

    /**
     * Jumps to the last index, count - 1, and hides the scroll-to-bottom button; it takes the
     * clicked View, the signature used by layout onClick handlers.
     */
    public void ScrollToBottom(View view){
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        FloatingActionButton mFab = findViewById(R.id.play_ground_fab_scroll_to_bottom);
        mFab.setVisibility(View.GONE);
    }

    /**
     * Opens GroupInfo for this group with two shared elements, the group name and the back button.
     */
    public void SeeGroupInfo(View view) {
        Intent intent = new Intent(PlayGround.this, GroupInfo.class);
        intent.putExtra("post_key", mGroupKey);

        // The transition names must match the views in the target screen for the animation to run.
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(PlayGround.this,
                new Pair<View, String>(mGroupNameTxt, "transition_group_name_txt"),
                new Pair<View, String>(mBackBtn, "transition_back_btn"));

        startActivity(intent, options.toBundle());
    }

    /**
     * Back button handler; it simply performs a back press.
     */
    public void GoBackFromChatActivity(View view) {
        super.onBackPressed();
    }

    /**
     * Only delegates to the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overflow menu: item 0 opens group info, item 1 asks for confirmation to leave the group.
     */
    public void ThreeDotMenuChatActivity(View view) {

        // The order of items defines the which values checked below.
        final CharSequence items[] = {"Group Info", "Leave Group"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Same GroupInfo launch and transitions as SeeGroupInfo.
                if (which == 0) {
                    Intent intent = new Intent(PlayGround.this, GroupInfo.class);
                    intent.putExtra("post_key", mGroupKey);

                    Pair[] pairs = new Pair[2];
                    pairs[0] = new Pair<View, String>(mGroupNameTxt, "transition_group_name_txt");
                    pairs[1] = new Pair<View, String>(mBackBtn, "transition_back_btn");
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(PlayGround.this, pairs);
                    startActivity(intent, options.toBundle());

                } else if (which == 1) {

                    // Confirmation sheet; only the Leave button changes data, Cancel just
                    // dismisses.
                    mAnimatedBottomSheetDialog = new BottomSheetMaterialDialog.Builder(PlayGround.this)
                            .setTitle("Leave Group?")
                            .setMessage("Are you sure want to leave this group?")
                            .setCancelable(true)
                            .setPositiveButton("Leave", R.drawable.ic_delete, new AbstractDialog.OnClickListener() {
                                @Override
                                public void onClick(dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface dialogInterface, int which) {

                                    dialogInterface.dismiss();

                                    // Modal spinner shown until the "left" message write
                                    // completes.
                                    final ProgressDialog dbsLoader = ProgressDialog.show(PlayGround.this, "Removing", "Please wait a moment...", true);
                                    dbsLoader.show();

                                    // A key is pushed under Groups but only used as the id of the
                                    // "left" message.
                                    String key = mDatabaseGroups.push().getKey();
                                    // for MSG creation
                                    final String timestamp = Long.toString(System.currentTimeMillis());

                                    // Remove user
                                    mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("groups").child(mGroupKey).removeValue();
                                    // Membership is removed from both the user's side and the
                                    // group's side; these two writes are not awaited.
                                    mDatabaseGroups.child(mGroupKey).child("members").child(mAuth.getCurrentUser().getUid()).removeValue();
                                    Map map = new HashMap<>();
                                    map.put("id", key);
                                    map.put("author", mAuth.getCurrentUser().getUid());
                                    map.put("message", "left");
                                    map.put("message_type", "sub_message");
                                    // Empty status means the sub_message row has no second user on
                                    // its right.
                                    map.put("status", "");
                                    map.put("timestamp", timestamp);
                                    // After this write completes, the spinner closes and the
                                    // device unsubscribes from the group's topic. The members
                                    // listener separately switches the screen to the
                                    // no-longer-member bar.
                                    mDatabaseGroups.child(mGroupKey).child("messages").child(key).setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {

                                            dbsLoader.dismiss();
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic(mGroupKey);
                                            Toast.makeText(PlayGround.this, "You left", Toast.LENGTH_SHORT).show();

                                        }
                                    });



                                }
                            })
                            .setNegativeButton("Cancel", R.drawable.ic_close, new AbstractDialog.OnClickListener() {
                                @Override
                                public void onClick(dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setAnimation("delete_anim.json")
                            .build();

                    // Show Dialog
                    mAnimatedBottomSheetDialog.show();
                }

            }
        });
        builder.show();
    }

    /**
     * Posts the JSON payload to the FCM send endpoint through Volley and only logs the response or
     * error.
     */
    private void sendNotification(JSONObject notification) {
        // JsonObjectRequest with a non-null body is sent as a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(FCM_API, notification,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "onResponse: " + response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG, "onErrorResponse: Didn't work");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Both headers are attached to the single request; the Content-Type entry declares
                // a JSON body.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", serverKey);
                params.put("Content-Type", contentType);
                return params;
            }
        };
        // The request is queued through the app's shared request-queue holder and runs
        // asynchronously.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Holds the views of one chat row for all three message kinds, plus the database listeners the
     * last poll bind attached.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout clMainLay;
        LinearLayout clSubMessageLay;
        LinearLayout clMessageLay;
        LinearLayout clPollLay;
        LinearLayout clPollDetLay;

        TextView clSubMessageLeftTxt;
        TextView clSubMessageCenterTxt;
        TextView clSubMessageRightTxt;


        TextView clMessageAuthor;
        TextView clMessageMsg;
        TextView clMessageTimestamp;
        LinearLayout clMessageHolderLay;

        TextView clPollTitle;
        TextView clPollStatus;
        TextView clPollOptionA;
        TextView clPollOptionB;
        TextView clPollOptionASelected;
        TextView clPollOptionBSelected;

        // Listeners this row attached, removed when it is bound again or recycled
        DatabaseReference mPollRef;
        /**
         * Paired with the references above so each listener is removed from the reference it was
         * added to.
         */
        ValueEventListener mPollListener;
        DatabaseReference mHistoryRef;
        ValueEventListener mHistoryListener;


        /**
         * Looks up every section's views once per inflated row; the bind code only toggles
         * visibility and content.
         */
        ViewHolder(View itemView) {
            super(itemView);

            clMainLay = itemView.findViewById(R.id.chat_list_main_lay);
            clSubMessageLay = itemView.findViewById(R.id.chat_list_submessage_lay);
            clMessageLay = itemView.findViewById(R.id.chat_list_message_lay);
            clPollLay = itemView.findViewById(R.id.chat_list_poll_lay);
            clPollDetLay = itemView.findViewById(R.id.chat_list_poll_det_lay);

            clSubMessageLeftTxt = itemView.findViewById(R.id.chat_list_submessage_left_txt);
            clSubMessageCenterTxt = itemView.findViewById(R.id.chat_list_submessage_center_txt);
            clSubMessageRightTxt = itemView.findViewById(R.id.chat_list_submessage_right_txt);

            clMessageAuthor = itemView.findViewById(R.id.chat_list_message_author_txt);
            clMessageMsg = itemView.findViewById(R.id.chat_list_message_msg_txt);
            clMessageTimestamp = itemView.findViewById(R.id.chat_list_message_time_txt);
            clMessageHolderLay = itemView.findViewById(R.id.chat_list_message_holder_lay);

            clPollTitle = itemView.findViewById(R.id.chat_list_poll_title);
            clPollStatus = itemView.findViewById(R.id.chat_list_poll_status);
            clPollOptionA = itemView.findViewById(R.id.chat_list_poll_option_a);
            clPollOptionB = itemView.findViewById(R.id.chat_list_poll_option_b);
            clPollOptionASelected = itemView.findViewById(R.id.chat_list_poll_option_a_selected);
            clPollOptionBSelected = itemView.findViewById(R.id.chat_list_poll_option_b_selected);

        }

        /**
         * Detaches and clears both listeners; nulling them makes a second call a no-op.
         */
        void removeListeners() {
            if (mPollListener != null) {
                mPollRef.removeEventListener(mPollListener);
                mPollListener = null;
            }
            if (mHistoryListener != null) {
                mHistoryRef.removeEventListener(mHistoryListener);
                mHistoryListener = null;
            }
        }

    }

    /**
     * Turns epoch millis into a short label: "h:mm aa" for messages under 24 hours old, otherwise
     * "<days>d • h:mm aa".
     */
    public String getFormattedDate(Context context, long smsTimeInMilis) {
        Date smsTime = new Date(smsTimeInMilis);

        SimpleDateFormat oldFormatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
        SimpleDateFormat newFormatter = new SimpleDateFormat("MM/dd/yyyy HH:MM:SS");
        newFormatter.format(smsTime);


        // The current time is the reference point for the day count.
        Date todayDate = Calendar.getInstance().getTime();

        // Both patterns keep precision to the second, so format-then-parse drops only the
        // milliseconds of each date.
        final String longDate = "MM/dd/yyyy HH:mm:ss";
        final String shortDate = "MM/dd/yyyy HH:mm:ss";
        SimpleDateFormat longFormatter = new SimpleDateFormat(longDate);
        SimpleDateFormat shortFormatter = new SimpleDateFormat(shortDate);

        // Both dates go through the same text round trip in the default time zone before being
        // compared.
        String stringMsgDate = shortFormatter.format(smsTime);
        String stringDate = longFormatter.format(todayDate);

        Date dbDate = null;
        Date dDate = null;

        try {
            // A ParseException is only printed, leaving the dates null.
            dbDate = longFormatter.parse(stringMsgDate);
            dDate = longFormatter.parse(stringDate);

        } catch (ParseException e) {
            e.printStackTrace();

        }

        // The difference is in milliseconds; a future timestamp gives a negative value and the
        // short form.
        long timeDiff = dDate.getTime() - dbDate.getTime();
        // Integer division by 86,400,000 ms: 30 hours (108,000,000 ms) gives 1 and 23 hours gives
        // 0.
        long daysDiff = (timeDiff / (1000 * 60 * 60 * 24));

        String finalDate = "";

        // For example, a message sent 30 hours ago at 3:15 PM returns "1d • 3:15 PM".
        if (daysDiff > 0) {
            finalDate = daysDiff + "d";

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(smsTimeInMilis);

            // DateFormat here is android.text.format.DateFormat, formatting the calendar in its
            // local time zone.
            String date = DateFormat.format("h:mm aa", cal).toString();

            finalDate = finalDate + " \u2022 " +  date;
            return finalDate;

        } else {
            // Less than a full day old: just the time, for example "9:05 AM".
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(smsTimeInMilis);

            String date = DateFormat.format("h:mm aa", cal).toString();
            finalDate = date;
            return finalDate;
        }


    }

    /**
     * Registers the receiver and clears the app's notifications each time the screen comes to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // onPause stops the adapter; a signed-out start leaves it stopped
        if (mAuth.getCurrentUser() != null) {
            adapter.startListening();
        }

        // One receiver is registered for both actions; each registerReceiver call adds its own
        // filter.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // Incoming push broadcasts reach the receiver only between onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());

    }

    /**
     * Stops the adapter and unregisters the receiver before the activity leaves the foreground.
     */
    @Override
    protected void onPause() {

        // Stopping here and restarting in onResume keeps the list from updating while the screen
        // is not in front.
        adapter.stopListening();
        // stopListening empties the adapter without telling the list
        adapter.notifyDataSetChanged();

        // One unregister call removes the receiver for both filters.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Builds a top Flashbar for an incoming message: tapping it opens that group's chat, and
     * showing it vibrates and plays the notification sound. The caller must call show().
     */
    private Flashbar barTap(String message_title, String message, final String group_id) {
        return new Flashbar.Builder(this)
                // GRAVITY
                .gravity(Flashbar.Gravity.TOP)
                // TITLE
                .title(message_title)
                // MESSAGE
                .message(message)
                // BACKGROUND
                .backgroundColorRes(R.color.black)
                // DURATION
                .duration(3000)
                // VIBRATION
                .vibrateOn(Flashbar.Vibration.SHOW, Flashbar.Vibration.DISMISS)
                // SHADOW
                .castShadow(true, 2)
                // ICON
                .showIcon(0.8f, ImageView.ScaleType.CENTER_CROP)
                .icon(R.drawable.icons8_chat_bubble)
                .iconColorFilterRes(R.color.white)
                // ICON ANIMATION
                .iconAnimation(FlashAnim.with(this).animateIcon().pulse().alpha().duration(750).accelerate())
                // LISTENERS
                .listenBarTaps(new Flashbar.OnTapListener() {
                    @Override
                    public void onTap(Flashbar flashbar) {

                        // Starts a new chat screen for the tapped group with the same "post_key"
                        // extra that onCreate requires.
                        Intent intent = new Intent(PlayGround.this, PlayGround.class);
                        intent.putExtra("post_key", group_id);
                        startActivity(intent);

                    }
                })
                .listenOutsideTaps(new Flashbar.OnTapListener() {
                    @Override
                    public void onTap(Flashbar flashbar) {

                        Toast.makeText(PlayGround.this, "Outside tapped", Toast.LENGTH_SHORT).show();
                    }
                })
                .barDismissListener(new Flashbar.OnBarDismissListener() {
                    @Override
                    public void onDismissProgress(Flashbar flashbar, float progress) {
                    }

                    @Override
                    public void onDismissed(Flashbar flashbar, Flashbar.DismissEvent event) {

                    }

                    @Override
                    public void onDismissing(Flashbar flashbar, boolean isSwiped) {

                    }

                })

                .barShowListener(new Flashbar.OnBarShowListener() {
                    @Override
                    public void onShowing(Flashbar bar) {

                        // Vibrate device
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 100 ms when the bar appears.
                        v.vibrate(100);


                        try {
                            // Plays the default notification sound; any failure is only printed.
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            r.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onShowProgress(Flashbar bar, float progress) {
                    }

                    @Override
                    public void onShown(Flashbar bar) {

                    }
                })
                .build();
    }


    /**
     * Plays the "beepbeep.mp3" asset once on a new MediaPlayer that releases itself when playback
     * ends.
     */
    public void playBeep() {

        MediaPlayer mp = new MediaPlayer();

        try {

            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }

            // openFd requires the asset to be stored uncompressed in the APK; the offset and
            // length select it inside the package file.
            AssetFileDescriptor descriptor = getAssets().openFd("beepbeep.mp3");
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());

            descriptor.close();
            // prepare() runs synchronously on the calling thread before start.
            mp.prepare();
            mp.setLooping(false);
            // Releases the player on completion, so each call's player frees its own resources.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();


        } catch (Exception e) {
            // On any failure the player is released and the error printed.
            mp.release();
            e.printStackTrace();
        }
    }

    /**
     * Posts a system notification that reopens this activity for the given group; the id doubles
     * as the PendingIntent request code.
     */
    private void addNotification(String title, String message, String group_id, int notification_id) {

        Intent resultIntent = new Intent(this, PlayGround.class);
        resultIntent.putExtra("post_key", group_id);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A distinct request code per id keeps each group's PendingIntent separate.
        // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notification_id, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.noti_icon_100_colored);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Posted on the "admin_channel" channel with high priority, the default notification sound
        // and auto-cancel on tap.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "admin_channel")
                .setSmallIcon(R.drawable.noti_icon_100)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.red))
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSound(alarmSound)
                .setContentIntent(resultPendingIntent);
        NotificationManager noti = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already showing replaces that notification, so a group with a fixed
        // id keeps one entry.
        noti.notify(notification_id, notificationBuilder.build());


    }

}
