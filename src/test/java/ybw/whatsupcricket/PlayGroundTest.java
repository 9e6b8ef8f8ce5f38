/*
 * Robolectric tests for PlayGround, the group chat opened with a post_key extra. They seed text,
 * sub_message and poll messages under Groups/g1/messages and check each row's layout, bubble
 * drawable and wording. They also cover sending with an emoji, long-press actions, voting from a
 * poll message, the header's request badge and open-poll bar, and the overflow menu's info and
 * leave items. Further tests cover foreground push broadcasts and listener counts across pause and
 * restart. Most tests call myGroup first, which fills the me and other fields that the assertions
 * compare against.
 */
package ybw.whatsupcricket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReset;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayGroundTest extends AppTestBase {

    /**
     * Ids returned by signIn and addUser inside myGroup; they stay null in tests that do not call
     * it.
     */
    private String me;
    private String other;

    /** Me signed in as admin of group g1 "Lions", and another user who writes in it. */
    private void myGroup() {
        me = signIn("me@example.com");
        other = addUser("other@example.com", "0");
        addGroup("g1", "Lions", me);
    }

    /**
     * Opens the chat for g1 through the post_key extra.
     */
    private static PlayGround chat() {
        return start(PlayGround.class, withExtra("post_key", "g1"));
    }

    /**
     * Lays out the list before reading a child, since rows exist only after layout; position is a
     * child index.
     */
    private static View row(PlayGround chat, int position) {
        RecyclerView list = chat.findViewById(R.id.playground_chat_list);
        layOut(list);
        return list.getChildAt(position);
    }

    /**
     * Returns the resource id the background drawable was created from, so a test can tell which
     * bubble drawable a row uses.
     */
    private static int background(View row, int id) {
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void textAndSubMessagesShowAuthorsBubblesAndUsernames() {
        myGroup();
        // The assertions read the fifth argument of message as the status for text messages and as
        // the other party's id for sub_messages.
        put("Groups/g1/messages/m1", message("m1", other, "Go Lions", "text", "sent"));
        put("Groups/g1/messages/m2", message("m2", me, "On my way", "text", "sending"));
        put("Groups/g1/messages/m3", message("m3", me, "added", "sub_message", other));
        put("Groups/g1/messages/m4", message("m4", other, "removed", "sub_message", me));
        PlayGround chat = chat();

        View theirs = row(chat, 0);
        assertEquals("Go Lions", text(theirs, R.id.chat_list_message_msg_txt));
        // An incoming row shows the author's name in #1976D2 and uses the incoming bubble. Showing
        // m1 also writes the signed-in user into its seen_by.
        TextView author = theirs.findViewById(R.id.chat_list_message_author_txt);
        assertEquals("other", author.getText().toString());
        assertEquals(Color.parseColor("#1976D2"), author.getCurrentTextColor());
        assertEquals(R.drawable.chat_bubble_incoming, background(theirs, R.id.chat_list_message_lay));
        assertEquals("true", get("Groups/g1/messages/m1/seen_by/" + me));

        // The user's own rows hide the author and align to the end. The bubble depends on status:
        // the sending drawable until the status becomes sent, then the plain outgoing one.
        View mine = row(chat, 1);
        assertFalse(shown(mine, R.id.chat_list_message_author_txt));
        assertEquals(Gravity.END, ((LinearLayout) mine).getGravity() & Gravity.END);
        assertEquals(R.drawable.chat_bubble_outgoing_sending, background(mine, R.id.chat_list_message_lay));
        put("Groups/g1/messages/m2/status", "sent");
        // The row is fetched again after the status change, because the change may rebind a
        // different child view.
        assertEquals(R.drawable.chat_bubble_outgoing, background(row(chat, 1), R.id.chat_list_message_lay));

        // A sub_message uses its own layout in place of the bubble. The signed-in user reads as
        // You or you and others as @name, depending on whether the user did the action or received
        // it.
        View added = row(chat, 2);
        assertTrue(shown(added, R.id.chat_list_submessage_lay));
        assertFalse(shown(added, R.id.chat_list_message_lay));
        assertEquals("You added @other", subMessage(added));
        assertEquals("@other removed you", subMessage(row(chat, 3)));
    }

    /**
     * Joins the three sub-message text views with single spaces, so a test can compare the whole
     * sentence at once.
     */
    private static String subMessage(View row) {
        return text(row, R.id.chat_list_submessage_left_txt) + " " + text(row, R.id.chat_list_submessage_center_txt)
                + " " + text(row, R.id.chat_list_submessage_right_txt);
    }

    @Test
    public void sendWritesTheTextAsSendingThenSentAndClearsTheInputWithEmojiInserted() {
        myGroup();
        PlayGround chat = chat();
        // The listener adds every message's status to the list on each change, so the list records
        // the order of states the send produced.
        final List<Object> statuses = new ArrayList<>();
        db("Groups/g1/messages").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot message : snapshot.getChildren()) {
                    statuses.add(message.child("status").getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        EditText input = chat.findViewById(R.id.playground_chat_edit_text);
        input.setText("Hi ");
        // The caret is placed after the trailing space, so the emoji is inserted there.
        input.setSelection(3);

        chat.findViewById(R.id.play_ground_emoji_icon_btn).performClick();
        PopupWindow emoji = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(emoji.isShowing());
        // Clicks whatever emoji comes first in the popup and builds the expected text from that
        // view's label, so the test does not depend on which emoji it is.
        View first = ((ViewGroup) emoji.getContentView()).getChildAt(0);
        first.performClick();
        String sent = "Hi " + ((TextView) first).getText();
        assertEquals(sent, input.getText().toString());

        chat.findViewById(R.id.playground_chat_send_btn).performClick();
        idle();
        // Sending clears the input and writes one message with the author, the type text and the
        // emoji text.
        assertEquals("", input.getText().toString());
        Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) get("Groups/g1/messages")).values().iterator().next();
        assertEquals(sent, message.get("message"));
        assertEquals(me, message.get("author"));
        assertEquals("text", message.get("message_type"));
        // Only two changes were seen for the single message: first written as sending, then
        // updated to sent.
        assertEquals(Arrays.asList("sending", "sent"), statuses);
    }

    @Test
    public void longPressCopiesTheTextOrOpensTheAuthorsProfile() {
        myGroup();
        put("Groups/g1/messages/m1", message("m1", other, "Go Lions", "text", "sent"));
        View row = row(chat(), 0);

        // Long-press opens a menu: item 0 copies the text, and item 1 reads View followed by the
        // author's name.
        row.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("View other", shadowOf(menu).getItems()[1].toString());
        shadowOf(menu).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Go Lions", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", lastToast());

        // The second item starts PublicProfile and passes the author's id as user_key.
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent profile = nextStarted();
        assertEquals(PublicProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(other, profile.getStringExtra("user_key"));
    }

    @Test
    public void votingAInAPollMessageRecordsItTellsEachOfMyGroupsThenSaysAlreadyPredicted() {
        myGroup();
        // The user belongs to two groups, so the vote's announcement can be checked in each.
        addGroup("g2", "Tigers", me);
        addPoll("p1", "not_done", "not_set");
        put("Users/" + me + "/poll_history/p1", map("poll_id", "p1", "answer", "not_answered", "status", "not_done"));
        // The poll message uses the poll id p1 as both its key and its id, and its row shows poll
        // p1 as a card.
        put("Groups/g1/messages/p1", message("p1", other, "poll", "poll", "sent"));
        View card = row(chat(), 0);
        assertEquals("Who wins the toss?", text(card, R.id.chat_list_poll_title));
        // Option B shows Tigers, the second side of the match set by addPoll.
        assertEquals("Tigers", text(card, R.id.chat_list_poll_option_b));
        assertFalse(shown(card, R.id.chat_list_poll_status));

        card.findViewById(R.id.chat_list_poll_option_a).performClick();
        idle();
        assertEquals("A", get("Users/" + me + "/poll_history/p1/answer"));
        assertEquals("Answer Recorded :)", lastToast());
        assertTrue(shown(card, R.id.chat_list_poll_option_a_selected));
        // The vote is announced as the sub_message voted *Lions* in every group of the user, not
        // only in the group where the vote was cast.
        for (String group : new String[]{"g1", "g2"}) {
            assertTrue(group, hasMessage(group, me, "voted *Lions*", "sub_message"));
        }

        // As on the home card, a second vote is refused and the stored answer stays A.
        card.findViewById(R.id.chat_list_poll_option_b).performClick();
        assertEquals("You already predicted: A", lastToast());
        assertEquals("A", get("Users/" + me + "/poll_history/p1/answer"));
    }

    /**
     * Scans every message of a group for one that matches author, text and type, and returns false
     * when none match. The group's messages node must exist.
     */
    private static boolean hasMessage(String group, String author, String text, String type) {
        for (Object value : ((Map<?, ?>) get("Groups/" + group + "/messages")).values()) {
            Map<?, ?> message = (Map<?, ?>) value;
            if (author.equals(message.get("author")) && text.equals(message.get("message")) && type.equals(message.get("message_type"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anEndedPollMessageSaysWinOrLoseAndAMissedOneSaysSo() {
        myGroup();
        addPoll("p1", "done", "A");
        put("Users/" + me + "/poll_history/p1", map("poll_id", "p1", "answer", "A", "status", "done"));
        put("Groups/g1/messages/p1", message("p1", other, "poll", "poll", "sent"));
        View card = row(chat(), 0);
        assertTrue(shown(card, R.id.chat_list_poll_status));
        assertEquals("Poll ended, you WIN :)", text(card, R.id.chat_list_poll_status));

        // Changing only the stored answer turns the open card from a win into a loss. Deleting the
        // entry gives the chat's own missed wording, which differs from the home card's.
        put("Users/" + me + "/poll_history/p1/answer", "B");
        assertEquals("Poll ended, you LOSE :(", text(card, R.id.chat_list_poll_status));

        put("Users/" + me + "/poll_history/p1", null);
        assertEquals("You missed this poll :(", text(card, R.id.chat_list_poll_status));
    }

    @Test
    public void headerShowsNameAndRequestBadgeAndAnOpenPollBarOpensPollDetail() {
        myGroup();
        // Two requests should give the header badge 2, and an open poll fills the last-poll bar.
        put("Groups/g1/requests", map("u1", map("user_id", "u1"), "u2", map("user_id", "u2")));
        addPoll("p1", "not_done", "not_set");
        PlayGround chat = chat();
        View window = chat.getWindow().getDecorView();
        assertEquals("Lions", text(window, R.id.play_ground_group_name_txt));
        assertEquals("2", text(window, R.id.playground_group_requests_count_txt));
        assertTrue(shown(window, R.id.playground_group_requests_count_txt));
        assertEquals("Who wins the toss?", text(window, R.id.playground_last_poll_title));

        // Tapping the bar opens PollDetAct with the group and poll keys as extras.
        window.findViewById(R.id.playground_last_poll_lay).performClick();
        Intent detail = nextStarted();
        assertEquals(PollDetAct.class.getName(), detail.getComponent().getClassName());
        assertEquals("g1", detail.getStringExtra("group_key"));
        assertEquals("p1", detail.getStringExtra("poll_key"));

        // Removing the requests and closing the poll hide the badge and the bar without reopening
        // the screen.
        put("Groups/g1/requests", null);
        put("Polls/p1/status", "done");
        assertFalse(shown(window, R.id.playground_group_requests_count_txt));
        assertFalse(shown(window, R.id.playground_last_poll_lay));
    }

    @Test
    public void menuOpensGroupInfoScrollButtonHidesAndBackFinishes() {
        myGroup();
        PlayGround chat = chat();
        chat.findViewById(R.id.play_ground_three_dot_btn).performClick();
        // Item 0 of the overflow menu opens GroupInfo for the same group.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent info = nextStarted();
        assertEquals(GroupInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("g1", info.getStringExtra("post_key"));

        // The scroll button hides itself after use, and the back button finishes the activity.
        chat.findViewById(R.id.play_ground_fab_scroll_to_bottom).performClick();
        assertFalse(shown(chat.getWindow().getDecorView(), R.id.play_ground_fab_scroll_to_bottom));
        chat.findViewById(R.id.play_ground_back_btn).performClick();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void leavingFromTheMenuRemovesMembershipWritesLeftAndHidesTheTypingArea() {
        myGroup();
        PlayGround chat = chat();
        View window = chat.getWindow().getDecorView();
        assertTrue(shown(window, R.id.playground_type_here_lay));
        assertFalse(shown(window, R.id.playground_no_longer_member_lay));

        chat.findViewById(R.id.play_ground_three_dot_btn).performClick();
        // Item 1 of the overflow menu leaves the group once the MaterialDialog sheet's positive
        // button confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(dev.shreyaspatil.MaterialDialog.R.id.button_positive).performClick();
        idle();

        // Leaving removes both sides of the membership and writes a left sub_message. It then
        // replaces the typing area with the no-longer-member notice.
        assertNull(get("Groups/g1/members/" + me));
        assertNull(get("Users/" + me + "/groups/g1"));
        assertTrue(hasMessage("g1", me, "left", "sub_message"));
        assertEquals("You left", lastToast());
        assertTrue(shown(window, R.id.playground_no_longer_member_lay));
        assertFalse(shown(window, R.id.playground_type_here_lay));
    }

    @Test
    public void aForegroundPushForAnotherGroupBecomesANotificationButNotForThisGroup() {
        myGroup();
        chat();
        // Pushes arrive as local broadcasts while the chat is open. One for the group on screen is
        // dropped and produces no notification.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        push("g1", "@other: here");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // A push for another group posts a notification with the group name as title and the
        // message as text.
        push("g2", "@other: there");
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Tigers", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("@other: there", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Uses one fixed notification id, for tests that post a single notification.
     */
    private static void push(String groupId, String text) {
        push(groupId, text, "1234567");
    }

    /**
     * Broadcasts the pushNotification action with the extras the chat reads, always naming the
     * group Tigers. It idles afterwards so the receiver runs before the caller asserts.
     */
    private static void push(String groupId, String text, String notificationId) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("pushNotification")
                .putExtra("group_name", "Tigers").putExtra("message", text)
                .putExtra("group_id", groupId).putExtra("notification_id", notificationId));
        idle();
    }

    @Test
    public void pushesFromTwoGroupsOpenEachItsOwnGroupAndAPollPushShowsNothing() {
        myGroup();
        chat();
        push("g2", "@other: there", "1111111");
        push("g3", "@other: here", "2222222");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is posted under its notification_id read as a number, so the two do
        // not overwrite each other. Each content intent carries its own group id as post_key.
        assertEquals("g2", shadowOf(shadowOf(manager).getNotification(1111111).contentIntent).getSavedIntent().getStringExtra("post_key"));
        assertEquals("g3", shadowOf(shadowOf(manager).getNotification(2222222).contentIntent).getSavedIntent().getStringExtra("post_key"));

        // A poll push has no group id and a non-numeric id; the count stays at two.
        push(null, "New poll", "poll_notification_id");
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void pauseAndRestartBringTheChatBackWithOneListenerEach() {
        myGroup();
        addPoll("p1", "not_done", "not_set");
        put("Users/" + me + "/poll_history/p1", map("poll_id", "p1", "answer", "not_answered", "status", "not_done"));
        put("Groups/g1/messages/p1", message("p1", other, "poll", "poll", "sent"));
        put("Groups/g1/messages/p2", message("p2", other, "Go Lions", "text", "sent"));
        ActivityController<PlayGround> controller = Robolectric.buildActivity(PlayGround.class,
                withExtra("post_key", "g1").setClass(RuntimeEnvironment.getApplication(), PlayGround.class)).setup();
        RecyclerView list = controller.get().findViewById(R.id.playground_chat_list);
        layOut(list);
        // Baseline once both rows are bound; rebinds, a poll edit and two stop-restart cycles must
        // leave it unchanged.
        int listeners = DatabaseReset.listeners();

        // Pause and resume keep both messages, the poll and the text.
        controller.pause().resume();
        layOut(list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Editing the poll and then a full rebind run every row's binding again before the
        // restarts.
        put("Polls/p1/poll_text", "Who bats first?");
        list.getAdapter().notifyDataSetChanged();
        layOut(list);
        for (int i = 0; i < 2; i++) {
            controller.pause().stop().restart().resume();
            layOut(list);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(listeners, DatabaseReset.listeners());
        // After the restarts the header still follows the group's name, so a rename reaches it.
        put("Groups/g1/name", "Lions II");
        assertEquals("Lions II", text(controller.get().getWindow().getDecorView(), R.id.play_ground_group_name_txt));
    }

    @Test
    public void signedOutUserIsSentToSignIn() {
        // Nobody is signed in, and the group belongs to u9. The whole lifecycle, destroy included,
        // must run without throwing and still start SignIn.
        addGroup("g1", "Lions", "u9");
        Robolectric.buildActivity(PlayGround.class, withExtra("post_key", "g1").setClass(RuntimeEnvironment.getApplication(), PlayGround.class))
                .setup().pause().stop().restart().resume().pause().stop().destroy();
        idle();
        assertEquals(SignIn.class.getName(), nextStarted().getComponent().getClassName());
    }
}
