/*
 * Robolectric tests of the group info screen for group g1. They cover the header, the member list
 * ranked by group points, the mute switch and the admin-only controls. They also cover sharing an
 * invite, renaming, leaving, the long-press member menu and the listener lifecycle. Each test
 * seeds the database through AppTestBase, starts the screen, and acts through views, dialogs and
 * shadows. It then checks both what is shown and what was written. Rows are read in on-screen
 * order by sorting on their top edge, instead of relying on RecyclerView child order.
 */
package ybw.whatsupcricket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupInfoTest extends AppTestBase {

    /** Signs in "me" as a member of group g1 (created by me when my badge is admin, else by "adm"). */
    private static String meIn(String badge) {
        // For a member badge, a separate adm user creates the group so g1 still has an admin. For
        // admin, me is the creator, and the put below rewrites my entry with the same badge.
        String me = signIn("me@example.com");
        addGroup("g1", "Lions", badge.equals("admin") ? me : addUser("adm@example.com", "0"));
        put("Groups/g1/members/" + me, member(me, badge));
        return me;
    }

    private static String memberWith(String email, String badge, String points) {
        String uid = addUser(email, "0");
        Map<String, Object> entry = member(uid, badge);
        // Points go on the group member entry, not the user record: the users below all have
        // record points "0", yet the list is expected to rank them.
        entry.put("points", points);
        put("Groups/g1/members/" + uid, entry);
        return uid;
    }

    private static GroupInfo info() {
        return start(GroupInfo.class, withExtra("post_key", "g1"));
    }

    private static List<View> rowsTopDown(GroupInfo info) {
        RecyclerView list = info.findViewById(R.id.group_info_members_list);
        layOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // Child index need not match visual order, so rows are sorted by their top edge.
        rows.sort(Comparator.comparingInt(View::getTop));
        return rows;
    }

    private static View row(GroupInfo info, String name) {
        for (View row : rowsTopDown(info)) {
            if (text(row, R.id.group_members_player_name_txt).equals(name)) {
                return row;
            }
        }
        // Fails with the missing name instead of a later NullPointerException.
        throw new AssertionError("no row " + name);
    }

    private static AlertDialog longPress(View row) {
        row.performLongClick();
        // The menu is taken as the latest AlertDialog shown, so the long press must open one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void headerAndMembersByPointsWithAdminBadgeAndYou() {
        String me = meIn("admin");
        // Points of 25 for me, 10 for ann and 40 for bob give the expected order bob, You, ann,
        // highest first. The viewer's own row reads You instead of a name.
        put("Groups/g1/members/" + me + "/points", "25");
        memberWith("ann@example.com", "member", "10");
        memberWith("bob@example.com", "member", "40");
        GroupInfo info = info();
        View screen = info.getWindow().getDecorView();
        assertEquals("Lions", text(screen, R.id.group_info_group_name));
        assertEquals("3 Members", text(screen, R.id.group_info_members_count_txt));
        assertFalse(shown(screen, R.id.group_info_no_longer_participant));

        List<String> names = new ArrayList<>();
        List<Boolean> badges = new ArrayList<>();
        for (View row : rowsTopDown(info)) {
            names.add(text(row, R.id.group_members_player_name_txt));
            badges.add(shown(row, R.id.group_members_captain_badge));
        }
        assertEquals(Arrays.asList("bob", "You", "ann"), names);
        // Only the admin row, mine, shows the captain badge.
        assertEquals(Arrays.asList(false, true, false), badges);
        assertEquals("@bob", text(rowsTopDown(info).get(0), R.id.group_members_player_username_txt));
    }

    @Test
    public void muteSwitchWritesTheViewersNotificationsSetting() {
        String me = meIn("member");
        View mute = info().findViewById(R.id.group_info_mute_notifications_switch);
        // member() stores notifications as "off" and the switch starts checked, so checked means
        // muted. Each click flips the stored value between "on" and "off".
        assertTrue(((android.widget.Switch) mute).isChecked());
        mute.performClick();
        idle();
        assertEquals("on", get("Groups/g1/members/" + me + "/notifications"));
        mute.performClick();
        idle();
        assertEquals("off", get("Groups/g1/members/" + me + "/notifications"));
    }

    @Test
    public void adminSeesRequestCountAndOpensRequestsAndAddMember() {
        meIn("admin");
        // Two request entries are expected to show as "2". The requesting uids need no Users
        // records for the count.
        put("Groups/g1/requests", map("u1", map("user_id", "u1", "timestamp", "1"), "u2", map("user_id", "u2", "timestamp", "2")));
        View screen = info().getWindow().getDecorView();
        assertEquals("2", text(screen, R.id.group_info_pending_request_count_txt));
        assertTrue(shown(screen, R.id.group_info_add_member_lay));

        // nextStarted takes launches in order, so the requests screen is checked before the
        // add-member screen.
        screen.findViewById(R.id.add_member_pending_requests_lay).performClick();
        Intent requests = nextStarted();
        assertEquals(GroupRequests.class.getName(), requests.getComponent().getClassName());
        assertEquals("g1", requests.getStringExtra("post_key"));
        screen.findViewById(R.id.group_info_add_member_lay).performClick();
        Intent add = nextStarted();
        assertEquals(AddMember.class.getName(), add.getComponent().getClassName());
        assertEquals("g1", add.getStringExtra("post_key"));
    }

    @Test
    public void inviteLinkIsSharedToWhatsAppOrToastsWhenItIsMissing() {
        meIn("member");
        View invite = info().findViewById(R.id.group_info_invite_btn);
        // The share text must carry the group name between asterisks and the group's invite code
        // codeg1.
        invite.performClick();
        idle();
        Intent share = nextStarted();
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("*Lions*"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://invite.example/group?c=codeg1"));

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // when the target app is absent. The screen is then expected to show the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        invite.performClick();
        idle();
        assertEquals("WhatsApp have not been installed.", lastToast());
    }

    @Test
    public void renameWritesTheNameAndTheHeaderFollows() {
        meIn("admin");
        GroupInfo info = info();
        info.findViewById(R.id.group_info_change_name_btn).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_name_input)).setText(" Tigers ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Tigers", get("Groups/g1/name"));
        assertEquals("Group name changed!", lastToast());
        // The header is read after idle, so it must follow the stored name.
        assertEquals("Tigers", text(info.getWindow().getDecorView(), R.id.group_info_group_name));
    }

    @Test
    public void lastAdminLeavingHandsAdminToTheMemberWithTheLowestKey() {
        String me = meIn("admin");
        String ann = memberWith("ann@example.com", "member", "0");
        String bob = memberWith("bob@example.com", "member", "0");
        // The heir is whichever of the two uids sorts first as a string. Uids are generated, so
        // the heir is computed, not fixed to ann.
        String heir = ann.compareTo(bob) < 0 ? ann : bob;
        String other = heir.equals(ann) ? bob : ann;
        GroupInfo info = info();

        info.findViewById(R.id.group_info_leave_btn).performClick();
        // The leave confirmation comes from the MaterialDialog library, so its positive button is
        // found by that library's id and clicked directly.
        ShadowDialog.getLatestDialog().findViewById(dev.shreyaspatil.MaterialDialog.R.id.button_positive).performClick();
        idle();
        assertEquals("admin", get("Groups/g1/members/" + heir + "/badge"));
        assertEquals("member", get("Groups/g1/members/" + other + "/badge"));
        assertNull(get("Groups/g1/members/" + me));
        assertNull(get("Users/" + me + "/groups/g1"));
        // Leaving writes one message, so the first value under messages is the left notice.
        Map<?, ?> left = (Map<?, ?>) ((Map<?, ?>) get("Groups/g1/messages")).values().iterator().next();
        assertEquals("left", left.get("message"));
        assertEquals("sub_message", left.get("message_type"));
        assertEquals(me, left.get("author"));
        assertEquals("You left", lastToast());

        View screen = info.getWindow().getDecorView();
        // The screen stays open, shows the no-longer-participant state and hides the add-member
        // control.
        assertTrue(shown(screen, R.id.group_info_no_longer_participant));
        assertFalse(shown(screen, R.id.group_info_add_member_lay));
    }

    @Test
    public void adminMenuViewsProfileMakesAdminAndRemovesAMember() {
        String me = meIn("admin");
        String ann = memberWith("ann@example.com", "member", "0");
        GroupInfo info = info();

        // An admin long-pressing a plain member gets three items. Item 0 opens that member's
        // public profile, with the uid in the user_key extra.
        AlertDialog menu = longPress(row(info, "ann"));
        assertArrayEquals(new CharSequence[]{"View Profile", "Make group admin", "Remove Member"}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(0);
        Intent profile = nextStarted();
        assertEquals(PublicProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getStringExtra("user_key"));

        shadowOf(longPress(row(info, "ann"))).clickOnItem(1);
        idle();
        assertEquals("admin", get("Groups/g1/members/" + ann + "/badge"));
        assertEquals("He/She is now admin", lastToast());

        // After the promotion the menu drops Make group admin, so index 1 now means Remove Member.
        menu = longPress(row(info, "ann"));
        assertArrayEquals(new CharSequence[]{"View Profile", "Remove Member"}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(1);
        idle();
        assertNull(get("Groups/g1/members/" + ann));
        assertNull(get("Users/" + ann + "/groups/g1"));
        Map<?, ?> removed = (Map<?, ?>) ((Map<?, ?>) get("Groups/g1/messages")).values().iterator().next();
        assertEquals("removed", removed.get("message"));
        assertEquals(ann, removed.get("status"));
        assertEquals(me, removed.get("author"));
        // Only me remains, so the header reads "1 Members"; the count is not made singular.
        assertEquals("1 Members", text(info.getWindow().getDecorView(), R.id.group_info_members_count_txt));
    }

    @Test
    public void aMemberCanOnlyViewProfilesAndHasNoAdminControls() {
        meIn("member");
        GroupInfo info = info();
        assertFalse(shown(info.getWindow().getDecorView(), R.id.group_info_add_member_lay));
        // adm created g1 and is its admin, yet a plain member sees only View Profile on that row.
        AlertDialog menu = longPress(row(info, "adm"));
        assertArrayEquals(new CharSequence[]{"View Profile"}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(0);
        assertEquals(PublicProfile.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aSignedOutViewerSignsInFirstThenSeesTheGroup() {
        addGroup("g1", "Lions", addUser("adm@example.com", "0"));
        // With nobody signed in, starting the screen launches SignIn. The controller keeps the
        // activity for the restart below.
        ActivityController<GroupInfo> screen = Robolectric.buildActivity(GroupInfo.class, withExtra("post_key", "g1")).setup();
        idle();
        assertEquals(SignIn.class.getName(), nextStarted().getComponent().getClassName());

        meIn("member");
        // The user signs in while the screen is stopped, and the test expects the group to load on
        // restart.
        screen.pause().stop().restart().resume(); // restart() runs onStart here
        idle();
        assertEquals("Lions", text(screen.get().getWindow().getDecorView(), R.id.group_info_group_name));
    }

    @Test
    public void listenersAreReleasedOnStopAndDoNotStackOnRestartOrRebinding() {
        String me = meIn("member");
        ActivityController<GroupInfo> screen = Robolectric.buildActivity(GroupInfo.class, withExtra("post_key", "g1")).setup();
        RecyclerView list = screen.get().findViewById(R.id.group_info_members_list);
        layOut(list);
        // Baseline after the first start and layout.
        int attached = DatabaseReset.listeners();
        screen.pause().stop();
        layOut(list);
        // Stopping must detach every listener, including any held by bound member rows.
        assertEquals(0, DatabaseReset.listeners());
        screen.restart().resume(); // restart() runs onStart here
        layOut(list);
        // A points change after the restart rebinds the list, which must not attach more listeners
        // than the baseline.
        put("Groups/g1/members/" + me + "/points", "5");
        layOut(list);
        assertEquals(attached, DatabaseReset.listeners());
    }

    @Test
    public void aLongPressMenuConsumesThePressAndAnExMemberHasNoMuteSwitch() {
        String me = meIn("member");
        GroupInfo info = info();
        // performLongClick returns true only when a handler consumed the press.
        assertTrue(row(info, "adm").performLongClick());
        // Deleting my membership while the screen is open must hide the mute switch. isShown also
        // checks that every ancestor is visible.
        put("Groups/g1/members/" + me, null);
        assertFalse(info.findViewById(R.id.group_info_mute_notifications_switch).isShown());
    }
}
