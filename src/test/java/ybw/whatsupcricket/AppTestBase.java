/*
 * Shared base for the Robolectric tests. Before each test it empties the database and signs
 * everyone out. Its helpers seed records shaped as the app writes them, read values back, start
 * activities and inspect their views. Database events and task callbacks are delivered through the
 * main looper. So helpers that touch the database or click call idle before returning, and a test
 * can assert right after a put, get or tap.
 */
package ybw.whatsupcricket;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DatabaseReset;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Common ground for the tests: a fresh database and nobody signed in, and small helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void newProcess() {
        DatabaseReset.reset();
        // FirebaseAuth.getInstance returns a shared instance, so without this a user signed in by
        // an earlier test would still be current.
        FirebaseAuth.getInstance().signOut();
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** Runs what is queued on the main thread: database events, task callbacks, posted work. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key. A key that is not a String throws
     * ClassCastException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static void put(String path, Object value) {
        db(path).setValue(value);
        // Idling delivers the write to any listeners the screen under test has attached, before
        // the test goes on.
        idle();
    }

    /** The value stored at the path now (a HashMap for a node). */
    static Object get(String path) {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals. idle runs the callback before the value is returned, and a path with no data
        // yields null.
        final Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** A user record as SignIn writes it, with a device token of its own. */
    static String addUser(String email, String points) {
        // Getting the new uid means signing in as the new address, which replaces the current
        // user. So the current user is remembered here and signed back in afterwards, and seeding
        // never changes who a screen sees.
        FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret").getResult().getUser().getUid();
        FirebaseAuth.getInstance().signOut();
        if (current != null) {
            FirebaseAuth.getInstance().signInWithEmailAndPassword(current.getEmail(), "secret");
        }
        // The part before "@", as SignIn derives it. The test addresses are lower case, so using
        // it for both name and username matches SignIn's output. An address without "@" makes
        // substring(0, -1) throw.
        String name = email.substring(0, email.indexOf('@'));
        // points is stored as a string, as SignIn stores it. Each user gets the token "token-"
        // plus the name, so records can be told apart by token.
        put("Users/" + uid, map("user_id", uid, "email", email, "name", name, "username", name,
                "dp", "", "points", points, "color", "#1976D2", "token", "token-" + name));
        return uid;
    }

    /** Signs the user in, with a record of their own, and returns the uid. */
    static String signIn(String email) {
        // addUser leaves whoever was signed in before, or nobody, so this sign-in is what makes
        // the new user current.
        addUser(email, "0");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static Map<String, Object> member(String uid, String badge) {
        // The entry carries no points field; memberWith in GroupInfoTest adds one when a test
        // needs ranking.
        return map("user_id", uid, "timestamp", "1700000000000", "badge", badge, "notifications", "off", "mute_group", "no");
    }

    /** A group as the home screen creates it, with its admin as the only member. */
    static void addGroup(String groupId, String name, String adminUid) {
        // Three writes keep the group, the invite-code index and the admin's own group list
        // consistent. For g1 the invite code is codeg1, and GroupInviteCodes/codeg1 maps back to
        // g1.
        put("Groups/" + groupId, map("group_id", groupId, "name", name, "invite_code", "code" + groupId, "dp", "",
                "author", adminUid, "notification_id", "1234567", "members", map(adminUid, member(adminUid, "admin"))));
        put("GroupInviteCodes/code" + groupId, groupId);
        put("Users/" + adminUid + "/groups/" + groupId, map("group_id", groupId, "added_on", "1700000000000"));
    }

    static Map<String, Object> message(String id, String author, String text, String type, String status) {
        return map("id", id, "author", author, "message", text, "message_type", type, "status", status, "timestamp", "1700000000000");
    }

    /** A poll as the server side writes it. */
    static void addPoll(String pollId, String status, String result) {
        put("Polls/" + pollId, map("poll_id", pollId, "poll_text", "Who wins the toss?", "option_a", "Lions",
                "option_b", "Tigers", "match", "Lions v Tigers", "status", status, "result", result));
    }

    /** The first view below root that shows the text, or null. */
    static View findText(View root, String text) {
        // Depth-first and pre-order, so the first match in child order wins. The text must be
        // equal, not merely contained.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest clickable view around it. */
    static void tap(View view) {
        // Walks up through parents, so the view passed must be clickable itself or have a
        // clickable ancestor.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass fills in the component, so callers pass an intent that holds only extras, as
        // withExtra builds. setup runs the activity through create, start and resume until it is
        // visible.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        idle();
        return activity;
    }

    static Intent withExtra(String name, String value) {
        return new Intent().putExtra(name, value);
    }

    static Intent nextStarted() {
        // Each call removes the next recorded launch from the application's queue, so repeated
        // calls see launches in the order they happened. It returns null when none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lays out a list so that its adapter binds its rows. */
    static void layOut(View list) {
        // A RecyclerView that is never laid out binds no rows, so an exact 1080 by 1920 pass is
        // forced. idle then delivers any database events that the binding asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
    }
}
