package com.elnonix.extra.full;

import android.content.Context;

public class MyPolicy {
    /**
     * Called on first run and from privacyPopup. Its body is empty, so both calls do nothing.
     */
    public static void showCoolLinks(Context context) {
    }
}
