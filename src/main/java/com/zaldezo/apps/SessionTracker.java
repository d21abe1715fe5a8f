package com.zaldezo.apps;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen's session, from onResume to onPause: the dialogs shown in it are dismissed when it
 * ends.
 */
public class SessionTracker {

    private final List<Dialog> dialogs = new ArrayList<Dialog>();
    // Set once a dialog was shown in the current session.
    private boolean dialogShown;

    public void startSession() {
        // Clears only the flag. The dialog list is emptied by endSession.
        dialogShown = false;
    }

    /**
     * Dismisses the dialogs shown in this session.
     */
    public void endSession() {
        for (Dialog dialog : dialogs) {
            // The list also holds dialogs the user already closed. Dismissing them again has no
            // effect.
            dialog.dismiss();
        }
        dialogs.clear();
    }

    /**
     * Shows the dialog and keeps it until the session ends.
     */
    public void attachDialog(Dialog dialog) {
        dialogs.add(dialog);
        dialog.show();
        // Stays true after the dialog closes, until the next startSession.
        dialogShown = true;
    }

    /**
     * True when a dialog (such as the rating prompt) was already shown in this session, so no
     * further prompt is shown.
     */
    public boolean isPromptDisabled() {
        return dialogShown;
    }
}
