/*
 * Builds and shows alert dialogs titled with the information label. The overloads that take a
 * resource id look up the text and call the String versions.
 */
package com.obvalix.lotterywinner.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obvalix.lotterywinner.R;

/**
 * Message boxes with an OK button.
 */
public class DialogFactory {

	public static void showMessage(Context context, String message) {
		// A null listener on OK means the button only closes the dialog.
		new AlertDialog.Builder(context).setTitle(R.string.label_information).setMessage(message)
				.setPositiveButton(R.string.label_OK, null).show();
	}

	public static void showMessage(Context context, int messageId) {
		showMessage(context, context.getString(messageId));
	}

	/**
	 * OK runs the listener; with confirm, a Cancel button that does nothing is added.
	 */
	public static void showMessage(Context context, int messageId, boolean confirm, DialogInterface.OnClickListener okListener) {
		showMessage(context, context.getString(messageId), confirm, okListener);
	}

	public static void showMessage(Context context, String message, boolean confirm, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.label_information)
				.setMessage(message).setPositiveButton(R.string.label_OK, okListener);
		if (confirm) {
			// Cancel has no listener, so it just closes the dialog without calling okListener.
			builder.setNegativeButton(R.string.label_cancel, null);
		}
		builder.show();
	}
}
