/*
 * Shows the signed-in user's poll history as a live list. Each child under
 * Users/<uid>/poll_history becomes a Poll of poll id, answer and status, and a FirebaseUI adapter
 * binds each one to a row. Every bound row also watches its own Polls/<pollId> node to fill in the
 * poll text and colour the score markers by comparing the result with the user's answer. The
 * adapter is built in onCreate and listens only between onStart and onStop, so fetch must run
 * before onStart uses it.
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

import com.airbnb.lottie.LottieAnimationView;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import ybw.whatsupcricket.adapter.Poll;

public class PollHistory extends AppCompatActivity {

    /**
     * Roots of the Users and Polls trees; keepSynced keeps both cached locally and current even
     * without an active listener.
     */
    private DatabaseReference mDatabaseUsers,
                              mDatabasePolls;
    private RecyclerView mPollHistoryRecyclerView;
    private LottieAnimationView mLoadingAnim;
    /**
     * With reverseLayout, adapter position 0 sits at the bottom and the last poll_history child
     * shows at the top.
     */
    private LinearLayoutManager linearLayoutManager;
    private FirebaseAuth mAuth;

    /**
     * Created in fetch, then started in onStart and stopped in onStop.
     */
    private FirebaseRecyclerAdapter adapter;

    /**
     * Inner row holder; each holder owns at most one poll listener at a time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView txtPollTitle,
                 txtPollAns,
                 txtPlusTen,
                 txtMinusTen;
        /**
         * Both are null until the first bind; mPollRef is overwritten on every bind.
         */
        DatabaseReference mPollRef;
        ValueEventListener mPollListener;

        /**
         * Does nothing when no listener is attached, and clears the field, so calling it twice
         * from rebind and recycle is harmless.
         */
        void removeListener() {
            if (mPollListener != null) {
                mPollRef.removeEventListener(mPollListener);
                mPollListener = null;
            }
        }

        /**
         * Caches the four text views of z_poll_history_list_item so binds do not search the view
         * tree again.
         */
        ViewHolder(View view){

            super(view);

            txtPollTitle = view.findViewById(R.id.poll_log_item_poll_title);
            txtPollAns = view.findViewById(R.id.poll_log_item_user_answer);
            txtPlusTen = view.findViewById(R.id.poll_log_item_plus_ten);
            txtMinusTen = view.findViewById(R.id.poll_log_item_minus_ten);

        }

        void setTxtPollTitle(String string){
            txtPollTitle.setText(string);
        }

        void setTxtPollAns(String string){
            txtPollAns.setText(string);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll_history);

        mAuth = FirebaseAuth.getInstance();

        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users");
        mDatabaseUsers.keepSynced(true);
        mDatabasePolls = FirebaseDatabase.getInstance().getReference().child("Polls");
        mDatabasePolls.keepSynced(true);

        mPollHistoryRecyclerView = findViewById(R.id.poll_history_recycler);
        mLoadingAnim = findViewById(R.id.poll_history_lottieAnimationView);

        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);

        mPollHistoryRecyclerView.setHasFixedSize(true);
        mPollHistoryRecyclerView.setLayoutManager(linearLayoutManager);

        fetch();
    }

    private void fetch(){

        // getUid on the current user, so fetch needs a signed-in user at onCreate time.
        DatabaseReference databaseReference = mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("poll_history");

        FirebaseRecyclerOptions<Poll> options =
                new FirebaseRecyclerOptions.Builder<Poll>()
                        .setQuery(databaseReference, new SnapshotParser<Poll>() {
                            @NonNull
                            @Override
                            public Poll parseSnapshot(@NonNull DataSnapshot snapshot) {
                                // Every history child is read as poll_id, answer and status, each
                                // converted with toString, in that order, into a Poll.
                                return new Poll(snapshot.child("poll_id").getValue().toString(),
                                        snapshot.child("answer").getValue().toString(),
                                        snapshot.child("status").getValue().toString());
                            }
                        })
                        .build();

        adapter = new FirebaseRecyclerAdapter<Poll, ViewHolder>(options) {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView attaches the row itself.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.z_poll_history_list_item, parent, false);

                return new ViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final ViewHolder holder, int position, @NonNull final Poll model) {

                // Tapping the title shows the raw poll id as a short toast.
                holder.txtPollTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(PollHistory.this,model.getmPid(),Toast.LENGTH_SHORT).show();
                    }
                });

                // Colour the score marker depending on whether the user's answer matches the poll result
                // The holder keeps the one listener it attached; a rebind drops the previous one.
                holder.removeListener();
                holder.mPollRef = mDatabasePolls.child(model.getmPid());
                // The listener fires once with the current poll and then on every change, so the
                // title and colours update live while the row stays bound. For example, if the
                // user answered "A", a result of "A" turns plus-ten green, "B" turns minus-ten
                // red, and "not_set" leaves both grey.
                holder.mPollListener = holder.mPollRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The poll node is read as a map, and its poll_text and result entries
                        // drive the title and the marker colour. A deleted poll leaves the row as
                        // it is.
                        if (dataSnapshot.getValue() == null) {
                            return;
                        }
                        // The raw cast expects the poll node to be an object of named children,
                        // not a single value.
                        HashMap pollData = (HashMap) dataSnapshot.getValue();
                        // A missing entry becomes the text "null" through String.valueOf rather
                        // than failing.
                        String pName = String.valueOf(pollData.get("poll_text"));
                        String pResult = String.valueOf(pollData.get("result"));
                        holder.setTxtPollTitle(pName);
                        // Both markers start grey, as a recycled row may carry another poll's
                        // colours. A match turns the plus-ten marker green. Otherwise minus-ten
                        // turns red only once a result exists, because "not_set" means the poll is
                        // still open and gets no colour.
                        holder.txtPlusTen.setTextColor(getResources().getColor(R.color.warm_grey));
                        holder.txtMinusTen.setTextColor(getResources().getColor(R.color.warm_grey));
                        if(pResult.equals(model.getmAnswer())){
                            holder.txtPlusTen.setTextColor(getResources().getColor(R.color.green));
                        }else{
                            if(!pResult.equals("not_set")) {
                                holder.txtMinusTen.setTextColor(getResources().getColor(R.color.red));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                // The answer line is set straight away from the history entry, while the title
                // waits for the poll read and keeps its previous text until then.
                String ans = "Your Answer: "+model.getmAnswer();

                holder.setTxtPollAns(ans);

            }

            @Override
            public void onViewRecycled(@NonNull ViewHolder holder) {
                // An off-screen row stops listening, so it no longer updates for a poll it may not
                // show again.
                super.onViewRecycled(holder);
                holder.removeListener();
            }

            @Override
            public void onDataChanged() {
                super.onDataChanged();
                // The loading animation goes away when the first rows arrive.
                mLoadingAnim.setVisibility(View.GONE);
            }
        };

        mPollHistoryRecyclerView.setAdapter(adapter);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The sign-in screen is opened on top of this one when no user is signed in.
        if(mAuth.getCurrentUser()==null){
            Intent loginIntent = new Intent(this, SignIn.class);
            startActivity(loginIntent);
        }

        // Attaches the query listener; rows begin to arrive from here.
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with startListening in onStart, so the list gets updates only while the activity
        // is visible.
        adapter.stopListening();
        // stopListening empties the adapter without telling the list; told here, the list does
        // not mistake the rows that come back on the next start for new ones beside the old.
        adapter.notifyDataSetChanged();
    }

    /**
     * Same effect as the system back press: it leaves this screen.
     */
    public void GoBackPollHistory(View view) {
        onBackPressed();
    }
}
