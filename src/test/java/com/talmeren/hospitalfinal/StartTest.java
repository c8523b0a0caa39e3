/*
 * Checks what launching the app gives. The manifest's launcher intent must target LoginActivity,
 * and the application theme must be the AppCompat light theme with a dark action bar. The login
 * screen built from that intent must have an action bar, an EditText for the password and
 * grayLayout hidden.
 */
package com.talmeren.hospitalfinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOfTheManifestOpensTheLoginScreenWithTheAppTheme() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        // The screen is built from the launch intent itself, as the launcher would start it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(R.style.Theme_AppCompat_Light_DarkActionBar, context.getApplicationInfo().theme);
        assertNotNull(login.getSupportActionBar());
        assertTrue(login.findViewById(R.id.tvPassword) instanceof EditText);
        assertEquals(View.GONE, login.findViewById(R.id.grayLayout).getVisibility());
    }
}
