/*
 * Launches MainActivity against a local HTTP server that serves a twelve-line app info file. It
 * checks that local's login dialog is shown first and the app info's notice second.
 */
package uni.UNIDF6513F;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import host.AppStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsLoginAndAsksForAppInfo() throws Exception {
        Path dir = Files.createTempDirectory("stub");
        // Index 1 holds the notice text expected in the second dialog; the blank fields leave the
        // update message and the notice links empty.
        Files.write(dir.resolve("appinfo.txt"), List.of("1.0", "今日公告", "", "", "no", "30", "", "", "", "", "1", "yes"));
        StubServer server = new StubServer(dir.resolve("appinfo.txt"), dir);
        // Both system properties point at this one server; config.json is never written into dir,
        // so that request gets a 404.
        System.setProperty("yz.host", server.url());
        System.setProperty("mx.config", server.url() + "config.json");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Waits up to about 5 seconds for the login and notice dialogs; the order of
            // getShownDialogs is relied on below.
            AppStart.idleUntil(() -> ShadowDialog.getShownDialogs().size() >= 2);

            AlertDialog login = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
            assertEquals("用户登录", shadowOf(login).getTitle());
            assertEquals("登录", login.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            assertEquals("解绑", login.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            assertEquals("试用", login.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
            // The login dialog must not be cancelable, so it cannot be dismissed without using one
            // of its buttons.
            assertFalse(shadowOf(login).isCancelable());
            assertTrue(login.isShowing());

            AlertDialog notice = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
            assertEquals("今日公告", shadowOf(notice).getMessage());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
