/*
 * Bluetooth search screen that scans for nearby devices, lists them, and hands a chosen or
 * recognised device to ConnectService so it can take a measurement reading. Scan results arrive
 * through a system broadcast receiver. They are deduplicated by address into the shared data list
 * and also posted to the handler, which connects automatically when the address is already stored
 * in DeviceDB with a type accepted for the current targetType. ConnectService reports progress and
 * readings back as local broadcasts keyed by an integer type; these drive a single shared progress
 * dialog and, once a reading succeeds, open the matching add-record screen. Callers should open
 * the screen through jump so that targetType and targetId are set and the saved-record result
 * flows back to them.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.EquBase;
import com.garrivik.bean.Device;
import com.garrivik.db.DeviceDB;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.ble.ConnectService;
import com.garrivik.utils.LogUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.RotateImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchEquActivity extends Activity {

	private static final String TAG = SearchEquActivity.class.getSimpleName();
	/**
	 * Set to false when a scan starts or ends empty, and to true on any found device; item clicks
	 * do nothing unless it is true. Because it is static, every instance of this screen shares it.
	 */
	static Boolean hasDevices;
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Codes for handler: MSG_CANCEL and MSG_FINISH belong to the bluetooth-enabling flow in
	 * openBluetooth, and MSG_FIND carries scan results.
	 */
	private static final int MSG_CANCEL = 0;
	private static final int MSG_FINISH = 1;
	private static final int MSG_FIND = 2;

	BluetoothAdapter mBtAdapter;
	/**
	 * Non-null only while the enabling dialog is up. It is volatile because the polling thread in
	 * openBluetooth reads it to know when to stop waiting.
	 */
	volatile ProgressDialog openProgress;
	/**
	 * Devices found during this screen's life, in discovery order. The adapter and the item clicks
	 * both index into it by position, and entries are only ever added.
	 */
	List<BtDevice> data = new ArrayList<SearchEquActivity.BtDevice>();
	ListAdapter adapter;
	private RotateImageView rotateImageView;
	Button helpButton;
	Button searchButton;
	View empty;
	ListView listView;
	/**
	 * Tracks whether the screen is in the foreground, so scan results trigger an automatic
	 * connection only while the user can see it.
	 */
	private boolean isResume = false;
	int currentPos = 0;
	/**
	 * Spinner step that reschedules itself every 500 ms until stopRotate removes it. Each step
	 * turns the image 30 degrees from currentPos, and the modulo keeps the angle within 0..330:
	 * the step from 330 gives 360 % 360 = 0, so twelve steps make one full turn.
	 */
	Runnable rotateTask = new Runnable() {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					rotateImageView.rotate(500, currentPos, currentPos + 30);
					currentPos = (currentPos + 30) % 360;
				}
			});
			handler.postDelayed(rotateTask, 500);
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FIND:
				String name = msg.getData().getString("name");
				String addr = msg.getData().getString("addr");
				LogUtils.d(TAG, "name=" + name + " addr=" + addr);
				// Connects automatically only to addresses saved by saveDeviceRecord whose stored
				// type is accepted for targetType. Scanning and the spinner stop first so that
				// discovery does not run alongside the connection.
				if (isResume) {
					Device d = deviceDB.get(addr);
					if (d != null && isTargetDevice(d.getDeviceType())) {
						stopRotate();
						searchButton.setText(getString(R.string.start));
						if (mBtAdapter != null)
							mBtAdapter.cancelDiscovery();
						// The address and type are kept in fields because later ConnectService
						// broadcasts, saveDeviceRecord and showMmuuMeter read them.
						connectType = d.getDeviceType();
						connectAddr = d.getAddr();
						connectDevice(d.getDeviceType(), d.getAddr());
					}
				}
				break;
			case MSG_CANCEL:
				openProgress = null;
				break;
			// Restarts the scan only if the enabling dialog was not cancelled. MSG_CANCEL nulls
			// openProgress first, which also ends the polling loop, so a cancel leads to no scan.
			case MSG_FINISH:
				if (openProgress != null) {
					openProgress.dismiss();
					openProgress = null;
					doDiscovery();
				}
				break;
			default:
				break;
			}
		}
	};

	// The BroadcastReceiver that listens for discovered devices and
	// updates the list when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BtDevice temp = new BtDevice();
				temp.setName(device.getName());
				temp.setAddress(device.getAddress());
				if (device.getBondState() == BluetoothDevice.BOND_NONE) {
					temp.setState(getString(R.string.unpaired));
				} else {
					temp.setState(getString(R.string.already_paired));
				}
				// Deduplicates by address, because discovery can report the same device more than
				// once; only the first report is listed and offered for automatic connection.
				boolean flag = true;
				for (BtDevice d : data) {
					if (temp.getAddress().equals(d.getAddress())) {
						flag = false;
						break;
					}
				}
				if (flag) {
					// The message is queued, so the handler sees it after this method returns, by
					// which time the device is already in data.
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("name", temp.getName());
					bundle.putString("addr", temp.getAddress());
					msg.what = MSG_FIND;
					msg.setData(bundle);
					handler.sendMessage(msg);
					data.add(temp);
					adapter.notifyDataSetChanged();
				}
				hasDevices = true;
			}
			// When discovery is finished, show the list or the empty view
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// At the end of a scan, the empty view replaces the list only when nothing at all
				// was found.
				if (data.size() == 0) {
					hasDevices = false;
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					empty.setVisibility(View.GONE);
				}
				searchButton.setText(getString(R.string.start));
				stopRotate();
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Event codes come from ConnectService as the int extra "type". A missing extra gives
			// -1, which falls to default and is ignored.
			int event_type = intent.getIntExtra("type", -1);
			switch (event_type) {
			case 1:
				showProgressDialog("正在连接...");
				break;
			case 2:
				// Only an already visible dialog gets its message updated; if the user cancelled
				// the connecting dialog, it stays closed.
				if (dialog != null) {
					if (connectType == EquBase.TYPE_TE_68_II) {
						showProgressDialog("连接成功，请开始测量...");
					} else if (connectType == EquBase.TYPE_eF_651B4) {
						showProgressDialog("连接成功，请开始测量...");
					} else if (connectType == EquBase.TYPE_MUMU_BLE_BP2
							|| connectType == EquBase.TYPE_MUMU_BP2) {
						showProgressDialog("连接成功，正在读取设备信息...");
					} else {
						showProgressDialog("正在读取...");
					}
				}
				break;
			case 102:
				// dismissProgressDialog returns true only while the dialog was still open, so
				// failure toasts are skipped once the user has cancelled it.
				if (dismissProgressDialog()) {
					toast("连接失败");
				}
				break;
			case 3:
				if (dismissProgressDialog()) {
					toast("读取超时");
				}
				break;
			case 105:
				if (dismissProgressDialog()) {
					toast("连接已断开");
				}
				break;
			case 4:
				String value1 = intent.getStringExtra("value1");
				String value2 = intent.getStringExtra("value2");
				String value3 = intent.getStringExtra("value3");
				String value4 = intent.getStringExtra("value4");
				Log.d(TAG, "value1=" + value1 + "value2=" + value2 + " value3="
						+ value3 + " value4=" + value4);
				// These two types report stages through value1: "0" means connected and offers to
				// start measuring, "1" means measuring with the pressure in value2, "2" means
				// finished with the readings in value3 and value4, and "3" means stopped with
				// value2 shown as a toast. Stages 2 and 3 store the device in DeviceDB.
				if (connectType == EquBase.TYPE_MUMU_BLE_BP2
						|| connectType == EquBase.TYPE_MUMU_BP2) {
					if ("3".equals(value1)) {
						dismissProgressDialog();
						saveDeviceRecord();
						toast(value2);
					} else if ("0".equals(value1)) {// 连接成功
						if (dismissProgressDialog()) {
							showMmuuMeter();
						}
					} else if ("1".equals(value1)) {// 开始测量
						showProgressDialog("正在测量，当前压力：" + value2);
					} else if ("2".equals(value1)) {
						saveDeviceRecord();
						if (dismissProgressDialog()) {
							toast(getString(R.string.meter_success));
							AddBloodPressureActivity.jump(SearchEquActivity.this, targetId, value3, value4);
						} else {
							toast(getString(R.string.meter_error));
						}
					}
				} else {
					// For other device types, one broadcast carries the final reading. targetType
					// picks the add-record screen and the value it receives: value1 and value2 for
					// type 2, value2 for type 1, and value1 otherwise. This path stores no device
					// record.
					if (dismissProgressDialog()) {
						toast(getString(R.string.read_success));
						if (targetType == 4) {
							AddBloodOxygenActivity.jump(SearchEquActivity.this, targetId, value1);
						} else if (targetType == 0) {
							AddBodyTemperatureActivity.jump(SearchEquActivity.this, targetId, value1);
						} else if (targetType == 2) {
							AddBloodPressureActivity.jump(SearchEquActivity.this, targetId, value1, value2);
						} else if (targetType == 3) {
							AddBloodGlucoseActivity.jump(SearchEquActivity.this, targetId, value1);
						} else if (targetType == 5) {
							AddBodyWeightActivity.jump(SearchEquActivity.this, targetId, value1);
						} else if (targetType == 1) {
							AddHeartRateActivity.jump(SearchEquActivity.this, targetId, value2);
						}
					}
				}
				break;
			case 101:
				dismissProgressDialog();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Device of the current connection, set before ConnectService is started.
	 */
	String connectAddr;
	int connectType;
	DeviceDB deviceDB;
	/**
	 * targetId is passed unchanged to the add-record screen. targetType indexes the target_device
	 * and data_device_support arrays and selects which add-record screen opens.
	 */
	String targetId;
	int targetType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while scanning and measuring, which can take a while.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_search_equ);

		targetType = getIntent().getIntExtra("targetType", 0);
		targetId = getIntent().getStringExtra("targetId");
		deviceDB = new DeviceDB(this);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Phone does not support Bluetooth so let the user know and exit.
		if (mBtAdapter == null) {
			Toast.makeText(this, getString(R.string.no_support_bluetooth),
					Toast.LENGTH_LONG).show();
			finish();
		} else {

			helpButton = (Button) findViewById(R.id.help_button);
			searchButton = (Button) findViewById(R.id.search_button);
			searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

					// The one button toggles: it stops a running scan, or starts one otherwise.
					if (mBtAdapter.isDiscovering()) {
						mBtAdapter.cancelDiscovery();
						searchButton.setText(getString(R.string.start));
					} else {
						doDiscovery();
						searchButton.setText(getString(R.string.stop));
					}
                }
			});

			helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SupportDeviceActivity.jump(SearchEquActivity.this);
				}
			});

			Button backButton = (Button) findViewById(R.id.back_button);
			backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
					finish();
                }
			});
			adapter = new ListAdapter(this);
			empty = findViewById(R.id.empty);
			rotateImageView = (RotateImageView) findViewById(R.id.rotateImageView);
			listView = (ListView) findViewById(R.id.listView);
			listView.setAdapter(adapter);
			// 注册蓝牙监听
			// 注册蓝牙广播事件监听
			IntentFilter found_filter = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			// Both filters register the same receiver, so a single unregisterReceiver in onDestroy
			// removes both registrations.
			registerReceiver(mReceiver, found_filter);

			// Register for broadcasts when discovery has finished
			IntentFilter discovery_filter = new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mReceiver, discovery_filter);
			// Scanning starts at once; if bluetooth is off, this first asks to enable it and scans
			// once it is on.
			doDiscovery();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A tapped device is resolved in order: a saved DeviceDB record, then a name
					// prefix match through getDeviceType, then a manual choice in
					// showSelectDialog.
					mBtAdapter.cancelDiscovery();
					if (hasDevices) {
						Device d = deviceDB.get(data.get(position).getAddress());
						if (d != null) {
							if (isTargetDevice(d.getDeviceType())) {
								stopRotate();
								searchButton.setText(getString(R.string.start));
								if (mBtAdapter != null)
									mBtAdapter.cancelDiscovery();
								connectType = d.getDeviceType();
								connectAddr = d.getAddr();
								connectDevice(d.getDeviceType(), d.getAddr());
							} else {
								String[] target = getResources().getStringArray(
										R.array.target_device);
								Toast.makeText(
										getApplicationContext(),
										String.format(
												getString(R.string.please_select_target_device),
												target[targetType]),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							int t = getDeviceType(data.get(position).getName());
							if (t >= 0) {
								connectType = t;
								if (isTargetDevice(connectType)) {
									connectAddr = data.get(position)
											.getAddress();
									// These two types need BLE; without that feature only a toast
									// is shown and no service starts.
									if ((connectType == EquBase.TYPE_eF_651B4 || connectType == EquBase.TYPE_MUMU_BLE_BP2)
											&& !getPackageManager().hasSystemFeature(
															"android.hardware.bluetooth_le")) {
										Toast.makeText(
														getApplicationContext(),
														"设备不支持蓝牙4.0",
														Toast.LENGTH_SHORT).show();
									} else {
										Intent intent = new Intent(SearchEquActivity.this, ConnectService.class);
										intent.putExtra("address", connectAddr);
										intent.putExtra("type", connectType);
										startService(intent);
									}
								} else {
									String[] target = getResources()
											.getStringArray(
													R.array.target_device);
									Toast.makeText(
											getApplicationContext(),
											String.format(
													getString(R.string.please_select_target_device),
													target[targetType]),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								showSelectDialog(position);
							}
						}
					}
				}
			});
			// Connection events from ConnectService are received from here until onDestroy.
			regConnectReceiver();
		}
	}
	
	private void startRotate(){
		// Resets the angle so every scan's spinner starts from 0.
		currentPos = 0;
		rotateImageView.setImageResource(R.drawable.search_equ_doing);
		handler.postDelayed(rotateTask, 500);
	}
	
	private void stopRotate(){
		handler.removeCallbacks(rotateTask);
		rotateImageView.setImageResource(R.drawable.search_equ_def);
	}
	

	/**
	 * Each data_device_support entry, picked by targetType, is a comma-separated list of accepted
	 * type codes compared as strings. For an entry "3,7", type 7 matches but 37 does not. An empty
	 * entry accepts nothing.
	 */
	private boolean isTargetDevice(int type) {
		boolean flag = false;
		String[] types = getResources().getStringArray(R.array.data_device_support);
		// targetType must be a valid index into data_device_support.
		String temp = types[targetType];
		if (!TextUtils.isEmpty(temp)) {
			String[] array = temp.split(",");
			for (String i : array) {
				if (String.valueOf(type).equals(i)) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * R.array.device and R.array.device_type are parallel arrays. The first prefix that the
	 * scanned name starts with wins, and its type entry is parsed. A null name or no match gives
	 * -1, which sends an item click to the manual selection dialog.
	 */
	int getDeviceType(String name) {
		String[] deviceA = getResources().getStringArray(R.array.device);
		String[] deviceN = getResources().getStringArray(R.array.device_type);
		for (int i = 0; i < deviceA.length; i++) {
			if (name != null && name.startsWith(deviceA[i])) {
				return Integer.parseInt(deviceN[i]);
			}
		}
		return -1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves through finish, so ConnectService is stopped as well.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void stopContectService() {
		Intent intent = new Intent(this, ConnectService.class);
		stopService(intent);
	}

	private void showSelectDialog(final int pos) {
		// device_name holds the labels shown and device_name_type the type codes at the same
		// indices, so the clicked index i maps a label to its code.
		final String[] array = getResources().getStringArray(
				R.array.device_name_type);
		String[] nameArray = getResources().getStringArray(R.array.device_name);
		com.garrivik.widget.ListDialog.Builder builder = new ListDialog.Builder(
				this);
		builder.setTitle(R.string.select_device);
		for (String s : nameArray) {
			builder.addItem(s);
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				connectType = Integer.parseInt(array[i]);
				if (isTargetDevice(connectType)) {
					// pos is the list position captured at click time; since data only grows, it
					// still points to the same device.
					connectAddr = data.get(pos).getAddress();
					if (connectType == EquBase.TYPE_eF_651B4
							&& !getPackageManager().hasSystemFeature(
									"android.hardware.bluetooth_le")) {
						Toast.makeText(getApplicationContext(), "设备不支持蓝牙4.0",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(SearchEquActivity.this,
								ConnectService.class);
						intent.putExtra("address", data.get(pos).getAddress());
						intent.putExtra("type", Integer.parseInt(array[i]));
						startService(intent);
					}
				} else {
					String[] target = getResources().getStringArray(
							R.array.target_device);
					Toast.makeText(
							getApplicationContext(),
							String.format(
									getString(R.string.please_select_target_device),
									target[targetType]), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		builder.show();
	}

	/**
	 * 打开蓝牙
	 */
	public void openBluetooth() {
		openProgress = new ProgressDialog(SearchEquActivity.this);
		openProgress.setMessage(getString(R.string.opening_bluetooth));
		openProgress.setCancelable(true);
		openProgress.setCancelMessage(Message.obtain(handler, MSG_CANCEL));
		openProgress.show();
		// Enabling is asynchronous, so a background thread polls the adapter state every 50 ms.
		mBtAdapter.enable();
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtils.d(TAG, "thread run!");
				// The loop also ends when the dialog is cancelled and openProgress becomes null.
				// Either way MSG_FINISH is sent, and the handler decides whether to scan.
				while (openProgress != null && mBtAdapter.getState() != BluetoothAdapter.STATE_ON) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				handler.obtainMessage(MSG_FINISH).sendToTarget();
			}
		}).start();
	}

	/*
	 * 点击可用的设备，尝试连接
	 */
	private void connectDevice(int connectType, String addr) {
		// Type eF_651B4 needs BLE; without it the request is dropped silently, while every other
		// type always starts ConnectService.
		if (connectType != EquBase.TYPE_eF_651B4
				|| getPackageManager().hasSystemFeature(
						"android.hardware.bluetooth_le")) {
			Intent intent = new Intent(SearchEquActivity.this,
					ConnectService.class);
			intent.putExtra("address", addr);
			intent.putExtra("type", connectType);
			startService(intent);
		}
	}

	@Override
	public void finish() {
		// Every exit path, including the back button, the back key and a returned record, passes
		// through here and stops ConnectService.
		stopContectService();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
			// The receivers were registered only when an adapter existed, so unregistering stays
			// inside this check.
			unregisterReceiver(mReceiver);
			unreggConnectReceiver();
			// Stops the spinner chain so it no longer posts to a destroyed view.
			handler.removeCallbacks(rotateTask);
			// Nulling openProgress ends any polling thread still running from openBluetooth.
			openProgress = null;
		}
		super.onDestroy();
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		// While bluetooth is off, scanning is deferred; openBluetooth brings control back here
		// through MSG_FINISH once the adapter is on.
		if (!mBtAdapter.isEnabled()) {
			LogUtils.d(TAG, "openBluetooth()");
			openBluetooth();

		} else {
			LogUtils.d(TAG, "doDiscovery()");
			// If we're already discovering, stop it
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}
			// Reset here and set to true again by the first ACTION_FOUND.
			hasDevices = false;
			// Request discover from BluetoothAdapter
			mBtAdapter.startDiscovery();
			searchButton.setText(getString(R.string.stop));
			empty.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			startRotate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResume = false;
	}

	public void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	private void regConnectReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectService.ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	private void unreggConnectReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	private void saveDeviceRecord() {
		// Stores the address with its type only once, so later scans connect automatically through
		// MSG_FIND and item clicks skip guessing the type.
		if (!deviceDB.isExist(connectAddr)) {
			Device d = new Device();
			d.setAddr(connectAddr);
			d.setDeviceType(connectType);
			deviceDB.insert(d);
		}
	}

	private void showMmuuMeter() {
		// Confirmation for the two MUMU types. The positive button starts ConnectService again
		// with the same address and type plus startState 1.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(getString(R.string.mmuu_start_meter_tip));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.start_meter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						toast(getString(R.string.starting_meter));
						Intent intent = new Intent(SearchEquActivity.this,
								ConnectService.class);
						intent.putExtra("address", connectAddr);
						intent.putExtra("type", connectType);
						intent.putExtra("startState", 1);
						startService(intent);
					}
				});
		builder.show();
	}

	/**
	 * Single progress dialog shared by all connection events; null means nothing is showing.
	 */
	ProgressDialog dialog = null;

	private void showProgressDialog(String message) {
		if (dialog != null) {
			dialog.setMessage(message);
		} else {
			dialog = new ProgressDialog(this);
			dialog.setMessage(message);
			dialog.setCanceledOnTouchOutside(false);
			// A user cancel nulls the field, so later events treat the dialog as gone.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SearchEquActivity.this.dialog = null;
				}
			});
			dialog.show();
		}
	}

	/**
	 * Returns whether a dialog was actually open, which callers use to tell whether the user is
	 * still waiting.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
	
	/**
	 * One scan result row. The name can be null when the device reports none, and state holds the
	 * paired or unpaired label.
	 */
	private class BtDevice {
		private String name;
		private String address;
		private String state;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}
	}
	
	/**
	 * Fills rows from data on every call, reusing convertView when given one; the position doubles
	 * as the item id.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public ListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_search_equ, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView address = (TextView) convertView
					.findViewById(R.id.address);
			TextView state = (TextView) convertView.findViewById(R.id.state);
			BtDevice temp = data.get(position);
			name.setText(temp.getName());
			address.setText(temp.getAddress());
			state.setText(temp.getState());
			return convertView;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		// A successful result for REQUEST_ADD_RECORD is handed on unchanged to this screen's own
		// caller, which jump started with that same code, and then this screen closes.
		switch (requestCode) {
		case ClientController.REQUEST_ADD_RECORD:
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}
	
	
	/**
	 * targetType is read with a default of 0 in onCreate; the screen is started for a result so
	 * that a saved record reaches the caller's onActivityResult.
	 */
	public static void jump(Activity activity, String targetId, int targetType) {
		Intent intent = new Intent(activity, SearchEquActivity.class);
		intent.putExtra("targetType", targetType);
		intent.putExtra("targetId", targetId);
		activity.startActivityForResult(intent, ClientController.REQUEST_ADD_RECORD);
	}
}
