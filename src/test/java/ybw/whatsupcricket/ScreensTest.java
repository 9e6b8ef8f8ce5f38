/*
 * Robolectric tests drive the list and detail screens against data seeded through the base class
 * helpers, then read laid-out rows, text colours, drawables and started intents. Rows are reached
 * by adapter position after a layout pass, and reads that screens or rows start arrive at idle(),
 * so most checks follow a put or bind with idle or layOut. Lifecycle tests hold an
 * ActivityController instead of the activity so they can stop and restart a screen. They compare
 * DatabaseReset's listener count before and after.
 */
package ybw.whatsupcricket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestBase {

    /** The laid-out row of the list's adapter position. */
    private static View row(Activity screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        // Without a layout pass the list has no child holders, and every position would give a
        // null holder.
        layOut(list);
        // Works only for positions currently shown; a row off screen gives null here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertOpens(Class<?> screen, String extra, String value) {
        // Takes the next queued start, so each call uses up one intent and calls must follow the
        // order of the taps.
        Intent started = nextStarted();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(value, started.getStringExtra(extra));
    }

    @Test
    public void leaderBoardRanksByPointsWithTheCrownOnTheLeaderAndYouForMe() {
        String top = addUser("top@example.com", "30");
        addUser("low@example.com", "10");
        String me = signIn("me@example.com");
        put("Users/" + me + "/points", "20");
        LeaderBoard board = start(LeaderBoard.class, new Intent());

        // Points 30, 20 and 10 put the rows in ascending order with ranks counted from the end:
        // position 2 holds 30 and #1, position 1 holds 20 and #2, position 0 holds 10 and #3.
        View first = row(board, R.id.leader_board_recycler, 2);
        assertEquals("#1", text(first, R.id.group_members_player_rank_txt));
        assertEquals("top", text(first, R.id.group_members_player_name_txt));
        assertEquals("@top", text(first, R.id.group_members_player_username_txt));
        assertEquals("30", text(first, R.id.group_members_player_points));
        assertTrue(shown(first, R.id.group_members_crown_img));
        View second = row(board, R.id.leader_board_recycler, 1);
        assertEquals("#2", text(second, R.id.group_members_player_rank_txt));
        // The signed-in user's row shows You in place of the name.
        assertEquals("You", text(second, R.id.group_members_player_name_txt));
        assertFalse(shown(second, R.id.group_members_crown_img));
        View third = row(board, R.id.leader_board_recycler, 0);
        assertEquals("#3", text(third, R.id.group_members_player_rank_txt));
        assertEquals("low", text(third, R.id.group_members_player_name_txt));

        // Tapping the leader's row is expected to open that user's public profile, keyed by their
        // user key.
        tap(first);
        assertOpens(PublicProfile.class, "user_key", top);
    }

    private static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        // Unlike start, hands back the controller so the test can pause, stop and restart the
        // screen itself. setClass points the intent at the screen, setup runs it up to resumed,
        // and idle delivers the first reads.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        idle();
        return screen;
    }

    /** Binds the row holder to the item at the position; what it reads arrives at the next idle(). */
    @SuppressWarnings("unchecked")
    private static void bind(RecyclerView list, RecyclerView.ViewHolder holder, int position) {
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, position);
    }

    /** Binds the shown rows again in place. */
    private static void rebind(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Each holder is bound again to the item it already shows, so the rows' reads start
            // over without the list changing.
            bind(list, holder, holder.getBindingAdapterPosition());
        }
    }

    /** The screen's listeners go while it is stopped, come back as many, and rebound rows add none. */
    private static void assertListenersFollowTheScreen(ActivityController<?> screen, RecyclerView list) {
        // Laying out first puts the rows' listeners into the baseline count.
        layOut(list);
        int listeners = DatabaseReset.listeners();
        // Two rounds, so the second shows that listeners added on the first restart are dropped
        // again at stop rather than piling up.
        for (int i = 0; i < 2; i++) {
            screen.pause().stop();
            idle();
            // Stopping must remove at least one listener.
            assertTrue(DatabaseReset.listeners() < listeners);
            screen.restart().resume(); // restart() runs onStart too
            layOut(list);
            // Rebinding the shown rows before counting checks that a row bound twice leaves no
            // extra listener; the count must return exactly to the baseline.
            rebind(list);
            idle();
            assertEquals(listeners, DatabaseReset.listeners());
        }
    }

    @Test
    public void leaderBoardListensOnlyWhileShownAndRanksRowsWhereTheyAreWhenTheirReadArrives() {
        signIn("me@example.com");
        String low = addUser("low@example.com", "10");
        addUser("top@example.com", "30");
        ActivityController<LeaderBoard> screen = controller(LeaderBoard.class, new Intent());
        RecyclerView list = screen.get().findViewById(R.id.leader_board_recycler);
        assertListenersFollowTheScreen(screen, list);

        // Rebinding before the removal leaves reads pending, so they resolve against the changed
        // data at the next idle.
        rebind(list);
        db("Users/" + low).removeValue(); // its row's read then finds nothing
        idle();
        rebind(list);
        db("Users/new").setValue(map("user_id", "new", "name", "new", "username", "new")); // no points: listed first
        idle();
        // With low gone, new added without points and top at 30, top is still last, at position 2,
        // and still carries the crown.
        View top = row(screen.get(), R.id.leader_board_recycler, 2);
        assertEquals("top", text(top, R.id.group_members_player_name_txt));
        assertTrue(shown(top, R.id.group_members_crown_img));
    }

    @Test
    public void signedOutScreensGoToSignIn() {
        // No signIn call here, so both screens run with nobody signed in.
        String a = addUser("a@example.com", "0");
        addGroup("g1", "Lions", a);
        addPoll("p1", "not_done", "not_set");
        ActivityController<?> poll = controller(PollDetAct.class, withExtra("group_key", "g1").putExtra("poll_key", "p1"));
        ActivityController<?> board = controller(LeaderBoard.class, new Intent());
        layOut(poll.get().findViewById(R.id.poll_det_recycler));
        layOut(board.get().findViewById(R.id.leader_board_recycler));
        poll.pause().stop();
        board.pause().stop();
        // One SignIn start is expected from each of the two screens.
        assertEquals(SignIn.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(SignIn.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void notificationRowsOpenGroupInfoForRequestsAndTheChatForAdditions() {
        String me = signIn("me@example.com");
        put("Users/" + me + "/notifications/n1", map("id", "n1", "type", "group_request",
                "text", "ravi wants to join Lions", "group_id", "g1", "timestamp", "1"));
        put("Users/" + me + "/notifications/n2", map("id", "n2", "type", "added_in_group",
                "text", "You were added to Tigers", "group_id", "g2", "timestamp", "2"));
        Notifications screen = start(Notifications.class, new Intent());

        View request = row(screen, R.id.frag_notifications_recycler, 0);
        assertEquals("ravi wants to join Lions", text(request, R.id.notification_list_item_main_txt));
        // A group_request row opens GroupInfo and an added_in_group row opens PlayGround, each
        // with the notification's group_id as post_key.
        tap(request);
        assertOpens(GroupInfo.class, "post_key", "g1");
        View added = row(screen, R.id.frag_notifications_recycler, 1);
        assertEquals("You were added to Tigers", text(added, R.id.notification_list_item_main_txt));
        tap(added);
        assertOpens(PlayGround.class, "post_key", "g2");
    }

    @Test
    public void pollHistoryMarksRightAnswersGreenWrongOnesRedAndOpenOnesNot() {
        String me = signIn("me@example.com");
        // The user answered A on all three polls, so p1 with A is right, p2 with B is wrong and
        // p3, still not_done, is open.
        addPoll("p1", "done", "A");
        put("Polls/p1/poll_text", "Toss?");
        addPoll("p2", "done", "B");
        addPoll("p3", "not_done", "not_set");
        for (String poll : new String[]{"p1", "p2", "p3"}) {
            put("Users/" + me + "/poll_history/" + poll, map("poll_id", poll, "answer", "A", "status", "done"));
        }
        PollHistory screen = start(PollHistory.class, new Intent());
        int green = screen.getColor(R.color.green);
        int red = screen.getColor(R.color.red);
        int grey = screen.getColor(R.color.warm_grey);

        // Positions 0 to 2 are expected to hold p1, p2 and p3.
        View right = row(screen, R.id.poll_history_recycler, 0);
        assertEquals("Toss?", text(right, R.id.poll_log_item_poll_title));
        assertEquals("Your Answer: A", text(right, R.id.poll_log_item_user_answer));
        // Plus ten turns green only for a right answer and minus ten red only for a wrong one;
        // otherwise both stay warm grey.
        assertEquals(green, color(right, R.id.poll_log_item_plus_ten));
        assertEquals(grey, color(right, R.id.poll_log_item_minus_ten));
        View wrong = row(screen, R.id.poll_history_recycler, 1);
        assertEquals(grey, color(wrong, R.id.poll_log_item_plus_ten));
        assertEquals(red, color(wrong, R.id.poll_log_item_minus_ten));
        View open = row(screen, R.id.poll_history_recycler, 2);
        assertEquals(grey, color(open, R.id.poll_log_item_plus_ten));
        assertEquals(grey, color(open, R.id.poll_log_item_minus_ten));
    }

    @Test
    public void pollHistoryRowsKeepTheirOwnColoursAndOneListenerEachAndSkipDeletedPolls() {
        String me = signIn("me@example.com");
        addPoll("p1", "done", "A");
        addPoll("p2", "done", "B");
        for (String poll : new String[]{"p1", "p2", "p3"}) { // p3 was deleted
            put("Users/" + me + "/poll_history/" + poll, map("poll_id", poll, "answer", "A", "status", "done"));
        }
        ActivityController<PollHistory> screen = controller(PollHistory.class, new Intent());
        RecyclerView list = screen.get().findViewById(R.id.poll_history_recycler);
        assertListenersFollowTheScreen(screen, list);
        int grey = screen.get().getColor(R.color.warm_grey);

        // The holder at position 0 is bound to p1, the right answer, so it starts green.
        RecyclerView.ViewHolder right = list.findViewHolderForAdapterPosition(0);
        assertEquals(screen.get().getColor(R.color.green), color(right.itemView, R.id.poll_log_item_plus_ten));
        bind(list, right, 1); // the wrong answer
        idle();
        // Bound to p2, the same holder must reset plus ten to grey rather than keep the green from
        // its earlier item.
        assertEquals(grey, color(right.itemView, R.id.poll_log_item_plus_ten));
        assertEquals(screen.get().getColor(R.color.red), color(right.itemView, R.id.poll_log_item_minus_ten));
        // p3 has a history entry but no poll record; its row is still expected at position 2 with
        // the answer from the history entry.
        assertEquals("Your Answer: A", text(row(screen.get(), R.id.poll_history_recycler, 2), R.id.poll_log_item_user_answer));
    }

    @Test
    public void notificationsListenOnlyWhileShown() {
        String me = signIn("me@example.com");
        put("Users/" + me + "/notifications/n1", map("id", "n1", "type", "group_request",
                "text", "ravi wants to join Lions", "group_id", "g1", "timestamp", "1"));
        ActivityController<Notifications> screen = controller(Notifications.class, new Intent());
        assertListenersFollowTheScreen(screen, screen.get().findViewById(R.id.frag_notifications_recycler));
    }

    private static int color(View row, int id) {
        // Reads the colour currently set on the text, which is what the rows change to mark
        // results.
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    @Test
    @Config(qualifiers = "h900dp") // a screen tall enough for all three vote rows
    public void pollDetailShowsGroupPollAndEachMembersVote() {
        String me = signIn("me@example.com");
        String a = addUser("a@example.com", "0");
        String b = addUser("b@example.com", "0");
        addGroup("g1", "Lions", me);
        put("Groups/g1/members/" + a, member(a, "member"));
        put("Groups/g1/members/" + b, member(b, "member"));
        addPoll("p1", "not_done", "not_set");
        put("Users/" + me + "/poll_history/p1", map("poll_id", "p1", "answer", "A", "status", "not_done"));
        put("Users/" + a + "/poll_history/p1", map("poll_id", "p1", "answer", "B", "status", "not_done"));
        Intent intent = withExtra("group_key", "g1").putExtra("poll_key", "p1");
        PollDetAct screen = start(PollDetAct.class, intent);
        View window = screen.getWindow().getDecorView();
        assertEquals("Lions", text(window, R.id.poll_det_group_name));
        // Me, given to addGroup, plus a and b make 3 members.
        assertEquals("3 Members", text(window, R.id.poll_det_group_members_count));
        assertEquals("Who wins the toss?", text(window, R.id.poll_det_title));
        assertEquals("Lions", text(window, R.id.poll_det_option_a));
        assertEquals("Tigers", text(window, R.id.poll_det_option_b));

        RecyclerView list = screen.findViewById(R.id.poll_det_recycler);
        layOut(list);
        assertEquals(R.drawable.prediction_bg_yellow, voteBackground(list, "You"));
        assertEquals(R.drawable.prediction_bg_blue, voteBackground(list, "a"));
        assertEquals(R.drawable.prediction_bg_grey, voteBackground(list, "b"));

        tap(findText(list, "b"));
        assertOpens(PublicProfile.class, "user_key", b);

        // Leaving out either group_key or poll_key is expected to throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> start(PollDetAct.class, withExtra("poll_key", "p1")));
        assertThrows(IllegalArgumentException.class, () -> start(PollDetAct.class, withExtra("group_key", "g1")));
    }

    @Test
    public void pollDetailListensOnlyWhileShownAndSkipsMembersWithoutARecord() {
        String me = signIn("me@example.com");
        addGroup("g1", "Lions", me);
        put("Groups/g1/members/gone", member("gone", "member"));
        addPoll("p1", "not_done", "not_set");
        ActivityController<PollDetAct> screen = controller(PollDetAct.class, withExtra("group_key", "g1").putExtra("poll_key", "p1"));
        assertListenersFollowTheScreen(screen, screen.get().findViewById(R.id.poll_det_recycler));
        // The count still includes the entry with no user record: me and gone make 2.
        assertEquals("2 Members", text(screen.get().getWindow().getDecorView(), R.id.poll_det_group_members_count));
    }

    private static int voteBackground(RecyclerView list, String name) {
        // Goes two parents up from the name text to reach the row, so it relies on the name view
        // sitting two levels inside the row layout.
        View row = (View) findText(list, name).getParent().getParent();
        Drawable background = row.findViewById(R.id.poll_det_list_item_user_ans_img).getBackground();
        // The shadow gives the resource id the drawable was loaded from, so it can be matched
        // against R.drawable constants.
        return shadowOf(background).getCreatedFromResId();
    }

    @Test
    public void iplStatsLoadsTheStatsPageWithJavaScriptAndHidesTheSpinnerWhenLoaded() {
        IPLStats screen = start(IPLStats.class, new Intent());
        WebView web = screen.findViewById(R.id.ipl_stats_webview);
        // The screen is expected to load this stats page with JavaScript turned on.
        assertEquals("https://www.iplt20.com/stats/2019", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The progress bar stays visible until the page reports it has finished.
        assertTrue(shown(screen.getWindow().getDecorView(), R.id.ipl_stats_progress_bar));

        // Calls onPageFinished on the screen's own WebViewClient, as the WebView would when
        // loading ends.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.iplt20.com/stats/2019");
        assertFalse(shown(screen.getWindow().getDecorView(), R.id.ipl_stats_progress_bar));
    }
}
