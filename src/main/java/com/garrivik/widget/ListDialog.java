package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.medicalcircle.br.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a title and a list of items, built by {@link Builder}. Tapping an item calls the
 * listener with the item's index (in the order of addItem) as which; the listener closes the
 * dialog.
 */
public class ListDialog extends Dialog {

	public ListDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_list);
	}

	public static class Builder {
		private Context context;
		private String title;
		private List<String> items = new ArrayList<String>();
		private DialogInterface.OnClickListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public void setTitle(int title) {
			this.title = context.getString(title);
		}

		public void addItem(String item) {
			items.add(item);
		}

		public void setOnClickListener(DialogInterface.OnClickListener listener) {
			this.listener = listener;
		}

		public void show() {
			final ListDialog dialog = new ListDialog(context);
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			ListView listView = (ListView) dialog.findViewById(R.id.dialog_list);
			listView.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, items));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					listener.onClick(dialog, position);
				}
			});
			dialog.show();
		}
	}
}
