/*
 * Keeps the activity it was given; trackGame and trackEvent accept their arguments and do nothing
 * with them.
 */
package com.ralbemex.game;

import android.app.Activity;

public class CashtreeManager {
    private Activity mActivity = null;

    public CashtreeManager(Activity activity) {
        this.mActivity = activity;
    }

    public void trackGame(String name, String code) {
    }

    public void trackEvent(String name, String primaryKey) {
    }
}
