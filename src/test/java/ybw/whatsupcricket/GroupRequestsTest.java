/*
 * Robolectric tests for GroupRequests, which lists the join requests of the group named by the
 * post_key extra. The first test seeds two requests, accepts one and rejects the other, and checks
 * the database paths, the toast and the list after each. The second takes a listener count from
 * DatabaseReset once a row is bound, then checks that stopping, restarting and a data change leave
 * that count where it started.
 */
package ybw.whatsupcricket;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GroupRequestsTest extends AppTestBase {

    /**
     * Finds a row by its visible name text. The name view sits two levels below the row's root, so
     * its grandparent is the row that holds the accept and reject buttons. The list is laid out
     * first so bound rows can be searched.
     */
    private static View row(RecyclerView list, String name) {
        layOut(list);
        View nameView = findText(list, name);
        return (View) nameView.getParent().getParent();
    }

    @Test
    public void requestsAreListedAcceptingAddsTheMemberAndRejectingOnlyDropsTheRequest() {
        String me = signIn("me@example.com");
        addGroup("g1", "Lions", me);
        String ann = addUser("ann@example.com", "0");
        String bob = addUser("bob@example.com", "0");
        put("Groups/g1/requests", map(ann, map("user_id", ann, "timestamp", "1"), bob, map("user_id", bob, "timestamp", "2")));

        GroupRequests screen = start(GroupRequests.class, withExtra("post_key", "g1"));
        assertEquals("Lions", text(screen.getWindow().getDecorView(), R.id.group_requests_group_name));
        RecyclerView list = screen.findViewById(R.id.group_requests_recycler);
        View annRow = row(list, "ann");
        assertEquals("@ann", text(annRow, R.id.group_members_player_username_txt));

        // Accepting writes membership on both sides, the group's member badge and the user's group
        // entry. It deletes only ann's request, which leaves bob's row for the next step.
        annRow.findViewById(R.id.group_requests_accept_btn).performClick();
        idle();
        assertEquals("member", get("Groups/g1/members/" + ann + "/badge"));
        assertEquals("g1", get("Users/" + ann + "/groups/g1/group_id"));
        assertNull(get("Groups/g1/requests/" + ann));
        assertEquals("Request accepted!", lastToast());

        // Rejecting bob removes the last request, so the whole requests node reads null. No
        // membership is written on either side, and the adapter ends with zero items.
        row(list, "bob").findViewById(R.id.group_requests_reject_btn).performClick();
        idle();
        assertNull(get("Groups/g1/requests"));
        assertNull(get("Groups/g1/members/" + bob));
        assertNull(get("Users/" + bob + "/groups"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void listenersAreReleasedOnStopAndDoNotStackOnRestartOrRebinding() {
        String me = signIn("me@example.com");
        addGroup("g1", "Lions", me);
        String ann = addUser("ann@example.com", "0");
        put("Groups/g1/requests/" + ann, map("user_id", ann, "timestamp", "1"));
        ActivityController<GroupRequests> screen = Robolectric.buildActivity(GroupRequests.class, withExtra("post_key", "g1")).setup();
        RecyclerView list = screen.get().findViewById(R.id.group_requests_recycler);
        layOut(list);
        // Baseline taken after the row is bound; once the screen restarts and the data changes,
        // the total must equal this again rather than grow.
        int attached = DatabaseReset.listeners();
        screen.pause().stop();
        assertEquals(1, DatabaseReset.listeners()); // the shown row's, until onStart replaces the adapter
        screen.restart().resume(); // restart() runs onStart here
        layOut(list);
        // Changing a field of the request fires the row's listener again, which must not attach a
        // second listener for the same row.
        put("Groups/g1/requests/" + ann + "/timestamp", "2");
        layOut(list);
        assertEquals(attached, DatabaseReset.listeners());
        assertEquals("@ann", text(list.getChildAt(0), R.id.group_members_player_username_txt));
    }
}
