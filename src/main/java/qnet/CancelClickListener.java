/*
 * View click listener that captures a DialogHandler, an EditText, a DialogCallback and an
 * AlertDialog when it is built, and on each click passes all four plus the clicked view to the
 * handler's retryTrialInput.
 */
package qnet;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class CancelClickListener implements View.OnClickListener {
	private final DialogHandler owner;
	private final EditText input;
	private final DialogCallback listener;
	private final AlertDialog dialog;

	public CancelClickListener(final DialogHandler owner, final EditText textInformation, final DialogCallback creatories, final AlertDialog alertDialog) {
		this.owner = owner;
		this.input = textInformation;
		this.listener = creatories;
		this.dialog = alertDialog;
	}

	public final void onClick(final View v) {
		this.owner.retryTrialInput(input, listener, dialog, v);
	}
}
