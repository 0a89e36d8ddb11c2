/*
 * Checks local.load when nothing listens at yz.host. The test expects an error toast and a 解决方案
 * notice that both carry the ConnectException, with the first dialog still showing.
 */
package yz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import host.AppStart;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Apart from LocalTest: the solution notice shows only while local has had no app info. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerDownTest {

    @Test
    public void unreachableServerShowsDefaultNoticeAndError() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and closing the socket frees it again, so a
        // later connection to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("yz.host", "http://127.0.0.1:" + port + "/");
        local.load(Robolectric.buildActivity(Activity.class).setup().get());
        // With an always-true condition, idleUntil skips its wait loop and just runs pending
        // main-looper work once.
        AppStart.idleUntil(() -> true);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("异常：java.net.ConnectException"));
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("解决方案", shadowOf(notice).getTitle());
        assertTrue(shadowOf(notice).getMessage().toString()
                .startsWith("链接服务器失败，请联系客服处理。\n\n错误信息：java.net.ConnectException"));
        assertTrue(ShadowDialog.getShownDialogs().get(0).isShowing());
    }
}
