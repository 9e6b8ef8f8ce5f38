/*
 * Drives the SignIn activity through the helpers of AppTestBase: each test starts the screen,
 * fills both fields and taps the button through enter, then checks the signed-in user, the value
 * read at Users/<uid>, the last toast and whether the activity is finishing. The tests cover a
 * first sign-in that creates a record, a sign-in to an account that already has one, blank fields,
 * and opening the screen while already signed in.
 */
package ybw.whatsupcricket;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestBase {

    private static void enter(SignIn screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.sign_in_email_input)).setText(email);
        ((EditText) screen.findViewById(R.id.sign_in_password_input)).setText(password);
        // The tests assert right after enter returns, so the click is followed by idle() rather
        // than leaving posted work to run later.
        screen.findViewById(R.id.sign_in_btn).performClick();
        idle();
    }

    @Test
    public void introHasThreePagesAndSigningInWritesANewRecordThenFinishes() {
        SignIn screen = start(SignIn.class, new Intent());
        ViewPager pager = screen.findViewById(R.id.sign_in_intro_pager);
        layOut(pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(findText(pager, "Create groups"));
        assertFalse(screen.isFinishing());

        enter(screen, " Ravi@Example.com ", "secret");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> user = (Map<?, ?>) get("Users/" + uid);
        assertEquals(uid, user.get("user_id"));
        assertEquals("ravi@example.com", user.get("email"));
        assertEquals("Ravi", user.get("name"));
        assertEquals("ravi", user.get("username"));
        // Points are stored as the string "0", not as a number, and the picture starts as an empty
        // string.
        assertEquals("", user.get("dp"));
        assertEquals("0", user.get("points"));
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, so this
        // line is the check that a usable color was stored.
        Color.parseColor((String) user.get("color"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.get("token"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signingInToAnAccountWithARecordLeavesItAsItIs() {
        String uid = addUser("me@example.com", "40");
        Object before = get("Users/" + uid);
        SignIn screen = start(SignIn.class, new Intent());
        enter(screen, "me@example.com", "secret");
        // Comparing the whole value read before and after shows that sign-in did not rewrite any
        // field of an existing record.
        assertEquals(before, get("Users/" + uid));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyFieldOnlyToasts() {
        SignIn screen = start(SignIn.class, new Intent());
        // A whitespace-only email counts as empty, so the email is trimmed before the emptiness
        // check.
        enter(screen, "  ", "secret");
        assertEquals("Please enter your email", lastToast());
        enter(screen, "me@example.com", "");
        assertEquals("Please enter your password", lastToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Neither blank-field attempt signs anyone in or writes anything under Users.
        assertNull(get("Users"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void openedWhileSignedInItJustFinishes() {
        signIn("me@example.com");
        assertTrue(start(SignIn.class, new Intent()).isFinishing());
    }
}
