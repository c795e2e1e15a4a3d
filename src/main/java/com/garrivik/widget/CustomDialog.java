/*
 * Builds a title-less dialog window from a layout holding a title text, a message text and two
 * buttons. Builder collects texts and listeners, and create() fills the views and wires each
 * button through setButton. A button whose text was never set is hidden. Any click runs that
 * button's listener, if present, and then dismisses the dialog.
 */
package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.medicalcircle.br.R;

/**
 * A message dialog with a title and up to two buttons, built by {@link Builder}. Either button
 * closes the dialog after calling its listener.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		// The window feature must be requested before setContentView; asking after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_custom);
	}

	/**
	 * Shows the button with text, or hides it when text is null. A click calls the listener (if
	 * any) with which, then closes the dialog when dismiss is true.
	 */
	static void setButton(final Dialog dialog, int id, String text,
			final DialogInterface.OnClickListener listener, final int which, final boolean dismiss) {
		Button button = (Button) dialog.findViewById(id);
		// Null text means the button was never configured, so a builder without setNegativeButton
		// shows only the positive button.
		if (text == null) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener the button still closes the dialog.
				if (listener != null) {
					listener.onClick(dialog, which);
				}
				if (dismiss) {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * The setters return void, so calls can't be chained, and every field stays null until set.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Only a resource-id title is accepted; the string is resolved at once with the builder's
		 * context.
		 */
		public void setTitle(int title) {
			this.title = context.getString(title);
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setMessage(int message) {
			this.message = context.getString(message);
		}

		public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
		}

		public void setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			setPositiveButton(context.getString(text), listener);
		}

		public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
		}

		public void setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			setNegativeButton(context.getString(text), listener);
		}

		/**
		 * Builds the dialog without showing it. The listeners get BUTTON_POSITIVE or
		 * BUTTON_NEGATIVE as which.
		 */
		public CustomDialog create() {
			// Each create() builds a new dialog from the builder's current state; later setter
			// calls don't touch dialogs already made.
			CustomDialog dialog = new CustomDialog(context);
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
			// dismiss is true for both buttons, so either one closes the dialog once its listener
			// returns.
			setButton(dialog, R.id.dialog_positive, positiveText, positiveListener,
					DialogInterface.BUTTON_POSITIVE, true);
			setButton(dialog, R.id.dialog_negative, negativeText, negativeListener,
					DialogInterface.BUTTON_NEGATIVE, true);
			return dialog;
		}

		public void show() {
			// A fresh dialog is made on every call and not returned, so the caller holds no
			// reference to dismiss it.
			create().show();
		}
	}
}
