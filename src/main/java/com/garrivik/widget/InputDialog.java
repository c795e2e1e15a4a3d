package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.medicalcircle.br.R;

/**
 * A dialog with a title and one edit box, built by {@link Builder}. The positive button does not
 * close it: its listener reads {@link #getInput()} and dismisses the dialog when the text is
 * accepted. The negative button closes it.
 */
public class InputDialog extends Dialog {

	private EditText input;

	public InputDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_input);
		input = (EditText) findViewById(R.id.dialog_input);
	}

	/** The text in the edit box, as typed. */
	public String getInput() {
		return input.getText().toString();
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private int hint;
		private int inputType = InputType.TYPE_CLASS_TEXT;
		private int positiveText;
		private int negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public void setTitle(int title) {
			this.title = context.getString(title);
		}

		/** The text the edit box starts with. */
		public void setMessage(String message) {
			this.message = message;
		}

		/** The hint shown while the edit box is empty. */
		public void setHitMessage(int hint) {
			this.hint = hint;
		}

		public void setInputType(int inputType) {
			this.inputType = inputType;
		}

		public void setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
		}

		public void setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
		}

		public void show() {
			InputDialog dialog = new InputDialog(context);
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			dialog.input.setInputType(inputType);
			dialog.input.setText(message);
			if (hint != 0) {
				dialog.input.setHint(hint);
			}
			CustomDialog.setButton(dialog, R.id.dialog_positive,
					positiveText == 0 ? null : context.getString(positiveText), positiveListener,
					DialogInterface.BUTTON_POSITIVE, false);
			CustomDialog.setButton(dialog, R.id.dialog_negative,
					negativeText == 0 ? null : context.getString(negativeText), negativeListener,
					DialogInterface.BUTTON_NEGATIVE, true);
			dialog.show();
		}
	}
}
