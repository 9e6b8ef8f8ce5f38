/*
 * Shows a group reached through an invite link and lets the signed-in user join it. onCreate reads
 * the invite code from the link's "c" query parameter and binds the views. onStart sends
 * signed-out users to SignIn; otherwise it calls fetch, which maps the code to a group id through
 * the GroupInviteCodes node. fetch then listens to that group for its name, member count and the
 * user's membership state, and fills a member list whose rows each load a profile from Users. The
 * join button writes the user straight into the group via JoinGroupFunc, and onStop detaches the
 * invite-code and group listeners and stops the adapter.
 */
package ybw.whatsupcricket;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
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
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ybw.whatsupcricket.adapter.User;
import ybw.whatsupcricket.support.MySingleton;

/**
 * The activity's fields are shared between asynchronous database callbacks, so most of them stay
 * null until the matching snapshot has arrived.
 */
public class JoinGroup extends AppCompatActivity {

    /**
     * Holds the "c" query parameter of the opening link. It stays null without link data, and
     * String.valueOf turns a missing parameter into the text "null"; in both cases the lookup in
     * fetch finds no group and nothing is shown.
     */
    private String inviteCode;

    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mDatabaseGroups;
    /**
     * The invite-code node is not kept synced, unlike Users and Groups, so its first snapshot may
     * wait for the server.
     */
    private DatabaseReference mDatabaseGroupInviteCodes;

    private FirebaseAuth mAuth;
    private LinearLayout mJoinGroupBtn;

    private LinearLayoutManager linearLayoutManager;
    private LottieAnimationView mLoadingAnim;

    private RecyclerView mGroupRecyclerView;

    private TextView mMemberStatus;
    private TextView mGroupMembersCountTxt;
    private TextView mGroupNameTxt;

    /**
     * Both are filled by the group listener in fetch and read later by JoinGroupFunc's toast and
     * by SendJoinRequest, so they are null if used before the first group snapshot.
     */
    private String mGroup_Name;
    private String group_admin;

    // Notifications
    private String mAdminTokenRoot;
    /**
     * Scratch values assigned just before the payload is built in SendJoinRequest's completion
     * callback.
     */
    String TOPIC;
    String NOTIFICATION_TITLE;
    String NOTIFICATION_MESSAGE;

    // Firebase Adapter
    private FirebaseRecyclerAdapter adapter;

    // Listeners added in onStart (through fetch), removed in onStop
    private ValueEventListener mInviteCodesListener;
    /**
     * mGroupRef and mGroupListener are replaced together, because removal must use the same
     * reference the listener was added to.
     */
    private DatabaseReference mGroupRef;
    private ValueEventListener mGroupListener;

    /**
     * Endpoint and header values used only by sendNotification.
     */
    private final String FCM_API = "https://fcm.googleapis.com/fcm/send";
    private final String serverKey = "key=" + "YOUR_SERVER_KEY";
    private final String contentType = "application/json";
    final String TAG = "NOTIFICATION TAG";




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_group);

        Uri uriData = getIntent().getData();

        // getData is null when the activity is started without a URI, so inviteCode then keeps its
        // default of null.
        if (uriData != null) {
            inviteCode = String.valueOf(uriData.getQueryParameter("c"));
        }

        mAuth = FirebaseAuth.getInstance();
        // keepSynced keeps the Users and Groups nodes cached locally, so the listeners below can
        // answer from the cache.
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        mDatabaseUsers.keepSynced(true);

        mDatabaseGroups = FirebaseDatabase.getInstance().getReference().child("Groups");
        mDatabaseGroups.keepSynced(true);

        mDatabaseGroupInviteCodes = FirebaseDatabase.getInstance().getReference().child("GroupInviteCodes");

        mJoinGroupBtn = findViewById(R.id.join_group_join_btn);
        mGroupNameTxt = findViewById(R.id.join_group_group_name);
        mGroupMembersCountTxt = findViewById(R.id.join_group_members_count_txt);
        mGroupRecyclerView = findViewById(R.id.join_group_recycler);
        mMemberStatus = findViewById(R.id.join_group_member_status);

        mLoadingAnim = findViewById(R.id.join_group_lottieAnimationView);

        linearLayoutManager = new LinearLayoutManager(this);
        mGroupRecyclerView.setLayoutManager(linearLayoutManager);

    }

    private void fetch() {

        // Listens to the whole GroupInviteCodes node, so it fires on start and again whenever any
        // code changes. Each firing rebuilds the group listener, the adapter and the click handler
        // for the group the code currently maps to.
        mInviteCodesListener = mDatabaseGroupInviteCodes.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Assumes the node's value is a map from invite code to group id.
                HashMap<String, String> map = (HashMap<String, String>) snapshot.getValue();
                // No link data or an unknown invite code: no group to show
                if (map == null || map.get(inviteCode) == null) {
                    return;
                }
                final String mGroupId = String.valueOf(map.get(inviteCode));
                DatabaseReference mDatabaseGroupMembers = mDatabaseGroups.child(mGroupId).child("members");
                // Detaches the listener from the previous firing first; without this every change
                // to the code list would stack another listener on the group.
                if (mGroupListener != null) {
                    mGroupRef.removeEventListener(mGroupListener);
                }
                mGroupRef = mDatabaseGroups.child(mGroupId);
                mGroupListener = mGroupRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // This inner map is the group object itself, with "name", "author",
                        // "members" and "requests" children.
                        HashMap<String, String> map = (HashMap<String, String>) snapshot.getValue();
                        String name = String.valueOf(map.get("name"));

                        group_admin = String.valueOf(map.get("author"));
                        mGroup_Name = name;
                        mGroupNameTxt.setText(name);

                        // The count is the number of children under members, e.g. three member
                        // entries give "3 Members".
                        mGroupMembersCountTxt.setText(snapshot.child("members").getChildrenCount() + " Members");

                        // Membership is checked before requests, so a user who is a member and
                        // still has an old request entry sees "Already Member". Both paths disable
                        // the button so a second join or request can't be made.
                        if (snapshot.child("members").hasChild(mAuth.getCurrentUser().getUid())) {
                            mJoinGroupBtn.setEnabled(false);
                            mMemberStatus.setText("Already Member");
                        } else if (snapshot.child("requests").hasChild(mAuth.getCurrentUser().getUid())) {
                            mJoinGroupBtn.setEnabled(false);
                            mMemberStatus.setText("Request sent!");
                        } else {
                            mJoinGroupBtn.setEnabled(true);
                            mMemberStatus.setText("Join this group");
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                // The members node is the query, and each child is parsed into a User from its
                // user_id and badge values; a child missing either value makes getValue() return
                // null before toString().
                FirebaseRecyclerOptions options =
                        new FirebaseRecyclerOptions.Builder<User>().setQuery(mDatabaseGroupMembers, new SnapshotParser<User>() {
                            @NonNull
                            @Override
                            public User parseSnapshot(@NonNull DataSnapshot snapshot) {
                                return new User(

                                        snapshot.child("user_id").getValue().toString(),
                                        snapshot.child("badge").getValue().toString()

                                );
                            }
                        }).build();

                // The old adapter must stop listening before it is replaced, or it would keep its
                // database listener after it leaves the RecyclerView.
                if (adapter != null) {
                    adapter.stopListening();
                }
                adapter = new FirebaseRecyclerAdapter<User, ViewHolder>(options) {

                    @NonNull
                    @Override
                    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        // INFLATE VIEW
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.z_group_members_list_item, parent, false);

                        return new ViewHolder(view);
                    }

                    @Override
                    protected void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull User model) {

                        // Holders are reused for other rows, so the previous row's user listener
                        // is removed first. Otherwise a late update for the old user would
                        // overwrite this row.
                        holder.removeListener();
                        holder.mUserRef = mDatabaseUsers.child(model.getmUid());
                        holder.mUserListener = holder.mUserRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {

                                HashMap<String, String> map = (HashMap<String, String>) snapshot.getValue();
                                final String name = String.valueOf(map.get("name"));
                                String username = String.valueOf(map.get("username"));
                                String dp = String.valueOf(map.get("dp"));
                                String points = String.valueOf(map.get("points"));

                                holder.setTxtName(name);
                                holder.setTxtUsername(username);
                                holder.txtPoints.setText(points);

                                // String.valueOf(null) yields "null", so a user without a "dp"
                                // value skips Glide and the row keeps whatever image it already
                                // shows.
                                if (!dp.equals("null")) {

                                    // LOAD IMAGE IF URI SAVED IN DATABASE
                                    Glide.with(getApplicationContext())
                                            .load(dp)
                                            .placeholder(R.drawable.avatar_contact)
                                            .error(R.drawable.avatar_contact)
                                            .thumbnail(0.5f)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL) // TO CACHE IMAGE
                                            .into(holder.mUserDp);

                                }

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });

                        // Rank is the list position plus one, e.g. position 0 shows "#1"; the
                        // position follows the order of the members query, not the points.
                        holder.setTxtRank("#" + String.valueOf(position + 1));

                    }

                    @Override
                    public void onViewRecycled(@NonNull ViewHolder holder) {
                        super.onViewRecycled(holder);
                        // A recycled holder detaches its user listener here, so off-screen rows
                        // stop receiving profile updates.
                        holder.removeListener();
                    }

                    @Override
                    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
                        // Runs when setAdapter attaches the adapter, so the loader is hidden right
                        // away, before any member data has arrived.
                        super.onAttachedToRecyclerView(recyclerView);
                        // hide loader
                        mLoadingAnim.setVisibility(View.GONE);
                    }


                };

                // SET ADAPTER
                mGroupRecyclerView.setAdapter(adapter);
                adapter.startListening();

                // The handler is set again on every invite-code event, so it always captures the
                // group id from the latest mapping.
                mJoinGroupBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        JoinGroupFunc(mGroupId);

                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();

        // IF USER NOT LOGGED IN
        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(JoinGroup.this, SignIn.class));
            return;
        }

        // call fetch
        fetch();

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mInviteCodesListener != null) {
            mDatabaseGroupInviteCodes.removeEventListener(mInviteCodesListener);
        }
        // mGroupListener is nulled so the next fetch does not try to remove it again from the old
        // reference.
        if (mGroupListener != null) {
            mGroupRef.removeEventListener(mGroupListener);
            mGroupListener = null;
        }
        if (adapter != null) {
            adapter.stopListening();
        }

    }


    /**
     * Records a pending join request for the current user, adds an entry to the admin's
     * notifications, then posts an FCM message to the admin's token. It depends on group_admin and
     * mGroup_Name, which the group listener in fetch sets.
     */
    private void SendJoinRequest(String mGroupId) {


        // FETCH ADMIN TOKEN
        mDatabaseUsers.child(group_admin).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                HashMap<String, String> map = (HashMap<String, String>) snapshot.getValue();
                mAdminTokenRoot = String.valueOf(map.get("token"));

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


        String timestamp = Long.toString(System.currentTimeMillis());
        // push().getKey() only creates a unique, time-ordered key on the client; nothing is
        // written until the child writes below.
        String userNotificationKey = mDatabaseUsers.push().getKey();

        // ADD JOIN REQUEST TO GROUP
        mDatabaseGroups.child(mGroupId).child("requests").child(mAuth.getCurrentUser().getUid()).child("user_id").setValue(mAuth.getCurrentUser().getUid());
        mDatabaseGroups.child(mGroupId).child("requests").child(mAuth.getCurrentUser().getUid()).child("timestamp").setValue(timestamp);

        // SEND NOTIFICATION TO GROUP OWNER
        mDatabaseUsers.child(group_admin).child("notifications").child(userNotificationKey).child("id").setValue(userNotificationKey);
        mDatabaseUsers.child(group_admin).child("notifications").child(userNotificationKey).child("type").setValue("group_request");
        mDatabaseUsers.child(group_admin).child("notifications").child(userNotificationKey).child("text").setValue(mAuth.getCurrentUser().getDisplayName() + " wants to join your team!");
        mDatabaseUsers.child(group_admin).child("notifications").child(userNotificationKey).child("action").setValue("group_request_activity"); // Pending Group Request Activity
        mDatabaseUsers.child(group_admin).child("notifications").child(userNotificationKey).child("group_id").setValue(mGroupId);
        mDatabaseUsers.child(group_admin).child("notifications").child(userNotificationKey).child("status").setValue("unread");
        mDatabaseUsers.child(group_admin).child("notifications").child(userNotificationKey).child("timestamp").setValue(timestamp).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                // SEND NOTIFICATION
                TOPIC = mAdminTokenRoot;
                NOTIFICATION_TITLE = mGroup_Name;
                NOTIFICATION_MESSAGE = mAuth.getCurrentUser().getDisplayName() + " wants to join your team!";

                // Builds a data-only payload of the form {"to": adminToken, "data": {"title":
                // groupName, "message": text}}.
                JSONObject notification = new JSONObject();
                JSONObject notificationBody = new JSONObject();

                try {

                    notificationBody.put("title", NOTIFICATION_TITLE);
                    notificationBody.put("message", NOTIFICATION_MESSAGE);

                    notification.put("to", TOPIC);
                    notification.put("data", notificationBody);

                } catch (JSONException e) {
                    Log.e(TAG, "onCreate: " + e.getMessage());
                }

                sendNotification(notification);

            }
        });

        // The UI shows the request as sent immediately, without waiting for any of the writes
        // above to complete.
        mJoinGroupBtn.setEnabled(false);
        mMemberStatus.setText("Request sent!");
        Toast.makeText(JoinGroup.this, "Request sent to group: " + mGroupId, Toast.LENGTH_SHORT).show();

    }

    /**
     * Adds the current user to the group directly: the group goes into the user's groups, the user
     * goes into the group's members with default values, and a join message is posted in the
     * group's chat. The progress dialog stays up until the last message write completes.
     */
    private void JoinGroupFunc(final String mGroupId) {
        final ProgressDialog progressDialog = ProgressDialog.show(JoinGroup.this, "Adding", "Please wait a moment...", true);
        progressDialog.show();

        // The message id comes from push() on Groups, which only generates the key; it is then
        // used under this group's messages node.
        String messageKey = mDatabaseGroups.push().getKey();
        String timestamp = Long.toString(System.currentTimeMillis());

        /**
         * ADD GROUP IN JOINEE'S USER OBJECT
         * ADD JOINEE IN GROUP'S MEMBER LIST ALONG WITH userBadge
         * ADD A MESSAGE FOR NEW JOINEE
         */

        String mUid = mAuth.getCurrentUser().getUid();

        // ADD GROUP TO USER
        mDatabaseUsers.child(mUid).child("groups").child(mGroupId).child("group_id").setValue(mGroupId);
        mDatabaseUsers.child(mUid).child("groups").child(mGroupId).child("added_on").setValue(timestamp);

        // MEMBERS
        mDatabaseGroups.child(mGroupId).child("members").child(mUid).child("user_id").setValue(mUid);
        mDatabaseGroups.child(mGroupId).child("members").child(mUid).child("timestamp").setValue(timestamp);
        // New members start with badge "member" and points and rank stored as the string "0". The
        // badge is what the member list parser reads.
        mDatabaseGroups.child(mGroupId).child("members").child(mUid).child("badge").setValue("member");
        mDatabaseGroups.child(mGroupId).child("members").child(mUid).child("points").setValue("0");
        mDatabaseGroups.child(mGroupId).child("members").child(mUid).child("rank").setValue("0");
        mDatabaseGroups.child(mGroupId).child("members").child(mUid).child("notifications").setValue("off");
        mDatabaseGroups.child(mGroupId).child("members").child(mUid).child("mute_group").setValue("no");

        // JOIN MESSAGE
        mDatabaseGroups.child(mGroupId).child("messages").child(messageKey).child("id").setValue(messageKey);
        // A "sub_message" authored by the joiner records the join in the group's messages.
        mDatabaseGroups.child(mGroupId).child("messages").child(messageKey).child("author").setValue(mAuth.getCurrentUser().getUid());
        mDatabaseGroups.child(mGroupId).child("messages").child(messageKey).child("message").setValue("joined using group's invite link");
        mDatabaseGroups.child(mGroupId).child("messages").child(messageKey).child("message_type").setValue("sub_message");
        mDatabaseGroups.child(mGroupId).child("messages").child(messageKey).child("status").setValue("");
        // Only this last write has a completion listener, so the dialog closes and the toast shows
        // once it finishes, whether or not the task succeeded. The group listener then sees the
        // uid under members and disables the button.
        mDatabaseGroups.child(mGroupId).child("messages").child(messageKey).child("timestamp").setValue(timestamp)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        progressDialog.dismiss();
                        Toast.makeText(JoinGroup.this, "You joined " + mGroup_Name + "!", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Notification Methods
     * SEND NOTIFICATION
     */
    private void SendNoti(String text, String TAG) {
        // Builds a payload with both a "notification" block, shown by the system, and a "data"
        // block for the app's own handler. The TAG argument serves as both the notification tag
        // and the "to" target, and the payload is then posted with Volley.
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject notification = new JSONObject();
            notification.put("body", text);
            notification.put("title", "Group Request"); //our title in notification
            notification.put("sound", "default");
            notification.put("icon", "icon_name");
            notification.put("tag", TAG);
            notification.put("priority", "high");

            JSONObject data = new JSONObject();
            data.put("text", text);
            data.put("title", "Group Request"); //our title when in foreground
            data.put("group_key", "ybw.youbetterplay.NEW_GROUP_REQUEST"); //our tag for fcm listener

            json.put("to", TAG);
            json.put("notification", notification);
            json.put("data", data);
            Log.e("!_@rj@_@@_PASS:>", json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String fcm_url = "https://fcm.googleapis.com/fcm/send";
        // Response and error are only logged; nothing is reported to the user.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, fcm_url, json,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("!_@@_SUCESS", response + "");
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("!_@@_Errors--", error + "");
                    }
                }) {

            // Volley calls getHeaders while building the HTTP request, so the authorization and
            // JSON content-type headers go with every attempt, including the retry.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String mToken = "YOUR_SERVER_KEY";
                headers.put("Authorization", "key=" + mToken);
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };

        // A new request queue is created on each call instead of the shared MySingleton queue used
        // by sendNotification.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        int socketTimeOut = 60000;// 60 seconds
        // DefaultRetryPolicy takes an initial timeout, a maximum retry count and a backoff
        // multiplier. With 60000 ms, one retry and 1.0, the retry's timeout grows to 60000 + 60000
        // × 1.0 = 120000 ms.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 1, 1.0f);
        jsonObjectRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * The two-argument JsonObjectRequest constructor sends a POST because the body is non-null.
     * The request goes onto the app-wide queue from MySingleton, and a failure shows a "Request
     * error" toast.
     */
    private void sendNotification(JSONObject notofication) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(FCM_API, notofication,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "onResponse: " + response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(JoinGroup.this, "Request error", Toast.LENGTH_LONG).show();
                        Log.i(TAG, "onErrorResponse: Didn't work");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The Authorization value is the "key=" prefix joined to the configured key in
                // serverKey.
                params.put("Authorization", serverKey);
                params.put("Content-Type", contentType);
                return params;
            }
        };

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }




    // View Holder CLASS

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        TextView txtUsername;
        TextView txtRank;
        TextView txtPoints;

        ImageView mUserDp;

        /**
         * mUserRef and mUserListener are always set together in onBindViewHolder, since removal
         * needs the same reference.
         */
        DatabaseReference mUserRef;
        ValueEventListener mUserListener;

        /**
         * Nulling the listener after removal means repeated calls, from both onBindViewHolder and
         * onViewRecycled, do nothing.
         */
        void removeListener() {
            if (mUserListener != null) {
                mUserRef.removeEventListener(mUserListener);
                mUserListener = null;
            }
        }

        /**
         * Looks up the row's views once here, so binding only sets text and images.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.group_members_player_name_txt);
            txtUsername = itemView.findViewById(R.id.group_members_player_username_txt);
            txtRank = itemView.findViewById(R.id.group_members_player_rank_txt);
            txtPoints = itemView.findViewById(R.id.group_members_player_points);

            mUserDp = itemView.findViewById(R.id.group_members_user_dp);

        }

        void setTxtName(String string) {

            txtName.setText(string);
        }

        void setTxtUsername(String string) {

            txtUsername.setText(string);
        }

        void setTxtRank(String string) {

            txtRank.setText(string);
        }

    }

}
