package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.medicalcircle.br.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a title, a list where one item is chosen, and two buttons, built by
 * {@link Builder}. The positive button calls its listener with the chosen item's index as which
 * and does not close the dialog (the listener does); the negative button closes it.
 */
public class SingleSelectListDialog extends Dialog {

	public SingleSelectListDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_single_select);
	}

	public static class Builder {
		private Context context;
		private String title;
		private List<String> items = new ArrayList<String>();
		private int selectPosition;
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

		public void addItem(String item) {
			items.add(item);
		}

		/** The item chosen when the dialog opens. */
		public void setSelectPosition(int position) {
			selectPosition = position;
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
			final SingleSelectListDialog dialog = new SingleSelectListDialog(context);
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			final ListView listView = (ListView) dialog.findViewById(R.id.dialog_list);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setAdapter(new ArrayAdapter<String>(context,
					R.layout.dialog_single_select_item, items));
			listView.setItemChecked(selectPosition, true);
			CustomDialog.setButton(dialog, R.id.dialog_positive,
					positiveText == 0 ? null : context.getString(positiveText),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							if (positiveListener != null) {
								positiveListener.onClick(dialog, listView.getCheckedItemPosition());
							}
						}
					}, DialogInterface.BUTTON_POSITIVE, false);
			CustomDialog.setButton(dialog, R.id.dialog_negative,
					negativeText == 0 ? null : context.getString(negativeText), negativeListener,
					DialogInterface.BUTTON_NEGATIVE, true);
			dialog.show();
		}
	}
}
