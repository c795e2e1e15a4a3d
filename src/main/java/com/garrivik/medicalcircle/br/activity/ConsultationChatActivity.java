/*
 * Runs one free-consultation conversation as a chat screen. Replies are fetched page by page on
 * background threads through HttpPatientService.getFreeConsultById and turned into MsgItem rows.
 * Those rows go to myHandler on the main thread, which merges them into msgList, the list
 * MessageAdapter shows; start, end and totalCount carry the paging position between those threads
 * and the handler. Text goes out through addComment; images and voice clips are uploaded and then
 * posted by sendAttachmentMessage, and other files go to UploadService. Each outgoing MsgItem is
 * shown at once and its state is changed when its request finishes, and a broadcast receiver
 * appends messages pushed for the same consultation id.
 */
package com.garrivik.medicalcircle.br.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.FaceAdapter;
import com.garrivik.adapter.FacePageAdeapter;
import com.garrivik.adapter.MessageAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.bean.UploadTask;
import com.garrivik.bean.VolumeEntity;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.fragment.FaceFragment;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientContext;
import com.garrivik.service.ClientController;
import com.garrivik.service.UploadService;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.BitmapUtils;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.Recorder;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.SingleSelectListDialog;
import com.garrivik.widget.VolumeViewer;
import com.garrivik.widget.pageindicator.CirclePageIndicator;
import com.garrivik.widget.pageindicator.JazzyViewPager;
import com.garrivik.widget.xlistivew.MsgListView;
import com.garrivik.xmpp.XmppService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the pull-to-refresh listener of the message list, where pulling down loads the next
 * older page of replies.
 */
public class ConsultationChatActivity extends BaseNotifActivity implements
		View.OnClickListener, View.OnTouchListener, MsgListView.IXListViewListener {
	private String userId;
	private String nickName;
	private String headImg;
	private Button cameraBtn;
	private Button videoBtn;
	private Button photoBtn;
	private Button fileBtn;
	private MessageAdapter adapter;
	/**
	 * Shared with MessageAdapter through its constructor and setMessageList, so every change here
	 * must be followed by a notify on the main thread.
	 */
	private List<MsgItem> msgList = new ArrayList<MsgItem>();
	private ImageButton add_btn;
	private Button say_btn;
	private Button moreBtn;
	private InputMethodManager imm;
	private Button back_btn;
	private Button input_btn;
	private TextView tv_asconsu;
	private MsgListView listView;
	private EditText msg_et;
	private ImageButton face_btn;
	private Button sendBtn;
	private LinearLayout faceLinearLayout;
	private LinearLayout moreLayout;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	/**
	 * Total reply count reported by the server on the last successful page; paging stops once
	 * start reaches it.
	 */
	private int totalCount = 0;
	private final static int MSG_REFRESH = 1;
	private final static int MSG_ADD_COMMENT_SUCCESS = 2;
	/**
	 * Page size sent to the server; the page number is derived as start / ROW_COUNT + 1.
	 */
	private final int ROW_COUNT = 20;
	/**
	 * Index of the first reply of the next page to fetch; with ROW_COUNT 20 it moves 0, 20, 40
	 * after each successful page.
	 */
	private int start = 0;
	/**
	 * Last index of the next page; it moves 19, 39, 59, always staying ROW_COUNT - 1 ahead of
	 * start.
	 */
	private int end = 19;
	/**
	 * Set before each request and cleared by myHandler after every message it dispatches,
	 * including the timeout, so addComment can tell whether its result is still awaited.
	 */
	private boolean isRequesting = true;
	private String id;
	/**
	 * Sender id of the last reply in a page that did not come from the current user; getData puts
	 * it into the evaluation row.
	 */
	private String ys_id;
	private boolean isResume = false;
	private String state;
	private String dept;
	private String ask;
	/**
	 * True while the text field is showing; input_btn flips it, so the first tap switches to the
	 * hold-to-talk button.
	 */
	private boolean isKeyboard = true;
	private LinearLayout inputLayout;
	/**
	 * Output path of the crop request, read back when request code 22 returns.
	 */
	private String cropFile;
	private ClientController controller;
	private VolumeViewer volViewer;
	private TextView volText;
	/**
	 * Scratch buffer for getLocationOnScreen, reused by both the say button and the volume view;
	 * index 1 is the screen Y.
	 */
	private int[] location = new int[2];
	/**
	 * Screen Y of the say button, taken on ACTION_DOWN and used as the reference for the
	 * slide-to-cancel zones.
	 */
	private int buttonY;
	private VolumeEntity volumeEntity;
	private View view;
	/**
	 * Written on the main thread and read by the animation thread, whose loop ends once it is
	 * true.
	 */
	private boolean stopVolumeAnim;
	private float postionY;
	private PopupWindow popupWindow;
	/**
	 * Window attributes read by the back-key listener to test whether the soft input state is set
	 * to visible.
	 */
	private WindowManager.LayoutParams params;
	private Recorder recorder;
	private ProgressDialog dialog;
	private MessageDB mMsgDB;
	private SessionDB mSessionDB;
	private Session session;
	private boolean isFaceShow = false;
	/**
	 * Index of the face page in view, kept by the indicator listener so a grid click can find the
	 * face's index across all pages.
	 */
	private int currentFacePage = 0;
	private FaceFragment fragment_face;
	/**
	 * Keys of the client context's face map, in the same order as the map's values, so one index
	 * picks both a drawable and its text code.
	 */
	private List<String> faceKeys;
	private JazzyViewPager faceViewPager;
	private CirclePageIndicator indicator;
	/**
	 * initFacePage applies only the first effect, Standard, to the face pager.
	 */
	private JazzyViewPager.TransitionEffect[] mEffects = {
			JazzyViewPager.TransitionEffect.Standard,
			JazzyViewPager.TransitionEffect.Tablet,
			JazzyViewPager.TransitionEffect.CubeIn,
			JazzyViewPager.TransitionEffect.CubeOut,
			JazzyViewPager.TransitionEffect.FlipVertical,
			JazzyViewPager.TransitionEffect.FlipHorizontal,
			JazzyViewPager.TransitionEffect.Stack,
			JazzyViewPager.TransitionEffect.ZoomIn,
			JazzyViewPager.TransitionEffect.ZoomOut,
			JazzyViewPager.TransitionEffect.RotateUp,
			JazzyViewPager.TransitionEffect.RotateDown,
			JazzyViewPager.TransitionEffect.Accordion, };

	/**
	 * Handler 更新语音界面
	 */
	Handler handler = new Handler() {
		// Runs on the main thread, where this handler was created, so the animation thread can
		// redraw the volume view through it.
		public void handleMessage(Message msg) {
			volViewer.invalidate(); // 更新动画
		};
	};

	/**
	 * Sets up the screen in a fixed order: initData reads dept before initViews needs it, and
	 * initFacePage creates the indicator before setListener attaches to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consu_chat);
		initData();
		initViews();
		initFacePage();
		setAdapter();
		setListener();
		// Starts loading the first page; the input bar stays hidden until that result arrives and
		// the consultation state is known.
		getData();
		// Registered here and removed in onDestroy so the receiver lives exactly as long as the
		// activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrivik.medicalcircle.br.chat.consultation");
		registerReceiver(receiver, filter);
	}

	/**
	 * Unregisters the receiver registered in onCreate; skipping this would leak it past the
	 * activity.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Loads the user profile from the config preferences and the consultation fields from the
	 * launching intent, which must carry extras.
	 */
	private void initData() {
		mMsgDB = new MessageDB(this);
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("userid", "");
		nickName = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("nickname", "");
		headImg = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("headimg", "");
		// The session supplies the sid stamped on every row and is updated in memory when a
		// message is sent.
		session = (Session) getIntent().getSerializableExtra("session");
		id = this.getIntent().getExtras().getString("id");
		state = this.getIntent().getExtras().getString("state");
		dept = this.getIntent().getExtras().getString("dept");
		ask = this.getIntent().getExtras().getString("ask");
		// The key list is built from the same map whose values the face grid reads by index, so
		// the two orders line up.
		Set<String> keySet = controller.getClientContext().getFaceMap()
				.keySet();
		faceKeys = new ArrayList<String>();
		faceKeys.addAll(keySet);
		recorder = new Recorder(getApplicationContext());
		mSessionDB = new SessionDB(this);
	}

	/**
	 * Finds every view, builds the load-more footer and the voice popup, and hides the panels that
	 * only user actions or loaded data reveal.
	 */
	private void initViews() {
		photoBtn = (Button) findViewById(R.id.photo_btn);
		cameraBtn = (Button) findViewById(R.id.camera_btn);
		// Camera, video and file buttons are hidden, leaving only the photo button in the extra
		// panel.
		cameraBtn.setVisibility(View.GONE);
		videoBtn = (Button) findViewById(R.id.video_btn);
		videoBtn.setVisibility(View.GONE);
		fileBtn = (Button) findViewById(R.id.file_btn);
		fileBtn.setVisibility(View.GONE);
		add_btn = (ImageButton) findViewById(R.id.add_btn);
		say_btn = (Button) findViewById(R.id.say_btn);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		back_btn = (Button) findViewById(R.id.back_btn);
		input_btn = (Button) findViewById(R.id.input_btn);
		tv_asconsu = (TextView) findViewById(R.id.tv_asconsu);
		listView = (MsgListView) findViewById(R.id.msg_listView);
		msg_et = (EditText) findViewById(R.id.msg_et);
		face_btn = (ImageButton) findViewById(R.id.face_btn);
		sendBtn = (Button) findViewById(R.id.send_btn);
		faceLinearLayout = (LinearLayout) findViewById(R.id.face_ll);
		faceViewPager = (JazzyViewPager) findViewById(R.id.face_pager);
		moreLayout = (LinearLayout) findViewById(R.id.more_ll);
		moreBtn = (Button) findViewById(R.id.more_btn);
		// Footer shown under the list; it is removed by myHandler once every page is loaded.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView); // 设置列表底部视图
		listView.setOnTouchListener(this);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		// The similar-consultation link is shown only when a department was passed in; an empty
		// dept hides it.
		if ("".equals(dept)) {
			tv_asconsu.setVisibility(View.GONE);
		} else {
			tv_asconsu.setVisibility(View.VISIBLE);
		}
		// Builds the voice popup once; its volume view draws from volumeEntity, which both the
		// touch handler and the animation thread change.
		volumeEntity = new VolumeEntity();
		view = View.inflate(this, R.layout.layout_volume, null);
		view.setBackgroundResource(R.drawable.voice_shape);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		volText = (TextView) view.findViewById(R.id.volm_text);
		volViewer = ((VolumeViewer) view.findViewById(R.id.volm));
		volViewer.setVolume(volumeEntity);
		inputLayout = (LinearLayout) findViewById(R.id.inputLayout);
		// Hidden until the first page arrives, when myHandler shows it only for states other than
		// 1, 3, 4 and 5.
		inputLayout.setVisibility(View.GONE);
		params = getWindow().getAttributes();
	}

	/**
	 * Binds the adapter to the shared msgList and scrolls to the last row.
	 */
	private void setAdapter() {
		adapter = new MessageAdapter(this, session, msgList);
		listView.setAdapter(adapter);
		listView.setSelection(adapter.getCount() - 1);
	}

	/**
	 * Wires clicks, text and key handling, the hold-to-talk gesture and face page tracking;
	 * indicator must already exist from initFacePage.
	 */
	private void setListener() {
		input_btn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		tv_asconsu.setOnClickListener(this);
		face_btn.setOnClickListener(this);
		add_btn.setOnClickListener(this);
		say_btn.setOnClickListener(this);
		photoBtn.setOnClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		msg_et.setOnTouchListener(new View.OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Forces the soft keyboard open on touch and hides the face and extra panels only
				// if the keyboard really showed; returning false lets the field still take focus
				// and move its cursor.
				boolean bool = imm.showSoftInput(v,
						InputMethodManager.SHOW_FORCED);
				if (bool) {
					faceLinearLayout.setVisibility(View.GONE);
					moreLayout.setVisibility(View.GONE);
				}
				return false;
			}
		});
		msg_et.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean b = false;
				// Consumes Back only while the face panel is open or the window's soft input state
				// is set to visible, closing the face panel instead of leaving the screen.
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& ((params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) || isFaceShow)) {
					faceLinearLayout.setVisibility(View.GONE);
					isFaceShow = false;
					b = true;
				}
				return b;
			}
		});
		msg_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With any text the send button replaces the mode toggle; once the field is empty
				// the toggle comes back.
				if (s.length() > 0) {
					say_btn.setVisibility(View.GONE);
					msg_et.setVisibility(View.VISIBLE);
					input_btn.setVisibility(View.GONE);
					sendBtn.setVisibility(View.VISIBLE);
				} else {
					sendBtn.setVisibility(View.GONE);
					input_btn.setVisibility(View.VISIBLE);
				}
			}
		});
		// Hold-to-talk: pressing starts recording and a volume animation, sliding up switches the
		// popup between two cancel hints, and releasing either sends or discards the clip.
		say_btn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 初始化音量动画
					stopVolumeAnim = false;
					// This inner switch only ever sees ACTION_DOWN, because the outer test has
					// already chosen it.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						volumeEntity.setDrawVol(false);
						volumeEntity.setPrText("上滑取消发送");
						volumeEntity.setBgNum(R.drawable.vol_bg1);
						popupWindow.showAtLocation((View) findViewById(R.id.consu),
								Gravity.CENTER, 0, 0);
						view.setBackgroundResource(R.drawable.voice_shape);
						say_btn.getLocationOnScreen(location);
						buttonY = location[1];
						// Cycles the volume level 1 to 6 every 200 ms until stopVolumeAnim is set,
						// asking handler to redraw after each step.
						new Thread() {
							public void run() {
								while (!stopVolumeAnim) {
									for (int i = 1; i < 7; i++) {
										try {
											Thread.sleep(200);
											volumeEntity.setmVolumeValue(i);
											handler.sendEmptyMessage(-1);
										} catch (Exception e) {
											e.printStackTrace();
											break;
										}
									}

								}
							};
						}.start();

						say_btn.setText(getString(R.string.loosen_end));

						// Recording starts after the popup is shown; every ACTION_UP path below
						// stops it.
						recorder.startRecord();
						break;
					}

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// getY is relative to the button, so -postionY is how far the finger has moved
					// above it.
					postionY = event.getY();
					volViewer.getLocationOnScreen(location);
					int vY = location[1];
					// First zone: moved up but not past buttonY - (height + vY). Example: buttonY
					// 1500, volume view 200 tall at vY 700 gives 0 to 600 pixels; the animation
					// stops and the first cancel hint shows.
					if (-postionY < (buttonY - (volViewer.getHeight() + vY))
							&& -postionY > 0) {
						stopVolumeAnim = true;
						volumeEntity.setDrawVol(true);
						view.setBackgroundResource(R.drawable.voice_shape);
						volumeEntity.setBgNum(R.drawable.vol_bg1);
						volumeEntity.setiBpNum(R.drawable.vol_del2);
						volText.setText(getString(R.string.movetohere_cancle_send));
						volViewer.invalidate();
					}
					// Second zone, between buttonY - (height + vY) and buttonY - height; with the
					// numbers above, 600 to 1300 pixels up it switches to the alternate background
					// and the up-to-cancel hint.
					if (-postionY < (buttonY - volViewer.getHeight())
							&& -postionY > (buttonY - (volViewer.getHeight() + vY))) {
						volumeEntity.setDrawVol(true);
						view.setBackgroundResource(R.drawable.voice_shape1);
						volumeEntity.setBgNum(R.drawable.vol_bg2);
						volumeEntity.setiBpNum(R.drawable.vol_del1);
						volText.setText(getString(R.string.up_cancle_send));
						volViewer.invalidate();
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Stops the recorder and the animation before deciding, so the file is
					// complete whichever branch follows.
					recorder.stopRecord();
					stopVolumeAnim = true;
					postionY = event.getY();
					volViewer.getLocationOnScreen(location);
					int vY = location[1];
					popupWindow.dismiss();
					say_btn.setText(getString(R.string.hold_to));
					// Releasing in the second zone deletes the clip; anywhere else it is sent
					// unless Recorder reports a time under 200, in which case it is deleted too.
					if (-postionY < (buttonY - volViewer.getHeight())
							&& -postionY > (buttonY - (volViewer.getHeight() + vY))) {
						if (recorder.getFile() != null) {
							recorder.getFile().delete();
						}
					} else {
						if (recorder.getFile() != null) {
							if (recorder.getRecorderTime() < 200) {
								recorder.getFile().delete();
							} else {
								sendVoiceMessage();
							}
						}
					}
				}
				return false;
			}
		});
		// Tracks the visible face page, which the grid click handler needs to turn a grid position
		// into a face index.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentFacePage = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Builds six face grid pages, puts them in the pager and links the page indicator; the face
	 * panel starts hidden.
	 */
	private void initFacePage() {
		List<View> lv = new ArrayList<View>();
		for (int i = 0; i < 6; i++) {
			lv.add(getGridView(i));
		}
		FacePageAdeapter adapter = new FacePageAdeapter(lv, faceViewPager);
		faceViewPager.setAdapter(adapter);
		faceViewPager.setCurrentItem(currentFacePage);
		faceViewPager.setTransitionEffect(mEffects[0]);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(faceViewPager);
		adapter.notifyDataSetChanged();
		faceLinearLayout.setVisibility(View.GONE);
	}

	/**
	 * Makes one 7-column face grid for page i; a click either deletes backward or inserts the
	 * chosen face into the text field.
	 */
	private GridView getGridView(int i) {
		GridView gv = new GridView(this);
		gv.setNumColumns(7);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setBackgroundColor(Color.TRANSPARENT);
		gv.setCacheColorHint(Color.TRANSPARENT);
		gv.setHorizontalSpacing(1);
		gv.setVerticalSpacing(1);
		gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		gv.setGravity(Gravity.CENTER);
		gv.setAdapter(new FaceAdapter(this, i));
		// Stops the grid from scrolling on its own so horizontal swipes stay with the pager.
		gv.setOnTouchListener(forbidenScroll());
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// The cell at position FACE_NUM is the delete button, and nothing is deleted with
				// the cursor at 0.
				if (position == ClientContext.FACE_NUM) {// 如果点击了最后一个回退按钮,则调用删除键事件
					int selection = msg_et.getSelectionStart();
					String text = msg_et.getText().toString();
					if (selection > 0) {
						// substring runs from the character before the cursor to the end, so it
						// equals "]" only when "]" is the last character and the cursor sits after
						// it; then the whole bracketed code back to the last "[" is removed,
						// otherwise one character is.
						String text2 = text.substring(selection - 1);
						if ("]".equals(text2)) {
							int start = text.lastIndexOf("[");
							int end = selection;
							msg_et.getText().delete(start, end);
						} else {
							msg_et.getText().delete(selection - 1, selection);
						}
					}
				} else {
					// Faces are numbered across pages: on the second page (currentFacePage 1),
					// position 3 maps to FACE_NUM + 3.
					int count = currentFacePage * ClientContext.FACE_NUM
							+ position;
					// 如果不是,就用表情的集合取出相应的表情
					Bitmap bitmap = BitmapFactory.decodeResource(
							getResources(),
							(Integer) controller.getClientContext()
									.getFaceMap().values().toArray()[count]);
					// If the drawable decodes, it is shown as an image span over the text code;
					// otherwise the plain code is typed in at the cursor.
					if (bitmap != null) {
						int rawHeigh = bitmap.getHeight();
						int rawWidth = bitmap.getWidth();
						int newHeight = 40;
						int newWidth = 40;
						// 計算縮放因子
						float heightScale = ((float) newHeight) / rawHeigh;
						// Scales any face to 40 by 40; for example an 80 by 60 bitmap gets
						// widthScale 0.5 and heightScale about 0.667.
						float widthScale = ((float) newWidth) / rawWidth;
						// 新建立矩陣
						Matrix matrix = new Matrix();
						matrix.postScale(widthScale, heightScale);
						// 將图片大小压缩
						// 压缩后图片的宽和高以及kB大小均会变化
						Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
								rawWidth, rawHeigh, matrix, true);
						ImageSpan imageSpan = new ImageSpan(
								ConsultationChatActivity.this, newBitmap);
						// The span covers from the first "[" to just past the first "]" of the
						// code, so the text sent is still the bracketed code while the field shows
						// the image.
						String emojiStr = faceKeys.get(count);
						SpannableString spannableString = new SpannableString(
								emojiStr);
						spannableString.setSpan(imageSpan,
								emojiStr.indexOf('['),
								emojiStr.indexOf(']') + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// The spanned code is appended at the end of the text, whatever the cursor
						// position.
						msg_et.append(spannableString);
					} else {
						String ori = msg_et.getText().toString();
						int index = msg_et.getSelectionStart();
						StringBuilder stringBuilder = new StringBuilder(ori);
						// Inserts the code at the cursor and moves the cursor to just after it.
						stringBuilder.insert(index, faceKeys.get(count));
						msg_et.setText(stringBuilder.toString());
						msg_et.setSelection(index + faceKeys.get(count).length());
					}
				}
			}
		});
		return gv;
	}

	/**
	 * 禁止分页滑动事件
	 */
	private View.OnTouchListener forbidenScroll() {
		// Consumes only ACTION_MOVE, so taps still reach the grid's item click while drags do
		// nothing.
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Handles every network result on the main thread: updates the footer and list, ends the
	 * pull-to-refresh, then clears isRequesting.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Any result cancels the pending timeout, so a late timeout cannot overwrite a result
			// already shown.
			removeCallbacks(timeout);
			switch (msg.what) {
			// Timeout, exception, no network and failure are all shown the same way: stop the
			// spinner, offer a retry text and end the pull-to-refresh.
			case Globals.MSG_TIME_OUT: // 请求超时
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				listView.stopRefresh();
				break;
			case Globals.MSG_EXCEPTION: // 异常
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				listView.stopRefresh();
				break;
			case Globals.MSG_NETWORK_ERROR: // 无网络
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				listView.stopRefresh();
				break;
			case Globals.MSG_SUCCESS: // 请求返回
				// getData's messages (arg1 1) replace the list; nextPage's older ones go before it
				if (msg.arg1 == 1) {
					msgList.clear();
				}
				// Rows are added at index 0 because each page holds older replies than those
				// already shown.
				msgList.addAll(0, (List<MsgItem>) msg.obj);
				if (msgList.size() == 0) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.no_comment));
				} else {
					// When start has reached totalCount there are no older pages, so the footer is
					// removed.
					if (totalCount <= start) { // 全部加载完毕 可以去掉加载更多
						listView.removeFooterView(loadMoreView);
					} else {
						foot_progress.setVisibility(View.GONE);
						foot_more.setText("");
					}
				}
				// States 1, 3, 4 and 5 make the conversation read-only by hiding the input bar.
				if (state.equals("1") || state.equals("3") || state.equals("4")
						|| state.equals("5")) {
					inputLayout.setVisibility(View.GONE);
				} else {
					inputLayout.setVisibility(View.VISIBLE);
				}
				// Keeps the reading position: with 20 rows before and 40 after, selection goes to
				// 40 - 20 - 1 = 19, the last of the newly loaded rows.
				int position = adapter.getCount();
				adapter.setMessageList(msgList);
				listView.stopRefresh();
				listView.setSelection(adapter.getCount() - position - 1);
				adapter.notifyDataSetChanged();
				break;
			case Globals.MSG_FAILURE: // request failure
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				listView.stopRefresh();
				break;
			// A text reply was accepted; the sent row is already in the list, so only a redraw and
			// the empty-list text are needed.
			case MSG_ADD_COMMENT_SUCCESS:
				adapter.notifyDataSetChanged();
				if (msgList.size() == 0) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.no_comment));
				}
				break;
			default:
				break;
			}
			// Cleared after every message, which lets addComment drop a result that arrives after
			// its request already timed out.
			isRequesting = false;
		}

	};

	/**
	 * Posted with a delay before each request; if nothing arrives first it reports a timeout
	 * through myHandler.
	 */
	private Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * 获取数据
	 */
	private void getData() {
		// Loads the first page and rebuilds the list from it; when offline nothing is requested
		// and no message is posted.
		if (NetworkUtils.isNetworkConnected(this)) { // 判断手机为是有网络
			isRequesting = true;
			// 30 seconds; removed as soon as myHandler dispatches any message.
			myHandler.postDelayed(timeout, 30000);
			new Thread() {

				public void run() {
					super.run();
					// The message defaults to failure, so a null result or a code other than 2
					// reaches myHandler as MSG_FAILURE.
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						System.out.println("num---->"
								+ String.valueOf((start / ROW_COUNT) + 1));
						System.out.println("ROW_COUNT---->"
								+ String.valueOf(ROW_COUNT));
						// Page number is start / ROW_COUNT + 1; with start 0 this asks for page 1
						// of 20 rows.
						String result = HttpPatientService
								.getFreeConsultById(userId, id,
										String.valueOf(ROW_COUNT),
										String.valueOf((start / ROW_COUNT) + 1));
						if (result != null) {
							List<MsgItem> rows = new ArrayList<MsgItem>();
							JSONObject obj = new JSONObject(result);
							// Only code 2 counts as success; total and the consultation object are
							// read only then.
							if (obj.getInt("code") == 2) {
								totalCount = obj.getJSONObject("result")
										.getInt("total");
								String time = obj.getJSONObject("result")
										.getJSONObject("getFreeConsultById")
										.getString("ask_itime");
								JSONArray resArray = obj
										.getJSONObject("result")
										.getJSONObject("getFreeConsultById")
										.getJSONArray("reply");
								// Each reply is inserted at index 0, so the rows end up in reverse
								// of the server's array order.
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									String from_id = resObj
											.getString("reply_userid");
									String ttime = resObj
											.getString("reply_itime");
									String from_name = resObj
											.getString("reply_userName");
									String from_img = JsonUtils.getJSONString(
											resObj, "reply_userImgUrl");
									String from_content = JsonUtils
											.getJSONString(resObj,
													"reply_content");
									MsgItem item = new MsgItem();
									item.setUid(userId);
									item.setSid(session.getSid());
									item.setTime(TimeUtils
											.toMilliseconds(ttime));
									// Replies from the current user are outgoing with state 2; any
									// other sender is incoming with state 5 and is remembered in
									// ys_id.
									if (userId.equals(from_id)) {
										item.setIncome(false);
										item.setState(2);
									} else {
										item.setIncome(true);
										item.setState(5);
										ys_id = from_id;
									}
									item.setSender(from_id);
									item.setName(from_name);
									item.setImg(from_img);
									item.setMid(ChatUtils.getMessageId());
									// The reply type comes as a string and must parse as an
									// integer, otherwise the whole page fails as an exception.
									item.setType(Integer.parseInt(resObj
											.getString("type")));
									item.setMsg(from_content);
									item.setExtra((resObj.getString("extra")));
									// Only the first attachment of a reply is kept on the row.
									JSONArray appendixs = resObj
											.getJSONArray("files");
									if (appendixs != null
											&& appendixs.length() > 0) {
										JSONObject file = appendixs
												.getJSONObject(0);
										item.setFileUrl(file.getString("url"));
										item.setFileName(file
												.getString("file_name"));
										item.setFileSize(file
												.getLong("file_size"));
									}
									rows.add(0, item);
								}
								JSONObject object = obj.getJSONObject("result")
										.getJSONObject("getFreeConsultById");
								String ask_content = object
										.getString("ask_content");
								String ask_userName = object
										.getString("ask_userName");
								String ask_userImgUrl = JsonUtils.getJSONString(
										object, "ask_userImgUrl");
								String ask_userid = object
										.getString("ask_userid");
								String ask_itime = object
										.getString("ask_itime");
								// Status rows are added only on the first page, after the loop so
								// ys_id is set, and go at the end of the list.
								if (start == 0) {
									// State 4 adds an evaluation row of type 17 whose extra joins
									// ys_id and the consultation id with a dot.
									if (state.equals("4")) {
										MsgItem item = new MsgItem();
										item.setUid(userId);
										item.setSid(String.valueOf(0));
										item.setTime(TimeUtils
												.toMilliseconds(time));
										item.setSender(userId);
										item.setMid(ChatUtils.getMessageId());
										item.setState(9);
										item.setType(17);
										item.setMsg(getResources().getString(
												R.string.evaluation_result));
										item.setIncome(true);
										item.setExtra(ys_id + "." + id);
										rows.add(item);
									} else if (state.equals("3")) {
										MsgItem item = new MsgItem();
										item.setUid(userId);
										item.setSid(String.valueOf(0));
										item.setTime(TimeUtils
												.toMilliseconds(time));
										item.setSender(userId);
										item.setMid(ChatUtils.getMessageId());
										item.setState(9);
										item.setType(5);
										item.setMsg(getResources().getString(
												R.string.closed_result));
										item.setIncome(true);
										rows.add(item);
									} else {
										// In any other state a gift row of type 18 is added, but
										// only for a non-zero money value and only when the
										// current user asked the question.
										String money = obj.getJSONObject(
												"result").getString("money");
										if (!money.equals("0")
												&& userId.equals(ask_userid)) { // 我的心意
											MsgItem item = new MsgItem();
											item.setUid(ask_userid);
											item.setSid(session.getSid());
											// Timestamped with the last reply row, or the question
											// time if there are no replies, so it sorts with the
											// end of the thread.
											item.setTime(rows.isEmpty() ? TimeUtils
													.toMilliseconds(time) : rows.get(
													rows.size() - 1).getTime());
											item.setSender(ask_userid);
											item.setName(ask_userName);
											item.setImg(ask_userid);
											item.setMid(ChatUtils
													.getMessageId());
											item.setState(2);
											item.setType(18);
											item.setMsg("我的心意 ￥" + money);
											item.setExtra(id);
											item.setIncome(false);
											rows.add(item);
										}
									}
								}
								// Advances the window by one page; with ROW_COUNT 20, start goes 0
								// to 20 and end 19 to 39.
								start = end + 1;
								end = end + ROW_COUNT;
								// Past the last page the original question and a tip row are put
								// in front. With totalCount 15 this happens on the first page;
								// with 25 it happens on the second.
								if (start >= totalCount) {
									MsgItem item = new MsgItem();
									item.setUid(id);
									item.setSid(session.getSid());
									item.setTime(TimeUtils
											.toMilliseconds(ask_itime));
									item.setSender(ask_userid);
									item.setName(ask_userName);
									item.setImg(ask_userImgUrl);
									item.setIncome(false);
									item.setMid(ChatUtils.getMessageId());
									item.setState(2);
									item.setType(1);
									item.setMsg(ask_content);
									// The question is inserted first and the tip after it at index
									// 0, so the tip is the very top row and the question comes
									// next.
									rows.add(0, item);
									MsgItem itemTip = new MsgItem();
									itemTip.setUid(id);
									itemTip.setSid(session.getSid());
									itemTip.setTime(TimeUtils
											.toMilliseconds(ask_itime));
									itemTip.setSender("");
									itemTip.setName("");
									itemTip.setImg("");
									itemTip.setIncome(true);
									itemTip.setMid(ChatUtils.getMessageId());
									itemTip.setState(5);
									itemTip.setType(5);
									itemTip.setMsg(getString(R.string.free_con_tip));
									rows.add(0, itemTip);
								}
								msg.obj = rows;
								// arg1 1 tells myHandler to clear the list before adding, unlike
								// nextPage.
								msg.arg1 = 1;
								msg.what = Globals.MSG_SUCCESS;
							}
						}
					} catch (Exception e) {
						// Parse or network errors arrive as MSG_EXCEPTION carrying the exception.
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					myHandler.sendMessage(msg);
				}
			}.start();
		}

	}

	/**
	 * Fetches the next older page for pull-to-refresh using the same start window; rows are added
	 * in front of the list instead of replacing it, and no status rows are built.
	 */
	private void nextPage() {
		if (NetworkUtils.isNetworkConnected(this)) { // 判断手机为是有网络
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// start was advanced by the previous page, so with ROW_COUNT 20 the second
						// call asks for page 2.
						String result = HttpPatientService
								.getFreeConsultById(userId, id,
										String.valueOf(ROW_COUNT),
										String.valueOf((start / ROW_COUNT) + 1));
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								List<MsgItem> rows = new ArrayList<MsgItem>();
								totalCount = obj.getJSONObject("result")
										.getInt("total");
								JSONArray resArray = obj
										.getJSONObject("result")
										.getJSONObject("getFreeConsultById")
										.getJSONArray("reply");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									String from_id = resObj
											.getString("reply_userid");
									String ttime = resObj
											.getString("reply_itime");
									String from_name = resObj
											.getString("reply_userName");
									String from_img = JsonUtils.getJSONString(
											resObj, "reply_userImgUrl");
									String from_content = JsonUtils
											.getJSONString(resObj,
													"reply_content");
									MsgItem item = new MsgItem();
									item.setUid(userId);
									item.setSid(session.getSid());
									item.setTime(TimeUtils
											.toMilliseconds(ttime));
									if (userId.equals(from_id)) {
										item.setIncome(false);
										item.setState(2);
									} else {
										item.setIncome(true);
										item.setState(5);
										ys_id = from_id;
									}
									item.setSender(from_id);
									item.setName(from_name);
									item.setImg(from_img);
									item.setMid(ChatUtils.getMessageId());
									item.setType(Integer.parseInt(resObj
											.getString("type")));
									item.setMsg(from_content);
									JSONArray appendixs = resObj
											.getJSONArray("files");
									if (appendixs.length() > 0) {
										JSONObject file = appendixs
												.getJSONObject(0);
										item.setFileUrl(file.getString("url"));
										item.setFileName(file
												.getString("file_name"));
										item.setFileSize(file
												.getLong("file_size"));
									}
									rows.add(0, item);
								}
								// Same window step as getData; once start reaches totalCount
								// onRefresh stops calling this method.
								start = end + 1;
								end = end + ROW_COUNT;
								// The question and tip rows appear only after the last page, so
								// they end up at the very top of the thread.
								if (start >= totalCount) {
									JSONObject object = obj
											.getJSONObject("result")
											.getJSONObject("getFreeConsultById");
									String ask_content = object
											.getString("ask_content");
									String ask_userName = object
											.getString("ask_userName");
									String ask_userImgUrl = JsonUtils
											.getJSONString(object,
													"ask_userImgUrl");
									String ask_userid = object
											.getString("ask_userid");
									String ask_itime = object
											.getString("ask_itime");
									MsgItem item = new MsgItem();
									item.setUid(id);
									item.setSid(session.getSid());
									item.setTime(TimeUtils
											.toMilliseconds(ask_itime));
									item.setSender(ask_userid);
									item.setName(ask_userName);
									item.setImg(ask_userImgUrl);
									item.setIncome(false);
									item.setMid(ChatUtils.getMessageId());
									item.setState(2);
									item.setType(1);
									item.setMsg(ask_content);
									rows.add(0, item);
									MsgItem itemTip = new MsgItem();
									itemTip.setUid(id);
									itemTip.setSid(session.getSid());
									itemTip.setTime(TimeUtils
											.toMilliseconds(ask_itime));
									itemTip.setSender("");
									itemTip.setName("");
									itemTip.setImg("");
									itemTip.setIncome(true);
									itemTip.setMid(ChatUtils.getMessageId());
									itemTip.setState(5);
									itemTip.setType(5);
									itemTip.setMsg(getString(R.string.free_con_tip));
									rows.add(0, itemTip);
								}
								msg.obj = rows;
								msg.what = Globals.MSG_SUCCESS;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			// Offline reports a network error immediately so the pull-to-refresh stops spinning.
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	/**
	 * Dispatches the chat bar buttons, the similar-consultation link and the photo picker.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.face_btn:
			// Toggles the face panel; opening it first hides the keyboard and the extra panel,
			// pausing 80 ms on the main thread in between.
			if (!isFaceShow) {
				imm.hideSoftInputFromWindow(msg_et.getWindowToken(), 0);
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				moreLayout.setVisibility(View.GONE);
				faceLinearLayout.setVisibility(View.VISIBLE);
				isFaceShow = true;
			} else {
				faceLinearLayout.setVisibility(View.GONE);
				isFaceShow = false;
			}
			break;
		case R.id.add_btn:
			// Toggles the extra panel; opening it hides the keyboard and the face panel.
			if (moreLayout.getVisibility() == View.GONE) {
				hideKeyboard();
				faceLinearLayout.setVisibility(View.GONE);
				moreLayout.setVisibility(View.VISIBLE);
			} else {
				moreLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.send_btn:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏软键盘
			String content = msg_et.getText().toString();
			// Empty text only shows a toast, and offline sending is refused before any row is
			// created.
			if (TextUtils.isEmpty(content)) {
				showToast(getString(R.string.content_is_null));
			} else if (!NetworkUtils.isNetworkConnected(this)) {
				toast(getString(R.string.no_connection));
			} else {
				MsgItem item = new MsgItem();
				item.setUid(userId);
				item.setSid(session.getSid());
				item.setType(1);
				item.setTime(System.currentTimeMillis());
				item.setIncome(false);
				item.setState(1);
				item.setName(nickName);
				item.setImg(headImg);
				item.setSender(userId);
				item.setMsg(content);
				// The row starts in state 1 and is added to the list at once; addComment later
				// sets it to 2 or 3 and triggers a redraw.
				addComment(item, content, id, null, "1", "");
				adapter.upDateMsg(item);
				// The session preview is updated in memory only; it is not saved here.
				session.setMsg(content);
				session.setTime(System.currentTimeMillis());
				listView.setSelection(adapter.getCount() - 1);
				msg_et.setText("");
			}
			break;
		case R.id.input_btn:
			// isKeyboard true shows the text field with the voice icon; false shows the
			// hold-to-talk button with the keyboard icon.
			isKeyboard = isKeyboard ? false : true;
			if (isKeyboard) {
				hideKeyboard();
				input_btn.setBackgroundResource(R.drawable.chat_voice_selector);
				say_btn.setVisibility(View.GONE);
				msg_et.setVisibility(View.VISIBLE);
			} else {
				hideKeyboard();
				input_btn
						.setBackgroundResource(R.drawable.chat_keyboard_selector);
				msg_et.setVisibility(View.GONE);
				say_btn.setVisibility(View.VISIBLE);
			}
			break;
		// Opens similar consultations for the department and question passed in with the intent.
		case R.id.tv_asconsu:
			controller.goSimilarConsultationActivity(this, dept, ask);
			break;
		case R.id.photo_btn:
			controller.goImageSelect(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the soft keyboard and then sleeps 80 ms on the calling thread before the panel change
	 * that follows.
	 */
	private void hideKeyboard() {
		imm.hideSoftInputFromWindow(msg_et.getWindowToken(), 0);
		try {
			Thread.sleep(80);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows a toast only while the activity is resumed; isResume is set in onResume and cleared in
	 * onPause.
	 */
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Pulling down loads older replies; once all pages are in, it only rebinds the list and keeps
	 * the same position arithmetic as myHandler.
	 */
	@Override
	public void onRefresh() {
		int position = adapter.getCount();
		if (start >= totalCount) { // 已全部加载，只刷新列表
			adapter.setMessageList(msgList);
			listView.stopRefresh();
			listView.setSelection(adapter.getCount() - position - 1);
		} else {
			nextPage();
		}
	}

	/**
	 * Left empty because loading on pull-up is disabled in initViews.
	 */
	@Override
	public void onLoadMore() {

	}

	/**
	 * Returns false so the list still scrolls and takes clicks normally.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * 评论
	 * 
	 * @param comment
	 */
	private void addComment(final MsgItem item, final String comment, final String f_id,
			final JSONObject jo, final String type, final String extra) {
		// Posts a text or resent reply with replyFreeConsult on a background thread and sets
		// item's state from the outcome. Success needs code 2 and result.replyFreeConsult equal to
		// 1, and also refreshes the stored consultation preview.
		if (NetworkUtils.isNetworkConnected(this)) { // 判断手机为是有网络
			isRequesting = true;
			// 20 seconds here, shorter than the 30 used for page loads.
			myHandler.postDelayed(timeout, 20000);
			new Thread() {

				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						System.out.println("userId------>" + userId);
						System.out.println("f_id---->" + f_id);
						System.out.println("comment------->" + comment);
						String result = HttpPatientService.replyFreeConsult(
								userId, f_id, comment, jo, type, extra);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								if (obj.getJSONObject("result").getInt(
										"replyFreeConsult") == 1) {
									msg.what = MSG_ADD_COMMENT_SUCCESS;
									ChatUtils.updateConsult(
											getApplicationContext(), userId,
											id, 0, comment);
								}
							} else {
								// A non-2 code keeps MSG_FAILURE and carries the server's desc
								// text instead of the default message.
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					// Runs off the main thread; sendHandler then redraws the list on the main
					// thread so the new state is shown. State 2 means accepted, 3 any failure.
					item.setState(msg.what == MSG_ADD_COMMENT_SUCCESS ? 2 : 3);
					sendHandler.obtainMessage(MSG_REFRESH).sendToTarget();
					// If myHandler already handled the timeout, isRequesting is false and this
					// late result is not passed on; the row state above is still set.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// Offline the row is marked state 0 at once and the list reports the network error.
			item.setState(0);
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}
	

	/**
	 * Shows a modal progress dialog and keeps it in the dialog field so dismissProgressDialog can
	 * close it.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling removes any pending timeout so it cannot fire after the user gave up.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}
	
	/**
	 * Handles picker results: code 1 for a picked image, 4 for a picked video sent as a file, and
	 * 22 for a crop written to cropFile.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri imageUri = data.getData();
        			String imagePath = FileUtils.getPath(this, imageUri);
        			if(!TextUtils.isEmpty(imagePath)){
        				File file = new File(imagePath);
        				// 100*1024 is 102400 bytes; smaller images are sent as they are, larger
        				// ones trigger the original-or-compressed choice.
        				showImageDialog(imagePath,file.length(),100*1024);
        			}
                    break;
                case 4:
                	Uri videoUri = data.getData();
        			String videoPath = FileUtils.getPath(this, videoUri);
        			sendFileMessage(videoPath);
                	break;
                case 22:
        			sendImageMessage(cropFile);
        			break;
            }
        }
    }

	/**
	 * Sends a local file through UploadService as a type 4 row, or stores it in state 0 when
	 * offline; either way the row is saved, shown and the session preview is saved.
	 */
	private void sendFileMessage(String path){
		if(!TextUtils.isEmpty(path)){
			File file = new File(path);
			if(file.exists()){
				MsgItem item = new MsgItem();
				item.setUid(session.getUid());
				item.setSid(session.getSid());
				item.setType(4);
				// Adds the client context's error time to the local clock, the same way the image
				// and voice senders stamp their rows.
				item.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
				item.setIncome(false);
				XmppService.getMid(item);
				item.setState(1);
				item.setSender(userId);
				item.setName(nickName);
				item.setImg(headImg);
				item.setMsg(getString(R.string._file_));
				item.setFilePath(path);
				item.setFileSize(file.length());
				item.setFileName(FileUtils.getFileName(path));
				
				// Offline files are only stored with state 0; nothing uploads them here.
				if(!NetworkUtils.isNetworkConnected(this)){
					item.setState(0);
					mMsgDB.insert(item);
				}else{
					mMsgDB.insert(item);
					UploadTask task = new UploadTask();
					task.setSession(session);
					task.setMsgItem(item);
					Intent it = new Intent(this,UploadService.class);
					it.putExtra("data", task);	
					startService(it);
				}
				
				// Unlike text sends, file sends also persist the session through SessionDB.
				session.setMsg(item.getMsg());
				session.setTime(System.currentTimeMillis());
				mSessionDB.save(session);
				adapter.upDateMsg(item);
				listView.setSelection(adapter.getCount() - 1);
			}
		}
	}
	
	/**
	 * bigSize is the file's byte length and smallSize the size offered for compression; equal or
	 * smaller files skip the dialog.
	 */
	private void showImageDialog(final String imagePath,final long bigSize,final long smallSize){
		if(bigSize <= smallSize){
			sendImageMessage(imagePath);
		}else{
			SingleSelectListDialog.Builder builder = new SingleSelectListDialog.Builder(this);
			builder.setTitle(R.string.options);
			// Sizes are shown in megabytes: 2097152 bytes gives 2.0, and the compressed label for
			// 102400 gives about 0.098.
			builder.addItem(String.format(getString(R.string.original_image), bigSize / 1024f / 1024f));
			builder.addItem(String.format(getString(R.string.compress_image2), smallSize / 1024f / 1024f));
			builder.setSelectPosition(0);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Choice 0 sends the original file; any other choice compresses it first.
					if(which == 0){
						sendImageMessage(imagePath);
					}else{
						doCompress(imagePath);
					}
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Compresses the image on a background thread behind a non-cancellable progress dialog;
	 * imgHandler receives the new path or the exception.
	 */
	private void doCompress(final String imagePath){
		getDefaultProgressDialog(getString(R.string.compressing),false);
		new Thread(){
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = Globals.MSG_SUCCESS;
				// Target bounds passed to BitmapUtils.compressImageFromFile.
				int width = 480;
				int height = 800;
				try {
					File path = new File(Globals.TEMP_SAVEPATH);
					if (!path.exists()) {
						path.mkdirs();
					}
					// The compressed copy keeps the original file name inside the temp folder,
					// replacing any earlier copy of that name there.
					String newPath = Globals.TEMP_SAVEPATH
							+ FileUtils.getFileName(imagePath);
					BitmapUtils.compressImageFromFile(imagePath, newPath,width,height);
					msg.obj = newPath;
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = Globals.MSG_EXCEPTION;
				}
				imgHandler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * Main-thread end of doCompress: closes the progress dialog, then sends the compressed image
	 * or shows the error message.
	 */
	private Handler imgHandler = new Handler(){
		
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			dismissProgressDialog();
			switch (msg.what) {
			case Globals.MSG_SUCCESS:
				sendImageMessage((String)msg.obj);
				break;
			case Globals.MSG_EXCEPTION:
				showToast(getString(R.string.contection_excption)+((Exception) msg.obj).getMessage());
				break;
			}
		};
	};
	
	/**
	 * Closes and forgets the current progress dialog; returns false when none was open, so calling
	 * it twice is harmless.
	 */
	private boolean dismissProgressDialog() {
		boolean b = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			b = true;
		}
		return b;
	}
	
	/**
	 * Rebinds msgList to the adapter, ends the pull-to-refresh and keeps the reading position like
	 * onRefresh.
	 */
	public void listRefresh() {
		int position = adapter.getCount();
		adapter.setMessageList(msgList);
		listView.stopRefresh();
		listView.setSelection(adapter.getCount() - position - 1);
	}
	
    /**
     * Builds a type 2 row for the clip just recorded; callers must ensure recorder.getFile is not
     * null.
     */
    private void sendVoiceMessage(){
    	
		MsgItem item = new MsgItem();
		item.setUid(session.getUid());
		item.setSid(session.getSid());
		item.setType(2);
		item.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
		item.setIncome(false);
		XmppService.getMid(item);
		item.setState(1);
		item.setSender(userId);
		item.setName(nickName);
		item.setImg(headImg);
		item.setMsg(getString(R.string._voice_));
		item.setFilePath(recorder.getFile().getAbsolutePath());
		// For voice rows the file size holds Recorder's recording time, not a byte count.
		item.setFileSize(recorder.getRecorderTime());
		item.setFileName(FileUtils.getFileName(item.getFilePath()));
		
		JSONObject js = new JSONObject();
		try {
			js.put("url", item.getFileUrl());
			js.put("file_name", item.getFileName());
			js.put("file_size",item.getFileSize());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject object = new JSONObject();
		try {
			object.put("appendixs",js);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The row is shown at once in state 1 and then uploaded and posted by
		// sendAttachmentMessage.
		adapter.upDateMsg(item);
		listView.setSelection(adapter.getCount() - 1);
		sendAttachmentMessage(item);
	}
    
    /**
     * Sends an existing image file as a type 3 row; missing paths and files are ignored without a
     * message.
     */
    private void sendImageMessage(String path){
    	
    	if(!TextUtils.isEmpty(path)){
    		File file = new File(path);
    		if(file.exists()){
    			
    			MsgItem item = new MsgItem();
    			item.setUid(session.getUid());
    			item.setSid(session.getSid());
    			item.setType(3);
    			item.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
    			item.setIncome(false);
    			XmppService.getMid(item);
    			item.setState(1);
    			item.setSender(userId);
    			item.setName(nickName);
    			item.setImg(headImg);
    			item.setMsg(getString(R.string._image_));
    			item.setFilePath(path);
    			item.setFileSize(file.length());
    			item.setFileName(FileUtils.getFileName(path));
    			
    			adapter.upDateMsg(item);
    			listView.setSelection(adapter.getCount() - 1);
    			sendAttachmentMessage(item);
    		}
    	}
    }
	
	/**
	 * Redraws the list on the main thread after background threads change a row's state.
	 */
	private Handler sendHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
    
    /**
     * Uploads the row's file, then posts the returned url as a consultation reply; the row ends in
     * state 2 only if both steps succeed, otherwise 3.
     */
    private void sendAttachmentMessage(final MsgItem item){
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = null;
				try {
					String data = HttpUtils_2.doUploadFile("http://files.example:8080/fileUpload/Upload", item.getFilePath());
					if(data != null){
						url = new JSONObject(data).getString("url");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// No url means the upload failed or its response had none; the reply is not
				// attempted.
				if(TextUtils.isEmpty(url)){
					item.setState(3);
					sendHandler.obtainMessage(MSG_REFRESH).sendToTarget();
				}else{
					item.setFileUrl(url);
					boolean sendSuccess = false;
					try {
						JSONObject js = new JSONObject();
						js.put("url", item.getFileUrl());
						js.put("file_name", item.getFileName());
						js.put("file_size",item.getFileSize());
						System.out.println("f_id----------->" + id);
						// Sends the attachment JSON with url, file_name and file_size, and the row
						// type as the reply type.
						String result = HttpPatientService
								.replyFreeConsult(userId, id, item.getMsg(), js, item.getType()+"", "");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								if (obj.getJSONObject("result").getInt("replyFreeConsult") == 1) {
									ChatUtils.updateConsult(
											getApplicationContext(), userId,
											id, 0, item.getMsg());
									sendSuccess = true;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Either outcome redraws through sendHandler, since this thread must not touch
					// the adapter.
					if(sendSuccess){
						item.setState(2);
						sendHandler.obtainMessage(MSG_REFRESH).sendToTarget();
					}else{
						item.setState(3);
						sendHandler.obtainMessage(MSG_REFRESH).sendToTarget();
					}
				}
			}
		}).start();
    }
    
    /**
     * Starts the system crop activity for a square 200 by 200 result, written to a temp path kept
     * in cropFile and returned under request code 22.
     */
    private void startImageCrop(final String imagePath){
    	
		File path = new File(Globals.TEMP_SAVEPATH);
		if (!path.exists()) {
			path.mkdirs();
		}
		String newPath = Globals.TEMP_SAVEPATH
				+ FileUtils.getFileName(imagePath);
		cropFile = newPath;
		File file = new File(cropFile);
		// Any old file at the crop path is deleted first so the result read back is the new crop.
		if (file.exists()) {
			file.delete();
		}
		
		Intent intent = new Intent("com.android.camera.action.CROP");  
		intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
		intent.putExtra("output", Uri.fromFile(file));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);  
		intent.putExtra("aspectY", 1);  
		intent.putExtra("outputX", 200);  
		intent.putExtra("outputY", 200);  
		startActivityForResult(intent, 22);
	}

	/**
	 * Marks the screen visible so showToast may show messages.
	 */
	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	/**
	 * Closes the keyboard and face panel when leaving, so the screen comes back with neither open.
	 */
	@Override
	protected void onPause() {
		isResume = false;
		imm.hideSoftInputFromWindow(msg_et.getWindowToken(), 0);
		faceLinearLayout.setVisibility(View.GONE);
		isFaceShow = false;
		super.onPause();
	}
	
	/**
	 * Asks before resending a failed row: text-like types go through addComment again, while
	 * voice, image and file rows are uploaded again.
	 */
	public void showResendDialog(final MsgItem item){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_resend);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(item.getType() != 4 
					&& item.getType() != 3 
					&& item.getType() != 2){
					item.setState(1);
					addComment(item, item.getMsg(), id, null, item.getType() + "", "");
				}else{
					resendOtherMessage(item);
				}
				// Stores the state set during the click, 1 or 0 when offline; the final state set
				// later by the background thread is not written here.
				mMsgDB.updateState(userId, session.getSid(), item.getMid(), item.getState());
				adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel),null);
		builder.show();
	}
	
	/**
	 * Attachment resend: marks the row 0 when offline, otherwise 1 and repeats the upload and
	 * reply.
	 */
	private void resendOtherMessage(final MsgItem item){
		if(!NetworkUtils.isNetworkConnected(this)){
			item.setState(0);
		}else{
			item.setState(1);
			sendAttachmentMessage(item);
		}
	}
	
	/**
	 * Appends pushed messages meant for this consultation; the action must match the filter
	 * registered in onCreate.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garrivik.medicalcircle.br.chat.consultation".equals(action)) {
				String fc_id = intent.getStringExtra("fc_id");
				// Messages for other consultations are ignored.
				if(id.equals(fc_id)){
					MsgItem item = (MsgItem) intent.getSerializableExtra("item");
					adapter.upDateMsg(item);
					listView.setSelection(adapter.getCount() - 1);
				}
			}
		}

	};
}
