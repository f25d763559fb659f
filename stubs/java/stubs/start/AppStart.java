// Start command for development: opens the app as Android would, against the server stand-in, and prints its first screen.
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.nio.file.Paths;

import stubs.server.StubServer;

/**
 * Run with {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}: starts the
 * server stand-in on 127.0.0.1 at the port of the peppergis.url property, launches the manifest's
 * launcher activity on Robolectric's Android and prints the texts the first screen shows (and those
 * of a dialog on top of it, such as the login dialog on a fresh install).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(URI.create(System.getProperty("peppergis.url")).getPort(), Paths.get("stubs/data")).start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            StringBuilder out = new StringBuilder("Server stand-in at ").append(server.getUrl()).append('\n');
            out.append("Screen ").append(activity.getClass().getSimpleName()).append(":\n");
            int shown = out.length();
            texts(activity.getWindow().getDecorView(), out);
            if (out.length() == shown) {
                out.append("  (no text shown)\n");
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                out.append("Dialog:\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
            System.out.print(out);
        } finally {
            server.stop();
        }
    }

    /** Appends each shown text of the tree (an empty field by its hint), one a line. */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() > 0) {
                out.append("  ").append(text).append('\n');
            } else if (textView.getHint() != null) {
                out.append("  [").append(textView.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
