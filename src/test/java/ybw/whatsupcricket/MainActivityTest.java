/*
 * Robolectric tests for MainActivity, the home screen. It lists the signed-in user's groups from
 * Users/<id>/groups, and each row shows the group's name, request count, last message and an
 * unread marker. The screen also has a poll card, a points field, a pull-to-refresh layout and a
 * create-group dialog. Most tests change the database while the screen is open and check that the
 * views follow without a restart; one counts listeners across rebinds, pulls and restarts. The
 * private helpers drive gestures: pull calls the refresh listener through reflection, topRow finds
 * the row drawn highest, and enterGroupName fills and confirms the create dialog.
 */
package ybw.whatsupcricket;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DatabaseReset;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * MainActivity needs no extras, so an empty intent is enough.
     */
    private static MainActivity home() {
        return start(MainActivity.class, new android.content.Intent());
    }

    /**
     * Returns the first child after layout. The test that uses it links the user to a single
     * group, so that child is the group's row.
     */
    private static View groupRow(MainActivity home) {
        RecyclerView list = home.findViewById(R.id.main_groups_recycler);
        layOut(list);
        return list.getChildAt(0);
    }

    @Test
    public void signedOutHomeOpensSignIn() {
        home();
        assertEquals(SignIn.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void groupRowShowsNameRequestsLastTextAndUnreadMarkerAndOpensChat() {
        String me = signIn("me@example.com");
        String other = addUser("other@example.com", "0");
        addGroup("g1", "Lions", other);
        // addGroup was given other here, so the signed-in user's own link to g1 is written by
        // hand, with an added_on time.
        put("Users/" + me + "/groups/g1", map("group_id", "g1", "added_on", "1700000000001"));
        put("Groups/g1/requests", map("u1", map("user_id", "u1", "timestamp", "1"), "u2", map("user_id", "u2", "timestamp", "2")));
        // The last-message line must show the text message, even though a sub_message follows it.
        // The unread marker shows because the signed-in user is not in that message's seen_by.
        put("Groups/g1/messages/-1", message("-1", other, "Go Lions", "text", "sent"));
        put("Groups/g1/messages/-2", message("-2", other, "joined", "sub_message", ""));

        MainActivity home = home();
        View row = groupRow(home);
        assertEquals("Lions", text(row, R.id.list_home_screen_groups_title));
        assertEquals("2", text(row, R.id.list_home_screen_groups_requests_count));
        assertTrue(shown(row, R.id.list_home_screen_groups_requests_count));
        assertEquals("Go Lions", text(row, R.id.list_home_screen_groups_last_message));
        assertTrue(shown(row, R.id.list_home_screen_groups_unread_msg_count));
        assertFalse(shown(home.getWindow().getDecorView(), R.id.main_no_groups_lay));

        // Marking the only text message as seen by the signed-in user and deleting every request
        // must hide both badges on the row that is already bound.
        put("Groups/g1/messages/-1/seen_by/" + me, "true");
        put("Groups/g1/requests", null);
        assertFalse(shown(row, R.id.list_home_screen_groups_unread_msg_count));
        assertFalse(shown(row, R.id.list_home_screen_groups_requests_count));

        // Tapping the row opens PlayGround and passes the group id as post_key.
        row.performClick();
        android.content.Intent chat = nextStarted();
        assertEquals(PlayGround.class.getName(), chat.getComponent().getClassName());
        assertEquals("g1", chat.getStringExtra("post_key"));
    }

    @Test
    public void withoutGroupsTheNoticeShowsAndPointsAndTokenAreSet() {
        String me = signIn("me@example.com");
        put("Users/" + me + "/points", "40");
        MainActivity home = home();
        assertTrue(shown(home.getWindow().getDecorView(), R.id.main_no_groups_lay));
        assertEquals("40", text(home.getWindow().getDecorView(), R.id.main_user_points_txt));
        // The home screen stores the device's FirebaseInstanceId token under the user's node.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), get("Users/" + me + "/token"));
    }

    @Test
    public void pollCardTakesOneAnswerThenSaysAlreadyPredicted() {
        String me = signIn("me@example.com");
        addPoll("p1", "not_done", "not_set");
        // A history entry with answer not_answered is the state in which the card still takes a
        // vote.
        put("Users/" + me + "/poll_history/p1", map("poll_id", "p1", "answer", "not_answered", "status", "not_done"));
        MainActivity home = home();
        View card = home.getWindow().getDecorView();
        assertEquals("Who wins the toss?", text(card, R.id.main_poll_card_title));
        assertEquals("Lions v Tigers", text(card, R.id.main_poll_card_match_title));
        assertEquals("Lions", text(card, R.id.main_poll_card_option_a_btn));
        assertFalse(shown(card, R.id.main_poll_card_poll_status));

        // Option A is stored as the letter A, not as the option's label Lions.
        card.findViewById(R.id.main_poll_card_option_a_btn).performClick();
        idle();
        assertEquals("A", get("Users/" + me + "/poll_history/p1/answer"));
        assertEquals("Your answer recorded!", lastToast());
        assertTrue(shown(card, R.id.main_poll_card_option_a_selected));

        // A second answer is refused with a toast that names the stored answer, and the stored
        // answer is left as it was.
        card.findViewById(R.id.main_poll_card_option_b_btn).performClick();
        assertEquals("You already predicted: A", lastToast());
        assertEquals("A", get("Users/" + me + "/poll_history/p1/answer"));
    }

    @Test
    public void endedPollSaysWinOrLoseAndAMissedPollSaysSo() {
        String me = signIn("me@example.com");
        // The poll is done with result A, and the stored answer A reads as a win. Changing the
        // answer to B turns the same card into a loss without reopening the screen.
        addPoll("p1", "done", "A");
        put("Users/" + me + "/poll_history/p1", map("poll_id", "p1", "answer", "A", "status", "done"));
        View card = home().getWindow().getDecorView();
        assertEquals("Poll ended, you WIN :)", text(card, R.id.main_poll_card_poll_status));

        put("Users/" + me + "/poll_history/p1/answer", "B");
        assertEquals("Poll ended, you LOSE :(", text(card, R.id.main_poll_card_poll_status));

        // With no history entry for the poll, the card reports it as missed and keeps the status
        // view visible.
        put("Users/" + me + "/poll_history/p1", null);
        assertEquals("You missed it :(", text(card, R.id.main_poll_card_poll_status));
        assertTrue(shown(card, R.id.main_poll_card_poll_status));
    }

    @Test
    public void pullToRefreshWaitsForAPollAndRefreshAnimates() throws Exception {
        signIn("me@example.com");
        MainActivity home = home();
        View window = home.getWindow().getDecorView();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_container);

        // With no poll stored, a pull leaves both the spinner and the refreshing layout up. They
        // stay up until a poll appears; addPoll then fills the card and ends both.
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        assertTrue(shown(window, R.id.main_refreshing_lay));
        addPoll("p1", "not_done", "not_set");
        assertEquals("Who wins the toss?", text(window, R.id.main_poll_card_title));
        assertFalse(shown(window, R.id.main_refreshing_lay));
        assertFalse(swipe.isRefreshing());

        // The refresh button starts the spinner without waiting for data. The spinner stops only
        // after main-looper time advances, within five seconds in this test.
        window.findViewById(R.id.main_refresh_btn).performClick();
        assertTrue(swipe.isRefreshing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void rowsAndPollCardKeepOneListenerEachThroughRebindsRefreshesAndRestarts() throws Exception {
        String me = signIn("me@example.com");
        addGroup("g1", "Lions", me);
        addGroup("g2", "Tigers", me);
        put("Users/" + me + "/groups/g1/added_on", "1700000000001");
        put("Groups/g1/messages/-1", message("-1", me, "Go Lions", "text", "sent"));
        addPoll("p1", "not_done", "not_set");
        put("Users/" + me + "/poll_history/p1", map("poll_id", "p1", "answer", "not_answered", "status", "not_done"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.main_groups_recycler);
        layOut(list);
        // Baseline after the first layout. A full rebind, a pull, a poll edit and two stop-restart
        // cycles follow, and none of them may raise the count.
        int listeners = DatabaseReset.listeners();

        list.getAdapter().notifyDataSetChanged();
        layOut(list);
        pull((SwipeRefreshLayout) controller.get().findViewById(R.id.swipe_container));
        put("Polls/p1/match", "Lions v Bears");
        for (int i = 0; i < 2; i++) {
            controller.pause().stop().restart().resume();
            idle();
            layOut(list);
        }
        assertEquals(listeners, DatabaseReset.listeners());

        // The row that showed g1, bound to g2 (no text yet), shows nothing of g1's.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        // The holder at position 1 currently shows g1's text. It is then rebound to position 0,
        // which is g2, and g1 is renamed afterwards to check that the holder no longer reacts to
        // g1.
        assertEquals("Go Lions", text(row.itemView, R.id.list_home_screen_groups_last_message));
        list.getAdapter().bindViewHolder(row, 0);
        idle();
        put("Groups/g1/name", "Lions II");
        assertEquals("Tigers", text(row.itemView, R.id.list_home_screen_groups_title));
        assertEquals("", text(row.itemView, R.id.list_home_screen_groups_last_message));
    }

    /** What the end of a pull gesture does: the layout's refresh listener runs. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // mListener holds the OnRefreshListener the app registered. Reading it by reflection lets
        // the test call that same listener, as a finished drag would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on before the listener runs, matching the state a real pull leaves
        // it in.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    @Test
    @Config(qualifiers = "h740dp") // a phone's height, room for a few rows under the poll card
    public void createGroupWritesGroupCodeAdminAndFirstMessageThenOffersSharing() {
        String me = signIn("me@example.com");
        MainActivity home = home();
        // With checkActivities on, startActivity throws when no installed activity resolves the
        // intent. This lets the share button reach the app's not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The name has spaces on both ends, and the stored name must be trimmed.
        enterGroupName(home, "  Night Owls ");
        Map<?, ?> groups = (Map<?, ?>) get("Users/" + me + "/groups");
        assertEquals(1, groups.size());
        String groupId = (String) groups.keySet().iterator().next();
        Map<?, ?> group = (Map<?, ?>) get("Groups/" + groupId);
        assertEquals("Night Owls", group.get("name"));
        assertEquals(me, group.get("author"));
        // The group's invite_code must map back to the group id under GroupInviteCodes.
        assertEquals(groupId, get("GroupInviteCodes/" + group.get("invite_code")));
        // The creator gets the admin badge, while accepting a request or joining by link gives
        // member.
        assertEquals("admin", get("Groups/" + groupId + "/members/" + me + "/badge"));
        Map<?, ?> messages = (Map<?, ?>) group.get("messages");
        Map<?, ?> first = (Map<?, ?>) messages.values().iterator().next();
        assertEquals("created group 'Night Owls'", first.get("message"));
        assertEquals("sub_message", first.get("message_type"));

        // After creation a MaterialDialog sheet offers to share; its positive button leads to the
        // WhatsApp not-installed toast.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(dev.shreyaspatil.MaterialDialog.R.id.button_positive).performClick();
        assertEquals("WhatsApp have not been installed.", lastToast());

        // The open home screen lists the new group, and a group that the user is added to meanwhile
        // on top, as the window lays them out.
        RecyclerView list = home.findViewById(R.id.main_groups_recycler);
        assertEquals("Night Owls", text(topRow(list), R.id.list_home_screen_groups_title));
        String other = addUser("other@example.com", "0");
        addGroup("g2", "Day Hawks", other);
        // The very large added_on value places g2 above the group that was just created.
        put("Users/" + me + "/groups/g2", map("group_id", "g2", "added_on", "9999999999999"));
        assertEquals("Day Hawks", text(topRow(list), R.id.list_home_screen_groups_title));
        // Both rows fit within the 740dp height set by the Config, so both are laid out as
        // children.
        assertEquals(2, list.getChildCount());
    }

    /** The highest row of the list after the window's next frame. */
    private static View topRow(RecyclerView list) {
        // Advancing the main looper by 100 ms lets the RecyclerView run its pending layout. The
        // loop then picks the child with the smallest top, because child index order need not
        // match the order on screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View top = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (top == null || list.getChildAt(i).getTop() < top.getTop()) {
                top = list.getChildAt(i);
            }
        }
        assertNotNull(top);
        return top;
    }

    @Test
    public void anEmptyGroupNameOnlyToasts() {
        signIn("me@example.com");
        MainActivity home = home();
        // A name made only of spaces counts as empty after trimming. It produces a toast and
        // writes nothing under Groups.
        enterGroupName(home, "   ");
        assertEquals("Enter group name to create a group", lastToast());
        assertNull(get("Groups"));
    }

    /**
     * Opens the create dialog, types into its field and presses the positive button, then idles so
     * queued work runs before the caller reads the database.
     */
    private static void enterGroupName(MainActivity home, String name) {
        home.findViewById(R.id.main_create_group_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_name_input)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void bannerShowsAndTapsAndChatAndProfileOpen() {
        signIn("me@example.com");
        MainActivity home = home();
        View window = home.getWindow().getDecorView();
        // The notification-check button shows an in-app banner titled Hello World!, and tapping
        // that title gives the Bar tapped toast.
        window.findViewById(R.id.main_check_notification_btn).performClick();
        idle();
        View title = findText(window, "Hello World!");
        assertNotNull(title);
        tap(title);
        assertEquals("Bar tapped", lastToast());

        // The chat button opens ChatActivity and the profile picture opens Profile.
        window.findViewById(R.id.main_go_to_chat_btn).performClick();
        assertEquals(ChatActivity.class.getName(), nextStarted().getComponent().getClassName());
        window.findViewById(R.id.main_dp).performClick();
        assertEquals(Profile.class.getName(), nextStarted().getComponent().getClassName());
    }
}
