/*
 * Robolectric tests check that the profile screen shows the signed-in user's record, keeps its
 * points current and opens one screen per button. They also check that the public profile shows
 * the user named by the user_key extra instead of the signed-in one.
 */
package ybw.whatsupcricket;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProfileTest extends AppTestBase {

    @Test
    public void profileShowsMyRecordAndItsButtonsOpenTheFourScreens() {
        String me = signIn("me@example.com");
        put("Users/" + me + "/points", "40");
        View window = start(Profile.class, new Intent()).getWindow().getDecorView();
        assertEquals("me", text(window, R.id.profile_name_txt));
        assertEquals("@me", text(window, R.id.profile_username_txt));
        assertEquals("40", text(window, R.id.profile_points_txt));
        assertEquals("dpTransition", window.findViewById(R.id.profile_dp).getTransitionName());

        // Changing points after the screen is up must update the text without restarting it, so
        // the record is watched, not read once.
        put("Users/" + me + "/points", "50");
        assertEquals("50", text(window, R.id.profile_points_txt));

        // Buttons and screens are paired by index, so both arrays must keep the same length and
        // order.
        int[] buttons = {R.id.profile_poll_history_btn, R.id.profile_leader_board_btn,
                R.id.profile_notifications_btn, R.id.profile_ipl_stats_btn};
        Class<?>[] screens = {PollHistory.class, LeaderBoard.class, Notifications.class, IPLStats.class};
        for (int i = 0; i < buttons.length; i++) {
            window.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void publicProfileShowsThatUser() {
        String other = addUser("other@example.com", "70");
        signIn("me@example.com");
        View window = start(PublicProfile.class, withExtra("user_key", other)).getWindow().getDecorView();
        assertEquals("other", text(window, R.id.public_profile_name_txt));
        assertEquals("@other", text(window, R.id.public_profile_username_txt));
        assertEquals("70", text(window, R.id.public_profile_points_txt));
    }
}
