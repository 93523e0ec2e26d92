package com.calvinix.nattinatasha.karolg;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service, which is not part of this project: it shows no ads and
 * hides the ad container, so the screens run without it.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
