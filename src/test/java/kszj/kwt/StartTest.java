/*
 * Checks the app's first two screens. Logo ignores Back and, after at least two seconds of real
 * time, finishes and starts Login. Login refuses to submit while the user name or password is
 * empty, and stays open.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubRunner;

/** The start: Logo, then Login's own checks of the form. */
@RunWith(StubRunner.class)
public class StartTest {

    @Test
    public void logoSwallowsBackAndOpensLoginAfterTwoSeconds() throws Exception {
        // The clock is read before the build, so the elapsed check covers the whole wait in until.
        long t0 = System.currentTimeMillis();
        Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
        assertTrue(logo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(logo.isFinishing());
        assertNull(shadowOf(logo).peekNextStartedActivity());
        until(logo::isFinishing);
        assertTrue(System.currentTimeMillis() - t0 >= 2000);
        Intent it = shadowOf(logo).getNextStartedActivity();
        assertEquals(Login.class.getName(), it.getComponent().getClassName());
    }

    @Test
    public void loginRefusesAnEmptyUserNameAndAnEmptyPassword() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.login).performClick();
        // The user name is checked first, so with both fields empty only its toast appears.
        assertEquals("请输入用户名", toast());
        ((EditText) login.findViewById(R.id.username)).setText("zhangsan");
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入密码", toast());
        assertFalse(login.isFinishing());
    }
}
