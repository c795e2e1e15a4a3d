/*
 * Renders one Report, passed in through the fragment arguments, as a card that can be opened and
 * closed. onCreate reads the report, and onCreateView binds the views and calls dataToView, which
 * inflates one row per ReportItem plus an optional summary row into linearLayout01. The item rows
 * start hidden; tapping layout01 shows or hides them and flips the arrow icon, tracked by the
 * isClick flag. Each item row carries its list index as a tag, so tapping it opens a one-entry
 * menu whose Copy choice puts that item's name and result on the clipboard.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Report;
import com.garrivik.bean.ReportItem;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.widget.ListDialog;

public class ReportFragment extends Fragment implements OnClickListener{
	//布局
	private LinearLayout linearLayout01;
	private TextView textView01;
	private RelativeLayout layout01;
	private Context mContext;
	private ImageView rightimg;
	/**
	 * True while the item list is shown; starts false to match the container being hidden by
	 * dataToView.
	 */
	boolean isClick = false;
	private Context context;
	private Report report;
	private String userId;
	
	
	private ClientController controller;
	/**
	 * Shared by every item row; the tag cast to Integer is the index set in dataToView, and the
	 * summary row never gets this listener, so it has no tag to cast.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			showMenuDialog(pos);
		}
	};
	
	/**
	 * The report travels as a Serializable argument so that onCreate can read it back under the
	 * same "report" key, including when the fragment is recreated.
	 */
	public static ReportFragment newInstance(Report report){
		ReportFragment fragment = new ReportFragment();
		Bundle args = new Bundle();
		args.putSerializable("report", report);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Requires the instance to come from newInstance, which is what puts the report into the
		// arguments.
		report = (Report) getArguments().getSerializable("report");
		mContext = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		View view = inflater.inflate(R.layout.fragment_report, container, false);
		linearLayout01 = (LinearLayout) view.findViewById(R.id.linearLayout01);
		textView01 = (TextView) view.findViewById(R.id.textView01);
		layout01 = (RelativeLayout) view.findViewById(R.id.layout01);
		rightimg = (ImageView) view.findViewById(R.id.rightimg);
		controller = ClientController.getController(getActivity());
		// Reads the stored user id from the "config" preferences, falling back to an empty string
		// when none is saved.
		userId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
		// The views must be bound before dataToView and setListener run, because both write to
		// them.
		dataToView(inflater);
		setListener();
		return view;
	}
	
	private void dataToView(LayoutInflater inflater) {
		// 测试报告头部标题
		if (!TextUtils.isEmpty(report.getName())) {
			textView01.setText(report.getName());
		} else {
			textView01.setVisibility(View.GONE);
		}
		// 报告具体内容
		linearLayout01.removeAllViews();
		// Items of type 3 become image rows and items of any other type text rows. The row's tag
		// records its index for the copy dialog.
		for (int i = 0; i < report.getList().size(); i++) {
			ReportItem item = report.getList().get(i);
			View view = null;
			// 是否显示分割线（最后一项且无结论时不显示）
			boolean isShowLine = true;
			// Worked case: with three items and an empty summary, only the row at i == 2 loses its
			// divider; with a summary present every item keeps one, since the summary row follows
			// it.
			if (i == report.getList().size() - 1 && TextUtils.isEmpty(report.getSummary())) {
				isShowLine = false;
			}
			if (item.getType() == 2
					|| item.getType() == 1) {
				view = createTextView(inflater, item, isShowLine);
			} else if (item.getType() == 3) {
				view = createImageView(inflater, item, isShowLine);
			} else {
				view = createTextView(inflater, item, isShowLine);
			}
			view.setTag(i);
			view.setOnClickListener(onClickListener);
			linearLayout01.addView(view);
			// Runs on each pass, so whenever the report has at least one item the container starts
			// hidden, matching isClick being false.
			linearLayout01.setVisibility(View.GONE);
		}
		// 结论
		if (!TextUtils.isEmpty(report.getSummary())) {
			// The summary row gets no tag or click listener, so it cannot open the copy menu.
			linearLayout01.addView(createSummaryView(inflater, report.getSummary()));
		}
	}

	// 动态创建文本内容（Type为1或2）
	private View createTextView(LayoutInflater inflater, ReportItem item, boolean isShowLine) {
		// Inflated without a parent; dataToView attaches the returned row to linearLayout01.
		View view = inflater.inflate(R.layout.layout_report_item_text, null);
		TextView textView01 = (TextView) view.findViewById(R.id.textView01);
		TextView textView02 = (TextView) view.findViewById(R.id.textView02);
		TextView textView03 = (TextView) view.findViewById(R.id.textView03);
		TextView textView04 = (TextView) view.findViewById(R.id.textView04);
		View line = view.findViewById(R.id.line);
		if (TextUtils.isEmpty(item.getName())) {
			// An empty name shows a placeholder string instead of a blank label.
			textView01.setText(getString(R.string.report_blank));
		} else {
			textView01.setText(item.getName());
		}
		// Result and abnormal marker share one label, joined with no separator.
		textView02.setText(item.getResult() + item.getAbnormal());
		if (!TextUtils.isEmpty(item.getReference())) {
			// The reference and unit labels are each formatted through a string resource and
			// hidden entirely when their value is empty.
			textView03.setText(String.format(mContext.getString(R.string.ref_mh), item.getReference()));
		} else {
			textView03.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(item.getUnit())) {
			textView04.setText(String.format(mContext.getString(R.string.unit_mh), item.getUnit()));
		} else {
			textView04.setVisibility(View.GONE);
		}
		if (!isShowLine) {
			line.setVisibility(View.GONE);
		}
		return view;
	}

	// 动态创建图像（Type为3）
	private View createImageView(LayoutInflater inflater, ReportItem item, boolean isShowLine) {
		// Only the divider is set here; none of the item's own fields are read for image rows.
		View view = inflater.inflate(R.layout.layout_report_item_img, null);
		View line = view.findViewById(R.id.line);
		
		if (!isShowLine) {
			line.setVisibility(View.GONE);
		}
		return view;
	}

	// 动态创建测试结果
	private View createSummaryView(LayoutInflater inflater, String summary) {
		View view = inflater.inflate(R.layout.layout_report_item_summary, null);
		TextView textView01 = (TextView) view.findViewById(R.id.textView01);
		if (!TextUtils.isEmpty(summary)) {
			textView01.setText(summary);
		} else {
			textView01.setText(mContext.getString(R.string.no_abnormal));
		}
		return view;
	}
	@Override
	public void onClick(View v) {
		// Only layout01 is registered with this listener (see setListener); any other id falls to
		// the default branch and is ignored.
		switch (v.getId()) {
		case R.id.layout01:
			// Hides the list when it is shown and shows it when it is hidden, swapping the arrow
			// drawable to match.
			if(isClick){
				rightimg.setImageResource(R.drawable.drop_dwon_selector);
				linearLayout01.setVisibility(View.GONE);
				isClick = false;
			}else{
				rightimg.setImageResource(R.drawable.pullup_selector);
				linearLayout01.setVisibility(View.VISIBLE);
				isClick = true;
			}
			break;
		default:
			break;
		}
	}
	private void showMenuDialog(final int pos) {
		ListDialog.Builder builder = new ListDialog.Builder(context);
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.copy));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String contextStr;
				// Index 0 is the only entry added to the dialog, Copy.
				switch (which) {
				case 0:
					// Builds the text as name, two spaces, result; for example, name "WBC" and
					// result "5.2" give "WBC  5.2". pos indexes report.getList() directly,
					// matching the tag set in dataToView.
					contextStr = report.getList().get(pos).getName() + "  "
							+ report.getList().get(pos).getResult();
					// Above Honeycomb (API 11) the content ClipboardManager is used, and at or
					// below it the older text ClipboardManager; both are looked up under the same
					// clipboard service name.
					int sdkInt = Build.VERSION.SDK_INT;
					if (sdkInt > Build.VERSION_CODES.HONEYCOMB) {
						android.content.ClipboardManager copy = (android.content.ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						copy.setText(contextStr);
					} else if (sdkInt <= Build.VERSION_CODES.HONEYCOMB) {
						android.text.ClipboardManager copy = (android.text.ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						copy.setText(contextStr);
					}
					Toast.makeText(context, getString(R.string.copy_tip),Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		});
		builder.show();
	}
	private void setListener() {
		layout01.setOnClickListener(this);
	}
}
