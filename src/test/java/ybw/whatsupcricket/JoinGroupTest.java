/*
 * Tests for the invite-link flow. An ACTION_VIEW intent whose c parameter holds an invite code
 * opens JoinGroup, which shows the group, its members and a join status. Clicking join writes
 * membership on both the user and the group and adds a sub_message. Other cases cover a signed-out
 * visitor sent to SignIn, a pending request, an unknown or absent code, listener counts across
 * restarts and new codes, and which URLs the manifest routes to JoinGroup.
 */
package ybw.whatsupcricket;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JoinGroupTest extends AppTestBase {

    /**
     * Builds the intent a tapped link would deliver; the tests pass no extras, so JoinGroup gets
     * everything it needs from the data URI.
     */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static JoinGroup openInvite() {
        return start(JoinGroup.class, link("https://invite.example/group?c=codeg1"));
    }

    @Test
    public void inviteLinkShowsTheGroupAndJoiningWritesMembershipAndMessage() {
        String me = signIn("me@example.com");
        addGroup("g1", "Lions", addUser("adm@example.com", "0"));
        JoinGroup screen = openInvite();
        View window = screen.getWindow().getDecorView();
        assertEquals("Lions", text(window, R.id.join_group_group_name));
        // Before joining there is one member, the user passed to addGroup; after the join the same
        // field reads 2 Members.
        assertEquals("1 Members", text(window, R.id.join_group_members_count_txt));
        assertEquals("Join this group", text(window, R.id.join_group_member_status));
        RecyclerView members = screen.findViewById(R.id.join_group_recycler);
        layOut(members);
        assertEquals("adm", text(members.getChildAt(0), R.id.group_members_player_name_txt));

        window.findViewById(R.id.join_group_join_btn).performClick();
        idle();
        assertEquals("g1", get("Users/" + me + "/groups/g1/group_id"));
        assertEquals("member", get("Groups/g1/members/" + me + "/badge"));
        // Takes the first message under the group's messages node, which here is the one the join
        // wrote. It is a sub_message with the joiner as author.
        Map<?, ?> joined = (Map<?, ?>) ((Map<?, ?>) get("Groups/g1/messages")).values().iterator().next();
        assertEquals("joined using group's invite link", joined.get("message"));
        assertEquals("sub_message", joined.get("message_type"));
        assertEquals(me, joined.get("author"));
        assertEquals("You joined Lions!", lastToast());
        assertEquals("Already Member", text(window, R.id.join_group_member_status));
        assertEquals("2 Members", text(window, R.id.join_group_members_count_txt));
        // The screen updates in place after the join: the status text, the member count and a
        // disabled join button.
        assertFalse(window.findViewById(R.id.join_group_join_btn).isEnabled());
    }

    @Test
    public void aSignedOutVisitorSignsInFirstThenSeesTheGroup() {
        addGroup("g1", "Lions", addUser("adm@example.com", "0"));
        ActivityController<JoinGroup> screen = Robolectric.buildActivity(JoinGroup.class,
                link("https://invite.example/group?c=codeg1")).setup();
        idle();
        // With no user signed in, the screen starts SignIn instead of showing the group.
        assertEquals(SignIn.class.getName(), nextStarted().getComponent().getClassName());

        signIn("me@example.com");
        // Signing in while the activity is stopped and then bringing it back to resume is enough
        // to make it load the group, with no new intent.
        screen.pause().stop().restart().start().resume();
        idle();
        View window = screen.get().getWindow().getDecorView();
        assertEquals("Lions", text(window, R.id.join_group_group_name));
        assertEquals("Join this group", text(window, R.id.join_group_member_status));
    }

    @Test
    public void aPendingRequestSaysRequestSentAndDisablesJoin() {
        String me = signIn("me@example.com");
        addGroup("g1", "Lions", addUser("adm@example.com", "0"));
        // A request already stored under the signed-in user's id switches the status to Request
        // sent! and disables the join button.
        put("Groups/g1/requests/" + me, map("user_id", me, "timestamp", "1"));
        View window = openInvite().getWindow().getDecorView();
        assertEquals("Request sent!", text(window, R.id.join_group_member_status));
        assertFalse(window.findViewById(R.id.join_group_join_btn).isEnabled());
    }

    @Test
    public void anUnknownCodeOrNoLinkDataShowsNoGroupAndDoesNotCrash() {
        signIn("me@example.com");
        addGroup("g1", "Lions", addUser("adm@example.com", "0"));
        View window = start(JoinGroup.class, link("https://invite.example/group?c=nope")).getWindow().getDecorView();
        // An unmatched code leaves the default title. The bare Intent has no data URI at all, and
        // that case passes as long as starting the activity does not throw.
        assertEquals("Group invitation", text(window, R.id.join_group_group_name));
        start(JoinGroup.class, new Intent());
    }

    @Test
    public void listenersDoNotStackOnRestartNewCodesOrRebinding() {
        String adm = addUser("adm@example.com", "0");
        signIn("me@example.com");
        addGroup("g1", "Lions", adm);
        ActivityController<JoinGroup> screen = Robolectric.buildActivity(JoinGroup.class,
                link("https://invite.example/group?c=codeg1")).setup();
        RecyclerView list = screen.get().findViewById(R.id.join_group_recycler);
        layOut(list);
        // Baseline count once the member row is bound; it must be the same after a restart, a new
        // invite code and a member change.
        int attached = DatabaseReset.listeners();
        screen.pause().stop().restart().resume(); // restart() runs onStart here
        layOut(list);
        // A new entry under GroupInviteCodes and a change to a member's points each fire
        // listeners. Those listeners must reuse what is already attached and not add to it.
        put("GroupInviteCodes/codeg2", "g2");
        layOut(list);
        put("Groups/g1/members/" + adm + "/points", "5");
        layOut(list);
        assertEquals(attached, DatabaseReset.listeners());
        assertEquals("adm", text(list.getChildAt(0), R.id.group_members_player_name_txt));
    }

    @Test
    public void theInviteUrlOpensJoinGroup() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // resolveActivity applies the manifest's intent filters. The group path on the https
        // invite host resolves to JoinGroup, another path on that host matches nothing, and an
        // http URL on a different host resolves to null.
        ResolveInfo found = packages.resolveActivity(link("https://invite.example/group?c=abc"), 0);
        assertNotNull(found);
        assertEquals(JoinGroup.class.getName(), found.activityInfo.name);
        assertTrue(packages.queryIntentActivities(link("https://invite.example/other?c=abc"), 0).isEmpty());
        assertNull(packages.resolveActivity(link("http://elsewhere.example/group?c=abc"), 0));
    }
}
