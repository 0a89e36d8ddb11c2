/*
 * Robolectric tests of local.load against a local HTTP server whose api.php answers apk_qr with
 * APP_INFO's fields and refuses login, trial and unbind with fixed messages. serve writes a
 * changed copy of APP_INFO, starts a server on it and points yz.host there. load runs local.load
 * once and returns the first dialog shown, the login dialog. The tests check the card check and
 * the saved card file, the notice and update dialogs, and which login buttons the app info
 * switches. tearDown relies on serve having run, since that is the only place server is set.
 */
package yz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import host.AppStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocalTest {
    /**
     * Served one field per line. The tests use index 0 as the version compared for updates, 1 as
     * the notice text, 3 as the update message and 4 as the forced-update switch. Indexes 7 and 9
     * are the URLs the notice buttons open, and 10 and 11 switch the login's paste and unbind
     * buttons.
     */
    private static final String[] APP_INFO = {"1.0", "今日公告", "https://example.com/update", "修复问题", "no", "30",
            "购买卡密", "https://example.com/buy", "加入QQ群", "https://example.com/group", "1", "yes"};
    private Activity activity;
    private StubServer server;
    private Path appInfo;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Serves the app info with the given fields changed, as field index, value pairs. */
    private void serve(Object... changes) throws Exception {
        // Copying keeps APP_INFO unchanged for later calls and tests.
        String[] fields = Arrays.copyOf(APP_INFO, APP_INFO.length);
        for (int i = 0; i < changes.length; i += 2) {
            // The changes alternate an Integer index and a String value: serve(0, "2.0", 4, "yes")
            // serves version 2.0 with field 4 set to yes.
            fields[(Integer) changes[i]] = (String) changes[i + 1];
        }
        // A fresh temp folder each call, so a test that serves twice gets a new server and must
        // stop the old one first.
        Path dir = Files.createTempDirectory("stub");
        appInfo = dir.resolve("appinfo.txt");
        Files.write(appInfo, List.of(fields));
        server = new StubServer(appInfo, dir);
        System.setProperty("yz.host", server.url());
    }

    private AlertDialog load() throws Exception {
        local.load(activity);
        AppStart.idleUntil(() -> true);
        // Index 0 is the login dialog only while no earlier dialog is recorded, which is why the
        // tests reset ShadowDialog before each later load.
        return (AlertDialog) ShadowDialog.getShownDialogs().get(0);
    }

    private static List<Dialog> titled(String title) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> title.equals(shadowOf((AlertDialog) d).getTitle())).toList();
    }

    @Test
    public void loginPostsSavedCardAndIsRefused() throws Exception {
        serve();
        AlertDialog login = load();
        // A value like abcd is expected to be rejected before any request, with the 请输入卡号 toast
        // and no card.txt written.
        AppStart.editText(login).setText("abcd");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true);
        assertEquals("请输入卡号。", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getFileStreamPath("card.txt").exists());

        AppStart.editText(login).setText("CARD-123456");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true);
        assertEquals("卡号不存在或已失效", ShadowToast.getTextOfLatestToast());
        // The card is expected to be saved to card.txt before the server's refusal arrives, and
        // the login dialog stays up after it.
        assertEquals("CARD-123456", Files.readString(activity.getFileStreamPath("card.txt").toPath()));
        assertTrue(login.isShowing());

        ShadowToast.reset();
        ShadowDialog.reset();
        // A reload with the saved card is expected to send it without a click: the refusal toast
        // returns and the field is prefilled.
        AlertDialog next = load();
        assertEquals("卡号不存在或已失效", ShadowToast.getTextOfLatestToast());
        assertEquals("CARD-123456", AppStart.editText(next).getText().toString());
        assertTrue(next.isShowing());
    }

    @Test
    public void trialIsRefusedAndUnbindAnswerToasted() throws Exception {
        serve();
        AlertDialog login = load();
        login.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppStart.idleUntil(() -> true);
        assertEquals("试用已结束", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());

        login.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppStart.idleUntil(() -> true);
        assertEquals("解绑失败：卡号未绑定本设备", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noticeButtonsOpenTheirUrlsAndNoticeShowsOnce() throws Exception {
        serve();
        load();
        AlertDialog notice = (AlertDialog) titled("公告信息").get(0);
        assertEquals("今日公告", shadowOf(notice).getMessage());
        // The negative button is expected to open index 7's URL as an ACTION_VIEW intent, and the
        // positive button index 9's.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://example.com/buy", buy.getDataString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://example.com/group", shadowOf(activity).getNextStartedActivity().getDataString());

        ShadowDialog.reset();
        load();
        // A second load of the same notice must show none, so local has to remember that the
        // notice was already shown.
        assertTrue(titled("公告信息").isEmpty());
    }

    @Test
    public void updateAsksUnlessForcedWhereLaterIsGone() throws Exception {
        // Version 2.0 is served, so an update is offered with a 下次再说 button.
        serve(0, "2.0");
        load();
        AlertDialog update = (AlertDialog) titled("版本更新").get(0);
        assertEquals("修复问题", shadowOf(update).getMessage());
        assertEquals("下次再说", update.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Stopped before serve overwrites the server field, which would otherwise leave this
        // server running.
        server.stop();

        // Field 4 set to yes forces the update: 现在更新 stays and the later button is not visible.
        serve(0, "2.0", 4, "yes");
        ShadowDialog.reset();
        activity.deleteFile("ggmd5.txt");
        load();
        update = (AlertDialog) titled("版本更新").get(0);
        assertEquals("现在更新", update.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertNotEquals(View.VISIBLE, update.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        server.stop();
        // Served version 1.0 is expected to offer no update.
        serve();
        ShadowDialog.reset();
        load();
        assertTrue(titled("版本更新").isEmpty());

        server.stop();
        serve(0, "3.0");
        // Cut to the first five lines after the server has started; apk_qr reads the file on each
        // request, so even this short answer must still offer the 3.0 update exactly once.
        Files.write(appInfo, Files.readAllLines(appInfo).subList(0, 5));
        ShadowDialog.reset();
        load();
        assertEquals(1, titled("版本更新").size());
    }

    @Test
    public void appInfoSwitchesPasteAndUnbindButtons() throws Exception {
        // Field 10 set to "0" and field 11 set to "no" are expected to hide unbind, leaving its
        // space, and to turn the neutral button into 黏贴.
        serve(10, "0", 11, "no");
        AlertDialog login = load();
        assertEquals(View.INVISIBLE, login.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("黏贴", login.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("card", "PASTED-CARD"));
        // 黏贴 is expected to copy the clipboard's primary clip text into the card field.
        login.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("PASTED-CARD", AppStart.editText(login).getText().toString());
    }
}
