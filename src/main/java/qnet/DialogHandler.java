/*
 * Declares the dialog button handlers: two retries that take the input field, callback, dialog and
 * view, a dismissal, and a tap on an extra item.
 */
package qnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/** Handles the buttons of the package's dialogs. */
public interface DialogHandler {
    void retryTrialInput(EditText input, DialogCallback callback, AlertDialog dialog, View view);

    void retryWithText(EditText input, DialogCallback callback, AlertDialog dialog, View view);

    void markDismissed(DialogInterface dialog, int which);

    void onExtraTapped(DialogItem item, DialogInterface dialog, int which);
}
