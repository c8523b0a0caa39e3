/*
 * Drives the booking screen from the login and menu screens against a local server. A test logs
 * in, taps a menu button and builds the started AdmitActivity from its intent. It then taps rows
 * of the one ListView, which the screen refills with each reply, and presses dialog buttons,
 * running the main looper until each reply shows. A date row opens a confirm dialog, and its
 * positive button books that date. The tests also check that refused choices keep the screen open,
 * and that a lost session or a stopped server closes a screen only once its error is read.
 */
package com.talmeren.hospitalfinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AdmitActivityTest extends ServerTest {
    @Test
    public void menuButtonsOpenTheThreeServicesAndTheHistory() {
        // No login is done here, because the test only reads the intents that the buttons start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.btnReferenced, R.id.btnTransport, R.id.btnDentist};
        // The button order must match the Mode extra: btnReferenced must start mode 0,
        // btnTransport mode 1 and btnDentist mode 2.
        for (int mode = 0; mode < buttons.length; mode++) {
            main.findViewById(buttons[mode]).performClick();
            Intent admit = shadowOf(main).getNextStartedActivity();
            assertEquals(AdmitActivity.class.getName(), admit.getComponent().getClassName());
            // The default of -1 makes a missing extra fail, where a default of 0 would pass for
            // the first button.
            assertEquals(mode, admit.getIntExtra("Mode", -1));
        }
        main.findViewById(R.id.btnHistory).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookingFromTheMenuStandsInTheHistory() {
        // User 1003 has an empty history (HistoryActivityTest checks this), so one history row
        // afterwards can only be this booking.
        MainActivity main = login("1003", "1111");
        main.findViewById(R.id.btnDentist).performClick();
        AdmitActivity admit = opened(main, AdmitActivity.class);
        ListView options = list(admit);
        assertEquals("ترمیم و عصب کشی", options.getAdapter().getItem(0).toString());
        // Each tap replaces the rows of the same ListView in place, which is why options is read
        // again instead of looked up anew.
        tap(admit, 0);
        assertEquals("دکتر صادقی", options.getAdapter().getItem(0).toString());
        tap(admit, 0);
        // The first date row ends with its free places, 2 here.
        assertTrue(options.getAdapter().getItem(0).toString().endsWith("ظرفیت خالی: 2"));

        AlertDialog ask = chooseDate(admit, 0);
        // Confirming sends the booking, and the next dialog to appear is the server's reply.
        AlertDialog done = awaitDialog(() -> confirm(ask));
        assertTrue(message(done).contains("با موفقیت ثبت شد"));
        confirm(done);
        // Pressing the reply dialog's button finishes the screen after a successful booking.
        assertTrue(admit.isFinishing());

        main.findViewById(R.id.btnHistory).performClick();
        ListView history = list(opened(main, HistoryActivity.class));
        assertEquals(1, history.getAdapter().getCount());
        // History rows read service name, then doctor, then date, so only the date part is left
        // unchecked.
        assertTrue(history.getAdapter().getItem(0).toString().startsWith("دندانپزشکی - دکتر صادقی - "));
    }

    @Test
    public void refusedChoicesLeaveTheScreenOpen() {
        MainActivity main = login("1001", "1234");
        main.findViewById(R.id.btnReferenced).performClick();
        AdmitActivity admit = opened(main, AdmitActivity.class);
        // This waits for the departments to load, so that the taps below hit a filled list.
        list(admit);
        tap(admit, 0);
        tap(admit, 0);

        // Declining the date must leave grayLayout hidden, the same state that tap waits for after
        // a reply.
        click(chooseDate(admit, 2), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, admit.findViewById(R.id.grayLayout).getVisibility());

        // date 102 is full
        AlertDialog full = chooseDate(admit, 1);
        assertEquals("ظرفیت این نوبت تکمیل شده است", message(awaitDialog(() -> confirm(full))));
        assertEquals(View.GONE, admit.findViewById(R.id.grayLayout).getVisibility());
        assertFalse(admit.isFinishing());

        main.findViewById(R.id.btnDentist).performClick();
        AdmitActivity dentist = opened(main, AdmitActivity.class);
        ListView departments = list(dentist);
        // department 6 has no doctors
        assertEquals("در این قسمت هیج انتخابی وجود ندارد", message(awaitDialog(() -> departments.performItemClick(null, 1, 1))));
        assertEquals(0, departments.getAdapter().getCount());
        assertFalse(dentist.isFinishing());
    }

    @Test
    public void lostSessionOrServerClosesTheScreen() {
        lostSessionOrServerCloses(R.id.btnTransport, AdmitActivity.class);
    }

    @Test
    public void menuClosesOnceItsErrorIsRead() {
        MainActivity main = login("1001", "1234");
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        // The count is taken before the call, so that the wait picks up the dialog this call
        // causes and not an earlier one.
        int shown = ShadowDialog.getShownDialogs().size();
        // The request is made straight through Api, and the menu from this login must show the
        // error and then close.
        Global.getApi().history();
        closesOnceRead(main, shown, "لطفا دوباره وارد برنامه شوید");

        // A second login is needed because the first menu has already finished.
        MainActivity again = login("1001", "1234");
        server.stop();
        shown = ShadowDialog.getShownDialogs().size();
        Global.getApi().history();
        closesOnceRead(again, shown, "ارتباط با سرور امکان پذیر نمی باشد");
    }

    /** Taps a row and waits for the list that the server answers with. */
    private static void tap(AdmitActivity admit, int position) {
        ListView options = (ListView) admit.findViewById(R.id.lvOptions);
        options.performItemClick(null, position, position);
        // The wait ends as soon as grayLayout is GONE, so it relies on the click making grayLayout
        // visible before it returns.
        await(() -> admit.findViewById(R.id.grayLayout).getVisibility() == View.GONE);
    }

    /** Taps a date and returns the dialog that asks to confirm it. */
    private static AlertDialog chooseDate(AdmitActivity admit, int position) {
        // awaitDialog counts the dialogs shown before the click, so the dialog returned is the one
        // this date causes.
        return awaitDialog(() -> ((ListView) admit.findViewById(R.id.lvOptions)).performItemClick(null, position, position));
    }
}
