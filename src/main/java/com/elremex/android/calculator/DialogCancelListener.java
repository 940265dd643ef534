/*
 * Stateless: it ignores the button id and calls cancel, so any cancel listener on the dialog runs
 * just as it would on Back.
 */
package com.elremex.android.calculator;

import android.content.DialogInterface;

/**
 * Button handler that cancels the dialog whose button was clicked.
 */
class DialogCancelListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
};
