/*
 * Robolectric tests of the add-member screen for group g1, run against the in-memory database and
 * auth that AppTestBase resets before each test. The first test types a username prefix and lays
 * out the result list. It then checks which rows appear and which button each row shows. After
 * tapping add, it reads back the membership, the group message and the notification it expects to
 * be written. The second test counts attached database listeners across searches, a stop and a
 * restart: none may remain after the stop, and the restart must attach exactly as many as before.
 */
package ybw.whatsupcricket;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AddMemberTest extends AppTestBase {

    @Test
    public void emailPrefixListsMatchingUsersAndAddingOneWritesMembershipMessageAndNotification() {
        // me is signed in and is admin of g1. sam is already a member, so his row should show the
        // added button instead of the add one.
        String me = signIn("me@example.com");
        addGroup("g1", "Lions", me);
        String sam = addUser("sam@example.com", "0");
        String sara = addUser("sara@example.com", "0");
        addUser("bob@example.com", "0");
        put("Groups/g1/members/" + sam, member(sam, "member"));

        AddMember screen = start(AddMember.class, withExtra("post_key", "g1"));
        ((EditText) screen.findViewById(R.id.add_member_type_username_edit_text)).setText(" Sa");
        idle();
        RecyclerView list = screen.findViewById(R.id.add_member_recycler_view);
        layOut(list);
        // Exactly two rows, and sam's row is above sara's.
        assertEquals(2, list.getChildCount());
        View samRow = list.getChildAt(0);
        View saraRow = list.getChildAt(1);
        assertEquals("sam", text(samRow, R.id.list_add_member_player_name_txt));
        assertEquals("sam@example.com", text(samRow, R.id.list_add_member_player_username_txt));
        assertTrue(shown(samRow, R.id.list_add_member_added_btn));
        assertFalse(shown(samRow, R.id.list_add_member_add_btn));
        assertEquals("sara", text(saraRow, R.id.list_add_member_player_name_txt));
        assertTrue(shown(saraRow, R.id.list_add_member_add_btn));

        saraRow.findViewById(R.id.list_add_member_add_btn).performClick();
        idle();
        assertEquals("g1", get("Users/" + sara + "/groups/g1/group_id"));
        assertEquals("member", get("Groups/g1/members/" + sara + "/badge"));
        // Message keys are generated, so the test takes the single child under messages instead of
        // a known path.
        Map<?, ?> added = (Map<?, ?>) ((Map<?, ?>) get("Groups/g1/messages")).values().iterator().next();
        assertEquals("added", added.get("message"));
        assertEquals("sub_message", added.get("message_type"));
        assertEquals(sara, added.get("status"));
        assertEquals(me, added.get("author"));
        // The notification key is generated too, so the first value under sara's notifications is
        // the one written by the add.
        Map<?, ?> notification = (Map<?, ?>) ((Map<?, ?>) get("Users/" + sara + "/notifications")).values().iterator().next();
        assertEquals("added_in_group", notification.get("type"));
        assertTrue(((String) notification.get("text")).contains("Lions"));
        assertTrue(ShadowToast.showedToast("Member Added!"));
        // The same row, with no new layout pass, must switch to the added button once the write
        // lands.
        assertTrue(shown(saraRow, R.id.list_add_member_added_btn));
    }

    @Test
    public void listenersAreReleasedOnStopAndDoNotStackPerSearchOrRebinding() {
        addGroup("g1", "Lions", signIn("me@example.com"));
        String sam = addUser("sam@example.com", "0");
        ActivityController<AddMember> screen = Robolectric.buildActivity(AddMember.class, withExtra("post_key", "g1")).setup();
        EditText search = screen.get().findViewById(R.id.add_member_type_username_edit_text);
        RecyclerView list = screen.get().findViewById(R.id.add_member_recycler_view);
        search.setText("s");
        layOut(list);
        // Baseline after the first search. Later searches, the search button and rebinding rows
        // must not raise it.
        int attached = DatabaseReset.listeners();
        search.setText("sa");
        layOut(list);
        screen.get().findViewById(R.id.add_member_search_btn).performClick();
        layOut(list);
        screen.pause().stop();
        layOut(list);
        // After stop no listener may remain attached, including any held by bound rows.
        assertEquals(0, DatabaseReset.listeners());
        screen.restart().resume(); // restart() runs onStart here
        layOut(list);
        // Renaming sam after the restart checks that the reattached listeners still deliver
        // updates into the list.
        put("Users/" + sam + "/name", "Sam");
        layOut(list);
        assertEquals(attached, DatabaseReset.listeners());
        assertEquals("Sam", text(list.getChildAt(0), R.id.list_add_member_player_name_txt));
    }
}
