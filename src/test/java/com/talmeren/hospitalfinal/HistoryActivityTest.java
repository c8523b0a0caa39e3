/*
 * Checks the history screen against a local server. Each test logs in through the login screen,
 * opens HistoryActivity with the menu's History button and waits for its list to fill. The tests
 * check each row's background colour by booking state and the colour legend. They also check that
 * a long press asks to cancel a booking, and that confirming removes it and reloads the list.
 * Other cases cover a cancel refused after the booking was removed by a direct HTTP request, an
 * empty history, and a lost session or stopped server.
 */
package com.talmeren.hospitalfinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HistoryActivityTest extends ServerTest {
    @Test
    public void historyListsTheBookingsColouredByState() {
        HistoryActivity history = openHistory("1001", "1234");
        ListView rows = list(history);
        // bookings 1, 2 and 4 of data.txt: a passed date, a date the clinic cancelled, one that stands
        int[] colours = {Color.parseColor("#454e59"), Color.RED, Color.parseColor("#00cc00")};
        assertEquals(colours.length, rows.getAdapter().getCount());
        for (int i = 0; i < colours.length; i++) {
            // A null convertView makes the adapter build a fresh row, whose background holds the
            // state colour.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(colours[i], ((ColorDrawable) row.getBackground()).getColor());
        }

        // Row 0 is the booking whose date has passed, and a plain tap on it shows a dialog whose
        // message contains the checked phrase.
        assertTrue(message(awaitDialog(() -> rows.performItemClick(null, 0, 0))).contains("نگه دارید"));
        // the colour legend names each colour that the rows take
        history.findViewById(R.id.textView4).performClick();
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        // The first child of the dialog's content view holds one view per colour.
        ViewGroup entries = (ViewGroup) ((ViewGroup) legend.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < colours.length; i++) {
            // The index runs backwards: when i is 0 it checks child 2, and when i is 2 it checks
            // child 0.
            assertEquals(colours[i], ((ColorDrawable) entries.getChildAt(colours.length - 1 - i).getBackground()).getColor());
        }
    }

    @Test
    public void cancellingRemovesTheBookingOnTheServerAndReloads() {
        HistoryActivity history = openHistory("1001", "1234");
        ListView rows = list(history);
        // Row 2 is the booking that still stands.
        AlertDialog ask = longPress(rows, 2);
        AlertDialog done = awaitDialog(() -> confirm(ask));
        assertTrue(message(done).contains("با موفقیت حذف شد"));
        // The count drops from 3 to 2 only once the list has been fetched again, so this wait
        // covers the reload.
        await(() -> rows.getAdapter().getCount() == 2);
        // A fresh screen also shows 2 rows, which proves the cancel held on the server and not
        // only in the adapter.
        assertEquals(2, list(openHistory("1001", "1234")).getAdapter().getCount());
    }

    @Test
    public void refusedOrEmptyHistoryShowsWhy() throws IOException {
        HistoryActivity history = openHistory("1001", "1234");
        ListView rows = list(history);
        // Declining the cancel leaves all 3 rows and sends nothing that would change them.
        click(longPress(rows, 0), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals(View.GONE, history.findViewById(R.id.grayLayout).getVisibility());

        // Booking 1 is row 0, so the long press below now names a booking that no longer exists.
        removeElsewhere(1);
        AlertDialog ask = longPress(rows, 0);
        assertEquals("نوبتی با این شماره برای شما ثبت نشده است", message(awaitDialog(() -> confirm(ask))));
        assertEquals(View.GONE, history.findViewById(R.id.grayLayout).getVisibility());

        // openHistory does not wait for the list, so the count is taken first to catch the dialog
        // that the empty reply shows.
        int shown = ShadowDialog.getShownDialogs().size();
        HistoryActivity empty = openHistory("1003", "1111");
        assertEquals("در این قسمت هیج انتخابی وجود ندارد", message(awaitDialog(shown)));
        // list() would time out here, because it waits for more than 0 rows.
        assertEquals(0, ((ListView) empty.findViewById(R.id.lvOptions)).getAdapter().getCount());
    }

    @Test
    public void lostSessionOrServerClosesTheHistoryOnceRead() {
        lostSessionOrServerCloses(R.id.btnHistory, HistoryActivity.class);
    }

    private static HistoryActivity openHistory(String username, String password) {
        MainActivity main = login(username, password);
        main.findViewById(R.id.btnHistory).performClick();
        return opened(main, HistoryActivity.class);
    }

    private static AlertDialog longPress(ListView rows, int position) {
        // ListView has no call that performs a long press, so the listener is invoked directly,
        // with the row position given as both position and id.
        return awaitDialog(() -> rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, position));
    }

    /** Cancels a booking as another device of the same user does, with the app's session cookie. */
    private void removeElsewhere(int index) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getPort() + "/api.aspx?api=remove").openConnection();
        // With output enabled, HttpURLConnection sends the form body as a POST.
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(("index=" + index).getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
