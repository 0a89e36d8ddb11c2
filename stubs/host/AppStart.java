package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import uni.UNIDF6513F.MainActivity;

/**
 * The app's start in its host: Robolectric launches the launcher Activity with the stand-in server
 * of stubs/ running and pointed at, then prints what the screen shows. With -Dcard=... that card is
 * typed into the login dialog and 登录 is pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Path data = Path.of("stubs", "data").toAbsolutePath();
        StubServer server = new StubServer(data.resolve("appinfo.txt"), data);
        System.setProperty("yz.host", server.url());
        System.setProperty("mx.config", server.url() + "config.json");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            idleUntil(() -> ShadowDialog.getShownDialogs().size() >= 3);
            String card = System.getProperty("card");
            if (card != null) {
                AlertDialog login = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
                editText(login).setText(card);
                login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idleUntil(() -> true);
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println(screen());
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds, or for 5 seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every dialog showing, buttons in brackets. */
    public static String screen() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                out.append("== dialog").append(shadowOf(dialog).isCancelable() ? "" : " (not cancelable)").append('\n');
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    /** The first view in a view tree that matches. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The card field of local's login dialog. */
    public static EditText editText(Dialog dialog) {
        return (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof Button) {
            out.append("[").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
    }
}
