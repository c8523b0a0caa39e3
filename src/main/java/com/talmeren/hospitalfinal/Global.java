/*
 * Holds the app-wide Api instance, which is created on first use, along with helpers that show or
 * hide the gray loading overlay and convert digits.
 */
package com.talmeren.hospitalfinal;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

public class Global {
    private static Api api;

    public static Api getApi() {
        if (api == null) api = new Api();
        return api;
    }

    public static void showLoading(Activity activity) {
        // The activity's layout must contain grayLayout; otherwise findViewById returns null and
        // this call throws.
        RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.grayLayout);
        rl.setOnClickListener(fakeOnClick);
        rl.setVisibility(RelativeLayout.VISIBLE);
    }

    public static void hideLoading(Activity activity) {
        RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.grayLayout);
        rl.setVisibility(RelativeLayout.GONE);
    }

    /**
     * Giving the overlay a click listener makes it clickable, so taps on it are absorbed instead
     * of reaching the views beneath.
     */
    private static View.OnClickListener fakeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    // Replaces Persian (extended Arabic-Indic) digits with ASCII digits
    public static String toEn(String input) {
        // Both characters step together ten times. On the second pass, for example, (char) 1777 is
        // replaced by '1'. Other characters pass through unchanged.
        char en = '0', fa = (char) 1776;
        for (int i = 0; i < 10; i++) {
            input = input.replace(fa, en);
            fa++;
            en++;
        }
        return input;
    }
}
