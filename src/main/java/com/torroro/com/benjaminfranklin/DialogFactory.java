/*
 * Builds the screens' dialogs. The buttons variant reuses the plain alert, whose OK button has no
 * listener and so just closes it. The progress dialog is an indeterminate spinner. Every prepare
 * method goes to the empty prepareDialog.
 */
package com.torroro.com.benjaminfranklin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The screens' dialog 0: a message with an OK button, or a progress dialog while work runs.
 */
public final class DialogFactory {
	private DialogFactory() {
	}

	public static Dialog createDialog(final Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setPositiveButton(R.string.ok, null)
				.create();
	}

	/** Nothing changes between showings. */
	public static void prepareDialog(final Dialog dialog) {
	}

	public static Dialog createButtonsDialog(final Context context) {
		return createDialog(context);
	}

	public static void prepareButtonsDialog(final Dialog dialog) {
		prepareDialog(dialog);
	}

	public static Dialog createProgressDialog(final Context context) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		// Not cancelable, so the back key can't close it and only code can end it while the work
		// runs.
		dialog.setCancelable(false);
		return dialog;
	}

	public static void prepareProgressDialog(final Dialog dialog) {
		prepareDialog(dialog);
	}
}
