package de.alrevio.peppergis.mobile.peppergismobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.EditText;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TermsAndConditionActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.job.MainService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

import stubs.server.StubServer;

/** What the tests share: the server stand-in on 127.0.0.1 and the login through the gate screen. */
public final class TestSupport {

    private static StubServer server;
    private static Properties account;

    private TestSupport() {
    }

    /**
     * Starts the server stand-in once per JVM at the URL the build points the app at (the
     * peppergis.url property); later calls make it forget what earlier tests pushed.
     */
    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            server = new StubServer(URI.create(System.getProperty("peppergis.url")).getPort(), Paths.get("stubs/data")).start();
            account = new Properties();
            try (FileInputStream in = new FileInputStream("stubs/data/user.properties")) {
                account.load(in);
            }
        } else {
            server.reset();
        }
        return server;
    }

    public static String login() {
        return account.getProperty("login");
    }

    public static String password() {
        return account.getProperty("password");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that {@code from} started last, after checking it is of class cls. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, next).setup().get();
        idle();
        return activity;
    }

    /**
     * Makes the app's process-wide statics what a new process has (Robolectric keeps them between
     * tests): no MainService, no queued actions, services not yet started by the dashboard.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(MainService.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(MainService.class, "actions", new LinkedList<>());
        ReflectionHelpers.setStaticField(DashBoardActivity.class, "serviceStarted", false);
    }

    /** The threads that run now, to tell apart those started later. */
    public static Set<Thread> threads() {
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** Waits (bounded) for the plain threads started since {@code before}, such as the immediate sync's. */
    public static void joinThreadsSince(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !(thread instanceof HandlerThread) && thread.getName().startsWith("Thread-")) {
                thread.join(60_000);
            }
        }
    }

    /** Answers the gate screen's login dialog; the screen has asked for it after a 401. */
    public static void answerLoginDialog(final String login, final String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.loginLogin)).setText(login);
        ((EditText) dialog.findViewById(R.id.loginPassword)).setText(password);
        dialog.findViewById(R.id.loginOk).performClick();
        idle();
    }

    /**
     * Does what a user does on a fresh install: opens the app, logs in with the server's account and
     * accepts terms and policy, which opens the dashboard.
     */
    public static TermsAndConditionActivity loginAndAccept() throws IOException {
        server();
        TermsAndConditionActivity gate = Robolectric.buildActivity(TermsAndConditionActivity.class).setup().get();
        idle();
        answerLoginDialog(login(), password());
        gate.findViewById(R.id.mainTermsAndConditionsChecked).performClick();
        gate.findViewById(R.id.mainPolicyChecked).performClick();
        gate.findViewById(R.id.mainAccept).performClick();
        return gate;
    }
}
