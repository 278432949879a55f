package com.elnonix.extra.full;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class MyPolicy {
    /**
     * Called on first run and from privacyPopup. Shows the policy links in a dialog; a tap on a
     * link opens it in the browser.
     */
    public static void showCoolLinks(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.policy_title)
                .setMessage(context.getText(R.string.policy_links))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        ((TextView) dialog.findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());
    }
}
