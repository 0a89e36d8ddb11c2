/*
 * Robolectric tests of ApiHelper.ShowOnline. Each test writes a JSON config or an HTML page into a
 * temp folder, serves it from a local HTTP server and points the mx.config system property at it.
 * It then checks the dialog that appears: its texts, colors and cancelability, and what each
 * button's event string does. setUp builds a fresh Activity, folder and server for every test, and
 * tearDown stops the server. The config helper starts from one full config and overrides keys, and
 * show waits until a new dialog is counted before returning it.
 */
package com.mx.peldetra.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import Alpaca.diy_Mx.ApiHelper;
import host.AppStart;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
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
public class MxDialogTest {
    private Activity activity;
    private Path docs;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        docs = Files.createTempDirectory("docs");
        server = new StubServer(docs.resolve("appinfo.txt"), docs);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The config with the given keys changed, as key, value pairs. */
    private static String config(Object... changes) throws Exception {
        // Baseline with every switch and all three buttons on, each event "无", and HTML in 标题 and
        // 信息 that the expected screen shows as plain lines.
        JSONObject json = new JSONObject()
                .put("总开关", true).put("点击外部关闭弹窗", false)
                .put("标题", "<b>公告</b>").put("信息", "第一行<br>第二行").put("主题颜色", "#3F51B5")
                .put("中立按钮", true).put("中立按钮文本", "中立").put("中立按钮事件", "无")
                .put("取消按钮", true).put("取消按钮文本", "取消").put("取消按钮事件", "无")
                .put("确定按钮", true).put("确定按钮文本", "确定").put("确定按钮事件", "无");
        // The changes alternate key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException; config("中立按钮", false) changes just one key.
        for (int i = 0; i < changes.length; i += 2) {
            json.put((String) changes[i], changes[i + 1]);
        }
        return json.toString();
    }

    /** Serves the page under the file name, shows it online and waits for its dialog. */
    private Dialog show(String file, String page) throws Exception {
        Files.writeString(docs.resolve(file), page);
        System.setProperty("mx.config", server.url() + file);
        // Counting before the call makes the wait end only on a newly shown dialog, not on one
        // left by an earlier show in the same test.
        int shown = ShadowDialog.getShownDialogs().size();
        ApiHelper.ShowOnline(activity);
        // idleUntil gives up after about 5 seconds, in which case the latest dialog returned may
        // be an older one.
        AppStart.idleUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        return ShadowDialog.getLatestDialog();
    }

    private static Button button(Dialog dialog, String text) {
        return (Button) AppStart.find(dialog.getWindow().getDecorView(),
                v -> v instanceof Button && ((Button) v).getText().toString().equals(text));
    }

    @Test
    public void configShowsItsDialogAndMasterSwitchNone() throws Exception {
        // Shown first with 总开关 false; the later count of exactly one shown dialog proves that this
        // config showed none.
        Files.writeString(docs.resolve("off.json"), config("总开关", false));
        System.setProperty("mx.config", server.url() + "off.json");
        ApiHelper.ShowOnline(activity);
        Dialog dialog = show("config.json", config("中立按钮", false, "取消按钮文本", "关闭", "点击外部关闭弹窗", true));

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The expected screen is app name, version name with code in brackets, title, message
        // lines, then only visible buttons: 中立 is switched off and 取消 relabelled.
        assertEquals("== dialog\nUNIDF6513F\n1.0.3(103)\n公告\n第一行\n第二行\n[关闭]\n[确定]\n", AppStart.screen());
        // 点击外部关闭弹窗 set to true is expected to make the dialog cancelable.
        assertTrue(shadowOf(dialog).isCancelable());
        Button positive = button(dialog, "确定");
        // The theme color is expected as the positive button's plain ColorDrawable background.
        assertEquals(Color.parseColor("#3F51B5"), ((ColorDrawable) positive.getBackground()).getColor());
    }

    @Test
    public void closingTipAndWrongEvents() throws Exception {
        // The 提示 prefix is expected to toast the rest of the string, 退出 to finish the activity and
        // 无 only to dismiss the dialog.
        Dialog dialog = show("config.json", config("中立按钮事件", "无", "取消按钮事件", "退出", "确定按钮事件", "提示欢迎回来"));
        button(dialog, "确定").performClick();
        assertEquals("欢迎回来", ShadowToast.getTextOfLatestToast());
        button(dialog, "取消").performClick();
        assertTrue(activity.isFinishing());
        button(dialog, "中立").performClick();
        assertFalse(dialog.isShowing());

        // 打开 with nothing after it is expected to be treated as a bad event and toast the config
        // error text.
        dialog = show("wrong.json", config("确定按钮事件", "打开"));
        button(dialog, "确定").performClick();
        assertEquals("糟糕，弹窗配置错误！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlAndQqEventsStartTheirIntents() throws Exception {
        // 访问 opens the URL after it; QQ名片 and QQ群 build mqqapi card links that carry the number as
        // uin, with different parameter orders.
        Dialog dialog = show("config.json", config("中立按钮事件", "访问https://example.com/page",
                "取消按钮事件", "QQ名片10001", "确定按钮事件", "QQ群20002"));
        button(dialog, "中立").performClick();
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
        button(dialog, "取消").performClick();
        assertEquals("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=10001&card_type=person&source=qrcode",
                shadowOf(activity).getNextStartedActivity().getDataString());
        button(dialog, "确定").performClick();
        assertEquals("mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&source=qrcode&uin=20002",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // QQ咨询 is expected to build an mqqwpa chat link instead.
        dialog = show("chat.json", config("确定按钮事件", "QQ咨询30003"));
        button(dialog, "确定").performClick();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=30003", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void sharedDocPagesAreReadBetweenTheMarkers() throws Exception {
        // Both missing files get 404 from the server; the later count of exactly one dialog checks
        // that neither request showed a dialog.
        for (String missing : new String[]{"sharechain.qq.com.missing", "share.weiyun.com.missing"}) {
            System.setProperty("mx.config", server.url() + missing);
            ApiHelper.ShowOnline(activity);
        }
        // Only the JSON between the //配置开始 and //配置结束 paragraphs is expected to be read, with the
        // surrounding HTML ignored.
        show("sharechain.qq.com.html", "<html><p>说明</p><p>//配置开始</p><p>" + config("标题", "文档一")
                + "</p><p>//配置结束</p></html>");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(AppStart.screen().contains("\n文档一\n"));

        // An earlier start marker inside a div, with no JSON after it, must be passed over so that
        // the config in the later paragraph is used.
        show("share.weiyun.com.html", "<html><div>//配置开始 写在下面</div><p>//配置开始</p><p>" + config("标题", "文档二")
                + "</p><p>//配置结束</p></html>");
        assertTrue(AppStart.screen().contains("\n文档二\n"));
    }
}
