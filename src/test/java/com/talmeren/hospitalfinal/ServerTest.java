package com.talmeren.hospitalfinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import hospital.HospitalServer;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the hospital server's stand-in (stubs/) for each test and points Api's address setting
 * at it. Api answers on its own thread, so the helpers run the main looper until the screen shows
 * the reply.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected HospitalServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port. getPort gives the one bound.
        server = new HospitalServer(0);
        // Set before any activity is built, so every Api request goes to this server.
        System.setProperty("hospitalfinal.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
        // A test may set this, so it is cleared to give the next test the default version.
        System.clearProperty("hospital.version");
    }

    protected static void await(BooleanSupplier condition) {
        // Times out after 15 seconds. Each round idles the main looper so that work posted from
        // Api's thread runs.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs work posted together with the reply that met the condition.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the action and waits for the dialog that it shows. */
    protected static AlertDialog awaitDialog(Runnable action) {
        // Counted before the action, since the action may show the dialog at once.
        int shown = ShadowDialog.getShownDialogs().size();
        action.run();
        return awaitDialog(shown);
    }

    /** Waits for a dialog after the given count of those shown so far. */
    protected static AlertDialog awaitDialog(int shown) {
        await(() -> ShadowDialog.getShownDialogs().size() > shown);
        // The cast fails if the newest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so that work the button's listener posted runs before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    protected static void confirm(AlertDialog dialog) {
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Logs in on the login screen, as a user does, and opens the menu that it starts. */
    protected static MainActivity login(String username, String password) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.tvUsername)).setText(username);
        ((TextView) login.findViewById(R.id.tvPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Peek leaves the intent in place for getNextStartedActivity below.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // MainActivity is built with the intent login started, so its extras arrive.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Waits for the error dialog after the given count; the screen stays open until it is read. */
    protected static void closesOnceRead(Activity activity, int shown, String expected) {
        AlertDialog error = awaitDialog(shown);
        assertEquals(expected, message(error));
        // The screen must stay open until the error is confirmed.
        assertFalse(activity.isFinishing());
        confirm(error);
        assertTrue(activity.isFinishing());
    }

    /**
     * Drops the session, then stops the server: each time, the screen that the menu's button opens
     * shows why and closes once that is read.
     */
    protected void lostSessionOrServerCloses(int button, Class<? extends Activity> screen) {
        MainActivity main = login("1001", "1234");
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        main.findViewById(button).performClick();
        // Counted before opened builds the screen, because the screen's request and its error
        // dialog can start during setup.
        int shown = ShadowDialog.getShownDialogs().size();
        closesOnceRead(opened(main, screen), shown, "لطفا دوباره وارد برنامه شوید");

        server.stop();
        main.findViewById(button).performClick();
        shown = ShadowDialog.getShownDialogs().size();
        closesOnceRead(opened(main, screen), shown, "ارتباط با سرور امکان پذیر نمی باشد");
    }

    /** The screen's list, once a reply has filled it. */
    protected static ListView list(Activity activity) {
        ListView options = (ListView) activity.findViewById(R.id.lvOptions);
        // Waits for at least one row. An empty reply never passes and times out after 15 seconds.
        await(() -> options.getAdapter().getCount() > 0);
        return options;
    }

    /** Opens the screen that the last click of the activity started. */
    protected static <T extends Activity> T opened(Activity from, Class<T> type) {
        // Each started intent is taken once. A second call for the same click gives null, and the
        // next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
