/*
 * Lets the signed-in user search users by email prefix and add them to one group, whose key
 * arrives in the launching Intent. Each text edit or search tap builds a Firebase query and a new
 * FirebaseRecyclerAdapter. Every bound row attaches its own listener on the group's members node
 * to switch between an add button and an added marker. Tapping add writes the membership, a group
 * system message and a user notification, then posts a push message through Volley once the last
 * write succeeds. onStart fills fetchedGroupName and fetchedGroupNotificationId from a group
 * listener that onStop removes, and the add flow reads those fields when it builds its texts.
 */
package ybw.whatsupcricket;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ybw.whatsupcricket.adapter.User;
import ybw.whatsupcricket.support.MySingleton;

public class AddMember extends AppCompatActivity {
    // Firebase variable
    private FirebaseAuth mAuth;
    /**
     * Root of all user nodes; each add writes under Users/<uid>/groups and
     * Users/<uid>/notifications for the chosen user.
     */
    private DatabaseReference mDatabaseUsers;
    /**
     * Root of all groups; this screen reads Groups/<mGroupKey> and writes its members and messages
     * children.
     */
    private DatabaseReference mDatabaseGroups;
    public static final String EXTRA_GROUP_KEY = "post_key";
    public static final String EXTRA_GROUP_NAME = "post_key";
    /**
     * Key of the group being edited, read once in onCreate and used as the path segment in every
     * group read and write below.
     */
    private String mGroupKey;
    // Strings of group
    String fetchedGroupName;
    /**
     * Copied into each push payload as notification_id; it stays null until the onStart group
     * listener first delivers data.
     */
    String fetchedGroupNotificationId;
    // Layouts
    private LinearLayout mSearchButton;

    // Input
    private EditText mSearchInput;
    // Recyclerview
    private RecyclerView mUsersRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    // Firebase recycler adapter
    private FirebaseRecyclerAdapter adapter;
    // Group listener added in onStart, removed in onStop
    private ValueEventListener mGroupListener;

    //for firebase notification
    private final String FCM_API = "https://fcm.googleapis.com/fcm/send";
    /**
     * Sent as the Authorization header value in sendNotification.
     */
    private final String serverKey = "key=" + "YOUR_FCM_SERVER_KEY";
    private final String contentType = "application/json";
    final String TAG = "NOTIFICATION TAG";
    /**
     * Scratch fields that the add callback overwrites on each successful add just before building
     * the push JSON; no value here is needed between adds.
     */
    String NOTIFICATION_TITLE;
    String NOTIFICATION_MESSAGE;
    String TOPIC;
    String NOTIFICATION_ID;
    String RESULT_ACTIVITY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);


        mGroupKey = getIntent().getStringExtra(EXTRA_GROUP_KEY);
        // No group path can be built without the key, so the activity fails at once here instead
        // of at the first Firebase call.
        if (mGroupKey == null) {
            throw new IllegalArgumentException("Must pass EXTRA_GROUP_KEY");
        }

        // Firebase declaration
        mAuth = FirebaseAuth.getInstance();
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        // keepSynced(true) keeps this subtree cached and synchronized on the device, so the
        // queries and listeners below can answer from the local copy.
        mDatabaseUsers.keepSynced(true);
        mDatabaseGroups = FirebaseDatabase.getInstance().getReference().child("Groups");
        mDatabaseGroups.keepSynced(true);

        // Finding layouts
        mSearchButton = findViewById(R.id.add_member_search_btn);
        mSearchInput = findViewById(R.id.add_member_type_username_edit_text);
        mUsersRecyclerView = findViewById(R.id.add_member_recycler_view);

        linearLayoutManager = new LinearLayoutManager(this);
        mUsersRecyclerView.setLayoutManager(linearLayoutManager);

        mSearchInput.requestFocus();

        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Lowercasing means the prefix only matches emails stored in lowercase, because
                // Firebase compares strings case-sensitively; typing " Jo " searches for "jo".
                String searchText = mSearchInput.getText().toString().trim().toLowerCase().trim();
                Query query = mDatabaseUsers.orderByChild("email").startAt(searchText).endAt(searchText + "\uf8ff");
                FirebaseRecyclerOptions<User> options = new FirebaseRecyclerOptions.Builder<User>().setQuery(query, new SnapshotParser<User>() {
                    @NonNull
                    @Override
                    public User parseSnapshot(@NonNull DataSnapshot snapshot) {
                        // Each user node needs all five children: getValue() is null for a missing
                        // child, and toString() on it throws.
                        return new User(snapshot.child("user_id").getValue().toString(), snapshot.child("email").getValue().toString(),
                                snapshot.child("name").getValue().toString(),
                                snapshot.child("dp").getValue().toString(), snapshot.child("token").getValue().toString());
                    }
                }).build();

                // The old adapter is stopped before it is replaced so that its query listener
                // detaches; otherwise each keystroke would leave another live query behind.
                if (adapter != null) {
                    adapter.stopListening();
                }
                adapter = new FirebaseRecyclerAdapter<User, ViewHolder>(options) {

                    @Override
                    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        // One row layout per user; the ViewHolder constructor looks up its views
                        // once so binding does not search the tree again.
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.z_add_members_list_item, parent, false);
                        return new ViewHolder(view);
                    }

                    @Override
                    protected void onBindViewHolder(final ViewHolder holder, int position, final User model) {

                        // The email is shown in the username slot, which matches what the search
                        // runs against.
                        holder.setTxtUsername(model.getmEmail());
                        holder.setTxtName(model.getmName());

                        // Both the literal text "null" and an empty string count as no picture;
                        // then Glide is not called and the image view keeps the drawable it
                        // already shows.
                        if (!model.getmDp().equals("null") && !model.getmDp().isEmpty()) {
                            Glide.with(getApplicationContext())
                                    .load(model.getmDp())
                                    .placeholder(R.drawable.avatar_contact)
                                    .error(R.drawable.avatar_contact)
                                    .thumbnail(0.5f)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(holder.imgDp);
                        }

                        // Holders are reused for other users, so the listener left from the
                        // previous model is detached first; without this an old callback could set
                        // this row's buttons from another user's uid.
                        holder.removeListener();
                        holder.mMembersRef = mDatabaseGroups.child(mGroupKey).child("members");
                        // The listener watches the whole members node, so every visible row gets a
                        // callback whenever any member is added or removed.
                        holder.mMembersListener = holder.mMembersRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // Membership is the presence of the uid as a child key, which the
                                // add click below writes, so after a successful add this callback
                                // switches the row to the added marker.
                                if (dataSnapshot.hasChild(model.getmUid())) {
                                    holder.mAddedMemberLay.setVisibility(View.VISIBLE);
                                    holder.mAddMemberLay.setVisibility(View.GONE);
                                } else {
                                    holder.mAddMemberLay.setVisibility(View.VISIBLE);
                                    holder.mAddedMemberLay.setVisibility(View.GONE);

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });

                        holder.mAddMemberLay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //show progress dialog
                                final ProgressDialog mProgressDialog = ProgressDialog.show(AddMember.this, "Adding", "Please wait a moment...", true);
                                mProgressDialog.show();

                                // ts is shared by the group entry, the member entry and the
                                // notification, so those three carry the same millisecond value.
                                String ts = Long.toString(System.currentTimeMillis());
                                // push().getKey() only generates a unique, time-ordered key on the
                                // device; nothing is stored until the setValue calls use it.
                                String keyForNotification = mDatabaseUsers.push().getKey();
                                String keyForMessages = mDatabaseGroups.push().getKey();
                                // Read separately from ts, so the system message's timestamp
                                // equals ts or is a few milliseconds later.
                                String subMessageTimestamp = Long.toString(System.currentTimeMillis());

                                final String uid = model.getmUid();

                                // Each setValue is an independent write with no transaction around
                                // them, so one failing does not undo the others.
                                mDatabaseUsers.child(uid).child("groups").child(mGroupKey).child("group_id").setValue(mGroupKey);
                                mDatabaseUsers.child(uid).child("groups").child(mGroupKey).child("added_on").setValue(ts);
                                // Writing members/<uid> is what the row listeners observe, which
                                // flips every row for this uid to the added state.
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("user_id").setValue(uid);
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("timestamp").setValue(ts);
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("badge").setValue("member");
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("points").setValue("0");
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("rank").setValue("0");
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("notifications").setValue("off");
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("mute_group").setValue("no");
                                // System message in the group feed: message_type sub_message,
                                // author is the adding user and status holds the added user's uid.
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("id").setValue(keyForMessages);
                                // getCurrentUser() is read at click time; onStart has already sent
                                // a signed-out user to SignIn before this screen resumes.
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("author").setValue(mAuth.getCurrentUser().getUid());
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("message").setValue("added");
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("message_type").setValue("sub_message");
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("status").setValue(uid);
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("timestamp").setValue(subMessageTimestamp);
                                // Notification entry in the added user's own list, created with
                                // status unread and pointing at this group.
                                mDatabaseUsers.child(model.getmUid()).child("notifications").child(keyForNotification).child("id").setValue(keyForNotification);
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("type").setValue("added_in_group");
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("text").setValue("You have been added in *" + fetchedGroupName + "* team \uD83C\uDFCF");
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("action").setValue("group_activity");
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("group_id").setValue(mGroupKey);
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("status").setValue("unread");
                                // Only this last write's completion is observed, so the dialog and
                                // result toast reflect this single write, not the ones issued
                                // before it.
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("timestamp").setValue(ts).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // On failure no push is sent, although earlier writes may
                                        // already have been applied.
                                        if (!task.isSuccessful()) {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(AddMember.this, "Member not added", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // The push goes to the FCM token stored on the added
                                        // user's node, used as the message's "to" target.
                                        TOPIC = model.getmToken();
                                        NOTIFICATION_TITLE = "You have been added!";
                                        NOTIFICATION_MESSAGE = "You're now " + fetchedGroupName + " team member \uD83C\uDFCF";
                                        // Concatenating with "" turns a null
                                        // fetchedGroupNotificationId into the text "null" rather
                                        // than a null reference.
                                        NOTIFICATION_ID = "" + fetchedGroupNotificationId;
                                        RESULT_ACTIVITY = "group_message";

                                        // Resulting payload: {"to": token, "data": {title,
                                        // message, group_id, notification_id, activity}}; it is a
                                        // data-only message, so the receiving app decides how to
                                        // display it.
                                        JSONObject notification = new JSONObject();
                                        JSONObject notificationBody = new JSONObject();
                                        try {
                                            notificationBody.put("title", NOTIFICATION_TITLE);
                                            notificationBody.put("message", NOTIFICATION_MESSAGE);
                                            notificationBody.put("group_id", mGroupKey);
                                            notificationBody.put("notification_id", NOTIFICATION_ID);
                                            notificationBody.put("activity", RESULT_ACTIVITY);
                                            notification.put("to", TOPIC);
                                            notification.put("data", notificationBody);
                                        } catch (JSONException e) {
                                            // A JSONException is only logged; the request still
                                            // goes out with whichever fields were put before it
                                            // occurred.
                                            Log.e(TAG, "onCreate: " + e.getMessage());
                                        }
                                        // sendNotification only enqueues the request, so the
                                        // success toast below appears before the push finishes and
                                        // regardless of its outcome.
                                        sendNotification(notification);
                                        mProgressDialog.dismiss();
                                        Toast.makeText(AddMember.this, "Member Added!", Toast.LENGTH_SHORT).show();

                                    }
                                });

                            }
                        });

                    }

                    @Override
                    public void onViewRecycled(@NonNull ViewHolder holder) {
                        super.onViewRecycled(holder);
                        // Recycled rows drop their members listener so that off-screen rows stop
                        // receiving membership updates.
                        holder.removeListener();
                    }
                };
                mUsersRecyclerView.setAdapter(adapter);
                // The new adapter shows nothing until startListening attaches its query; onStop
                // and onStart later stop and restart this same adapter.
                adapter.startListening();

            }
        });

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the same email-prefix query as the text watcher, so a tap refreshes the
                // list for the current text without waiting for another edit.
                String searchText = mSearchInput.getText().toString().trim().toLowerCase().trim();
                Query query = mDatabaseUsers.orderByChild("email").startAt(searchText).endAt(searchText + "\uf8ff");
                FirebaseRecyclerOptions<User> options = new FirebaseRecyclerOptions.Builder<User>().setQuery(query, new SnapshotParser<User>() {
                    @NonNull
                    @Override
                    public User parseSnapshot(@NonNull DataSnapshot snapshot) {
                        return new User(snapshot.child("user_id").getValue().toString(), snapshot.child("email").getValue().toString(),
                                snapshot.child("name").getValue().toString(),
                                snapshot.child("dp").getValue().toString(), snapshot.child("token").getValue().toString());
                    }
                }).build();

                // The previous adapter's query is detached before the swap, as in the watcher.
                if (adapter != null) {
                    adapter.stopListening();
                }
                adapter = new FirebaseRecyclerAdapter<User, ViewHolder>(options) {

                    @Override
                    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.z_add_members_list_item, parent, false);
                        return new ViewHolder(view);
                    }

                    @Override
                    protected void onBindViewHolder(final ViewHolder holder, int position, final User model) {

                        holder.setTxtUsername(model.getmEmail());
                        holder.setTxtName(model.getmName());

                        // A missing picture skips loading, leaving the row's current image in
                        // place.
                        if (!model.getmDp().equals("null") && !model.getmDp().isEmpty()) {
                            Glide.with(getApplicationContext())
                                    .load(model.getmDp())
                                    .placeholder(R.drawable.avatar_contact)
                                    .error(R.drawable.avatar_contact)
                                    .thumbnail(0.5f)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(holder.imgDp);
                        }

                        // Drop any listener this reused holder still owns before binding the new
                        // user.
                        holder.removeListener();
                        holder.mMembersRef = mDatabaseGroups.child(mGroupKey).child("members");
                        holder.mMembersListener = holder.mMembersRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // The uid's presence as a key under members selects which of the
                                // two layouts is visible.
                                if (dataSnapshot.hasChild(model.getmUid())) {
                                    holder.mAddedMemberLay.setVisibility(View.VISIBLE);
                                    holder.mAddMemberLay.setVisibility(View.GONE);
                                } else {
                                    holder.mAddMemberLay.setVisibility(View.VISIBLE);
                                    holder.mAddedMemberLay.setVisibility(View.GONE);

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });

                        holder.mAddMemberLay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //show progress dialog
                                final ProgressDialog mProgressDialog = ProgressDialog.show(AddMember.this, "Adding", "Please wait a moment...", true);
                                mProgressDialog.show();

                                // One timestamp for the groups, members and notification writes;
                                // the message below reads the clock again.
                                String ts = Long.toString(System.currentTimeMillis());
                                String keyForNotification = mDatabaseUsers.push().getKey();
                                String keyForMessages = mDatabaseGroups.push().getKey();
                                String subMessageTimestamp = Long.toString(System.currentTimeMillis());

                                final String uid = model.getmUid();

                                // Same independent writes as the watcher's add flow; any of them
                                // can succeed while another fails.
                                mDatabaseUsers.child(uid).child("groups").child(mGroupKey).child("group_id").setValue(mGroupKey);
                                mDatabaseUsers.child(uid).child("groups").child(mGroupKey).child("added_on").setValue(ts);
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("user_id").setValue(uid);
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("timestamp").setValue(ts);
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("badge").setValue("member");
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("points").setValue("0");
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("rank").setValue("0");
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("notifications").setValue("off");
                                mDatabaseGroups.child(mGroupKey).child("members").child(uid).child("mute_group").setValue("no");
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("id").setValue(keyForMessages);
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("author").setValue(mAuth.getCurrentUser().getUid());
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("message").setValue("added");
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("message_type").setValue("sub_message");
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("status").setValue(uid);
                                mDatabaseGroups.child(mGroupKey).child("messages").child(keyForMessages).child("timestamp").setValue(subMessageTimestamp);
                                mDatabaseUsers.child(model.getmUid()).child("notifications").child(keyForNotification).child("id").setValue(keyForNotification);
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("type").setValue("added_in_group");
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("text").setValue("You have been added in *" + fetchedGroupName + "* team \uD83C\uDFCF");
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("action").setValue("group_activity");
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("group_id").setValue(mGroupKey);
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("status").setValue("unread");
                                // The completion of this final write alone decides between the
                                // failure toast and sending the push.
                                mDatabaseUsers.child(uid).child("notifications").child(keyForNotification).child("timestamp").setValue(ts).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (!task.isSuccessful()) {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(AddMember.this, "Member not added", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Shared activity fields are overwritten here, so they
                                        // always describe the most recent add.
                                        TOPIC = model.getmToken();
                                        NOTIFICATION_TITLE = "You have been added!";
                                        NOTIFICATION_MESSAGE = "You're now " + fetchedGroupName + " team member \uD83C\uDFCF";
                                        NOTIFICATION_ID = "" + fetchedGroupNotificationId;
                                        RESULT_ACTIVITY = "group_message";

                                        JSONObject notification = new JSONObject();
                                        JSONObject notificationBody = new JSONObject();
                                        try {
                                            notificationBody.put("title", NOTIFICATION_TITLE);
                                            notificationBody.put("message", NOTIFICATION_MESSAGE);
                                            notificationBody.put("group_id", mGroupKey);
                                            notificationBody.put("notification_id", NOTIFICATION_ID);
                                            notificationBody.put("activity", RESULT_ACTIVITY);
                                            notification.put("to", TOPIC);
                                            notification.put("data", notificationBody);
                                        } catch (JSONException e) {
                                            Log.e(TAG, "onCreate: " + e.getMessage());
                                        }
                                        // The request is queued asynchronously; the toast does not
                                        // wait for the push result.
                                        sendNotification(notification);
                                        mProgressDialog.dismiss();
                                        Toast.makeText(AddMember.this, "Member Added!", Toast.LENGTH_SHORT).show();

                                    }
                                });


                            }
                        });

                    }

                    @Override
                    public void onViewRecycled(@NonNull ViewHolder holder) {
                        super.onViewRecycled(holder);
                        // Detaching here pairs with the attach in onBindViewHolder, so each holder
                        // holds at most one members listener.
                        holder.removeListener();
                    }
                };
                mUsersRecyclerView.setAdapter(adapter);
                // Start loading the new query's results into the list.
                adapter.startListening();

            }
        });

    }

    /**
     * Posts the JSON to the FCM send endpoint through the shared Volley queue from MySingleton;
     * the response is only logged and an error only shows a toast, so the caller gets no result.
     */
    private void sendNotification(JSONObject notification) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(FCM_API, notification, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "onResponse: " + response.toString());

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(AddMember.this, "Request error", Toast.LENGTH_LONG).show();
                Log.i(TAG, "onErrorResponse: Didn't work");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley calls getHeaders when it sends the request, adding the server key and the
                // JSON content type to it.
                params.put("Authorization", serverKey);
                params.put("Content-Type", contentType);
                return params;
            }
        };
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // A signed-out user is sent to SignIn and neither the adapter nor the group listener is
        // attached; this activity is not finished and stays on the back stack.
        if (currentUser == null) {
            Intent signInPage = new Intent(AddMember.this, SignIn.class);
            startActivity(signInPage);
            return;
        }

        // Restarts the adapter that onStop stopped; it stays null until the first search or text
        // edit builds one.
        if (adapter != null) {
            adapter.startListening();
        }

        // The reference is kept so that onStop can remove exactly this listener; it refreshes the
        // group name and notification id each time the group node changes.
        mGroupListener = mDatabaseGroups.child(mGroupKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // A map-shaped node's getValue() yields a HashMap keyed by child name.
                HashMap dataMap = (HashMap) dataSnapshot.getValue();
                //grab the value of each individual keys;
                fetchedGroupName = String.valueOf(dataMap.get("name"));
                fetchedGroupNotificationId = String.valueOf(dataMap.get("notification_id"));


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null) {
            // Stopping empties the adapter; the list is told, so onStart can fill it again
            adapter.stopListening();
            adapter.notifyDataSetChanged();
        }
        if (mGroupListener != null) {
            // Removing on stop pairs with adding on start, so at most one group listener is live
            // at any time.
            mDatabaseGroups.child(mGroupKey).removeEventListener(mGroupListener);
            mGroupListener = null;
        }
    }

    // View Holder class
    public class ViewHolder extends RecyclerView.ViewHolder {

        // List items
        TextView txtName, txtUsername;
        ImageView imgDp;
        /**
         * mAddMemberLay serves as the add button and mAddedMemberLay as the already-added marker;
         * the members listener keeps exactly one of them visible.
         */
        LinearLayout mItemLay, mAddMemberLay, mAddedMemberLay;

        /**
         * The members reference and listener this row owns, kept together so removeListener can
         * detach the listener from the same reference.
         */
        DatabaseReference mMembersRef;
        ValueEventListener mMembersListener;

        /**
         * Does nothing when no listener is held, and clearing the field makes a repeated call do
         * nothing as well.
         */
        void removeListener() {
            if (mMembersListener != null) {
                mMembersRef.removeEventListener(mMembersListener);
                mMembersListener = null;
            }
        }

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.list_add_member_player_name_txt);
            txtUsername = itemView.findViewById(R.id.list_add_member_player_username_txt);
            imgDp = itemView.findViewById(R.id.list_add_member_player_dp);
            mItemLay = itemView.findViewById(R.id.list_add_member_list_item_lay);
            mAddMemberLay = itemView.findViewById(R.id.list_add_member_add_btn);
            mAddedMemberLay = itemView.findViewById(R.id.list_add_member_added_btn);

        }

        void setTxtName(String name) {
            txtName.setText(name);
        }

        /**
         * Receives the user's email, which the row shows in its username text.
         */
        void setTxtUsername(String usernName) {
            txtUsername.setText(usernName);
        }

    }

    /**
     * Has the public single-View signature that an XML onClick attribute requires; it just
     * performs normal back navigation.
     */
    public void GoBackAddMember(View view) {
        onBackPressed();
    }
}
