/*
 * Covers the login screen. Persian digits log in as the same account, and a wrong password shows
 * the reason in a dialog. A login answered with the version set through the hospital.version
 * property shows an update dialog, whose button starts an ACTION_VIEW intent. A stopped server
 * gives a connection message and starts nothing. The show-password switch toggles the password's
 * masking.
 */
package com.talmeren.hospitalfinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends ServerTest {
    @Test
    public void persianDigitsLogInAndOpenTheMenu() {
        // These are 1001 and 1234 written in Persian digits, and reaching the menu shows that they
        // log in as that account.
        MainActivity main = login("۱۰۰۱", "۱۲۳۴");
        assertTrue(main.findViewById(R.id.btnHistory).isShown());
    }

    @Test
    public void failedLoginsShowWhy() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.tvUsername)).setText("1001");
        ((TextView) login.findViewById(R.id.tvPassword)).setText("4321");
        assertEquals("نام کاربری یا رمز عبور اشتباه است", message(awaitDialog(() -> login.findViewById(R.id.btnLogin).performClick())));

        // The property is set before this login is answered, and ServerTest's teardown clears it
        // so that later tests get the default again.
        System.setProperty("hospital.version", "1.8");
        ((TextView) login.findViewById(R.id.tvPassword)).setText("1234");
        AlertDialog update = awaitDialog(() -> login.findViewById(R.id.btnLogin).performClick());
        assertTrue(message(update).contains("به روز رسانی"));
        confirm(update);
        Intent site = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://203.0.113.10/", site.getDataString());

        server.stop();
        assertEquals("ارتباط با سرور دچار مشکل شده است لطفا دوباره سعی کنید",
                message(awaitDialog(() -> login.findViewById(R.id.btnLogin).performClick())));
        // The ACTION_VIEW intent was already taken by getNextStartedActivity, so null here means
        // the failed attempt started nothing.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void showPasswordSwitchShowsThePasswordAndHidesItAgain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView password = (TextView) login.findViewById(R.id.tvPassword);
        SwitchCompat show = (SwitchCompat) login.findViewById(R.id.swShowPassword);
        show.performClick();
        // A null transformation method means the password shows as plain text.
        assertNull(password.getTransformationMethod());
        show.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
