/*
 * Remote-control screen that turns taps on buttons, toggles and a seek bar into pipe-delimited
 * text commands sent through BluetoothSerial, and turns lines received from the device back into
 * on-screen state. onCreate binds the views and installs the listeners. onResume then either asks
 * for Bluetooth to be enabled or starts the service and connects to the address stored in
 * SharedPreferences. onActivityResult completes an enable request or a device picked from
 * DeviceList, and the stored device name decides which controls selectDeviceLayout shows. The two
 * progress bars hold the speed state on a 1..13 scale; commands carry each bar value minus one,
 * with 12 sent as 14.
 */
package cn.drabetra.remote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.akexorcist.bluetotohspp.library.DeviceList;

import java.util.Random;

import base.BaseActivity;
import bluetooth.BluetoothSerial;
import bluetooth.DeviceExtras;

/**
 * The Bluetooth link lives in bluetoothSerial, created in onCreate and stopped in onDestroy; every
 * control below reaches the device only through it.
 */
public class MainActivity extends BaseActivity {

	/**
	 * Passed to startActivityForResult and matched in onActivityResult; the two only need to
	 * differ from each other.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 384;
	private static final int REQUEST_ENABLE_BT = 385;

	private ImageView connIcon;
	private ImageView connBrokenIcon;

	/**
	 * Must exist before onResume runs, since onResume and every handler below call into it without
	 * a null check.
	 */
	BluetoothSerial bluetoothSerial;
	TextView statusText;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always take the toast branch.
	 */
	private long lastBackPressTime=0;

	/**
	 * The progress values of these bars are the source of the speed commands; the handlers treat 1
	 * and 13 as their limits and mirror each value as text in topSpeedText and bottomSpeedText.
	 */
	private ProgressBar topProgressBar;
	private ProgressBar bottomProgressBar;
	private Button frequencyButton;
	private SeekBar frequencySeekBar;
	private Button speedAddButton;
	private Button speedSubButton;
	private Button spinAddButton;
	private Button spinSubButton;

	private Button upDownAdjButton,leftRightAdjButton;
	private ToggleButton upDownSwingToggle,leftRightSwingToggle;
	private ToggleButton switchButton;

	private Button squareButton,lineButton,randomButton,fixPointButton,crossPointButton,programButton;
	private Button customButton;
	private ImageButton customPoint1,customPoint2,customPoint3,customPoint4,customPoint5,customPoint6;
	/**
	 * Counts point presses since the custom button was last tapped, including presses past the
	 * limit of 20; customSequence holds the accepted points as a comma-terminated list such as
	 * "3,5,".
	 */
	private int customCount=0;
	private String customSequence;
	private TextView customText, customModeText;

	private TextView bottomSpeedText;
	private TextView topSpeedText;
	private ImageView ballLeftDownView;
	private ImageView ballCenterDownView;
	private ImageView ballCenterUpView;
	private ImageView ballLeftUpView;
	private ImageView ballRightUpView;
	private ImageView ballRightDownView;
	private ImageView ballCenterView;
	private ImageView arrowLeftRightView;
	private ImageView arrowUpDownView;
	private TextView modeText;

	private Random random = new Random();
	/**
	 * Starts true, so the first tap on programButton switches to manual mode.
	 */
	private Boolean isProgramMode=true;

	//Android 单击两次返回退出app
	@Override
	public void onBackPressed() {
		// Leaving the app takes two back presses within 2000 ms. A first press, or any press more
		// than 2 s after the last toast, only shows the toast and restarts the window. A press
		// inside the window finishes the activity and then ends the process with System.exit(0).
		// Example: presses at 10000 ms and 11500 ms exit, while presses at 10000 ms and 12500 ms
		// show the toast again.
		long currentTime=System.currentTimeMillis();
		if((currentTime-lastBackPressTime) > 2000){
			Toast.makeText(this, R.string.exitConfirm, Toast.LENGTH_SHORT).show();
			lastBackPressTime=currentTime;
		}else{
			finish();
			System.exit(0);
		}
	}
	//将连接设备的地址保存到app的SharedPreferences
	private void saveBtAddress(String btAddress) {
		// Address and name go to two separate preference files, each holding one key with the
		// file's own name; commit() writes synchronously before returning.
		SharedPreferences.Editor editor = getSharedPreferences("BTAddress", MODE_PRIVATE).edit();
		editor.putString("BTAddress", btAddress);
		editor.commit();
	}

	private void saveBtName(String btName) {
		SharedPreferences.Editor editor = getSharedPreferences("BTName", MODE_PRIVATE).edit();
		editor.putString("BTName", btName);
		editor.commit();
	}

	private String loadBtAddress() {
		// Falls back to a fixed default address when nothing has been saved yet, so the first
		// launch still has an address to connect to.
		SharedPreferences sharedPreferences = getSharedPreferences("BTAddress", MODE_PRIVATE);
		return sharedPreferences.getString("BTAddress", "98:D3:31:FC:17:20");
	}

	private String loadBtName() {
		// The default name is one of the cases in selectDeviceLayout, so a first launch shows that
		// device's controls.
		SharedPreferences sharedPreferences = getSharedPreferences("BTName", MODE_PRIVATE);
		return sharedPreferences.getString("BTName", "TenniSmash08");
	}

	private void hideModeButtons(){
		// INVISIBLE keeps each view's layout space, so the screen does not reflow when modes
		// switch; programButton is not touched here.
		squareButton.setVisibility(View.INVISIBLE);
		lineButton.setVisibility(View.INVISIBLE);
		crossPointButton.setVisibility(View.INVISIBLE);
		randomButton.setVisibility(View.INVISIBLE);
		fixPointButton.setVisibility(View.INVISIBLE);
		customButton.setVisibility(View.INVISIBLE);
		upDownAdjButton.setVisibility(View.INVISIBLE);
		leftRightAdjButton.setVisibility(View.INVISIBLE);
		upDownSwingToggle.setVisibility(View.INVISIBLE);
		leftRightSwingToggle.setVisibility(View.INVISIBLE);
	}

	private void hideAllControls(){
		// Clears every point image, both motion arrows and the custom-entry views, so each mode
		// handler can then show only its own points.
		ballLeftDownView.setVisibility(View.INVISIBLE);
		ballCenterDownView.setVisibility(View.INVISIBLE);
		ballRightDownView.setVisibility(View.INVISIBLE);
		ballLeftUpView.setVisibility(View.INVISIBLE);
		ballCenterUpView.setVisibility(View.INVISIBLE);
		ballRightUpView.setVisibility(View.INVISIBLE);
		ballCenterView.setVisibility(View.INVISIBLE);
		arrowLeftRightView.setVisibility(View.INVISIBLE);
		arrowUpDownView.setVisibility(View.INVISIBLE);
		customPoint1.setVisibility(View.INVISIBLE);
		customPoint2.setVisibility(View.INVISIBLE);
		customPoint3.setVisibility(View.INVISIBLE);
		customPoint4.setVisibility(View.INVISIBLE);
		customPoint5.setVisibility(View.INVISIBLE);
		customPoint6.setVisibility(View.INVISIBLE);
		customText.setVisibility(View.INVISIBLE);
		customModeText.setVisibility(View.INVISIBLE);
	}

	private void showModeText(String modetxt){
		// The fade runs from opaque to transparent over 300 ms; the animation does not fill after,
		// so the label shows at full opacity again once it ends.
		modeText.setText(modetxt);
		final Animation m_animation = new AlphaAnimation(1.0f, 0.0f);
		m_animation.setDuration(300);
		AnimationSet pAlphaSet = new AnimationSet(true);
		pAlphaSet.addAnimation(m_animation);
		modeText.startAnimation(pAlphaSet);
	}

	private void selectDeviceLayout(String deviceName) {
		// Resets all controls, then shows the set for the stored device name. "TenniSmash08" gets
		// the program-mode buttons plus programButton, "TenniSmash06" gets the manual controls
		// with programButton gone, and "DrabeTra" gets the program buttons without programButton.
		// Any other name leaves everything hidden and programButton as it was. A null name throws
		// NullPointerException, because a String switch calls hashCode on its value.
		hideAllControls();
		hideModeButtons();
		switch (deviceName) {
		case "TenniSmash08":
			squareButton.setVisibility(View.VISIBLE);
			lineButton.setVisibility(View.VISIBLE);
			crossPointButton.setVisibility(View.VISIBLE);
			randomButton.setVisibility(View.VISIBLE);
			fixPointButton.setVisibility(View.VISIBLE);
			customButton.setVisibility(View.VISIBLE);
			ballCenterUpView.setVisibility(View.VISIBLE);
			programButton.setVisibility(View.VISIBLE);
			break;
		case "TenniSmash06":
			programButton.setVisibility(View.GONE);
			upDownAdjButton.setVisibility(View.VISIBLE);
			leftRightAdjButton.setVisibility(View.VISIBLE);
			upDownSwingToggle.setVisibility(View.VISIBLE);
			leftRightSwingToggle.setVisibility(View.VISIBLE);
			ballCenterView.setVisibility(View.VISIBLE);
			break;
		case "DrabeTra":
			programButton.setVisibility(View.GONE);
			squareButton.setVisibility(View.VISIBLE);
			lineButton.setVisibility(View.VISIBLE);
			crossPointButton.setVisibility(View.VISIBLE);
			randomButton.setVisibility(View.VISIBLE);
			fixPointButton.setVisibility(View.VISIBLE);
			customButton.setVisibility(View.VISIBLE);
			ballCenterUpView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}


	/**
	 * Handles the two requests this activity starts; any other request code, or a cancelled device
	 * pick, leaves everything unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CONNECT_DEVICE) {
			// 当DeviceListActivity返回与设备连接的信息
			if(resultCode == Activity.RESULT_OK) {
				// The picker's extras carry both address and name. The connection starts first,
				// then both values are stored, so later launches reconnect to this device and show
				// its layout.
				bluetoothSerial.connectFromIntent(data);
				// 保存设备地址和名称到app的配置文件中，并更新界面
				saveBtAddress(data.getExtras().getString(DeviceExtras.DEVICE_ADDRESS));
				saveBtName(data.getExtras().getString(DeviceExtras.DEVICE_NAME));
				selectDeviceLayout(data.getExtras().getString(DeviceExtras.DEVICE_NAME));
			}

		} else if(requestCode == REQUEST_ENABLE_BT) {
			// 当请求启用蓝牙时返回
			if(resultCode == Activity.RESULT_OK) {
				// Bluetooth was just switched on, so the service is started and the saved device
				// connected here; onResume then finds the service running. If the user declines,
				// the activity closes.
				bluetoothSerial.setupService();
				bluetoothSerial.startService(false);
				bluetoothSerial.connect(loadBtAddress());
				selectDeviceLayout(loadBtName());
			} else {
				Toast.makeText(getApplicationContext(), R.string.btDisable, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	//用户按下添加点按钮
	private void addCustomPoint(int pointNumber) {
		// The press is counted before the check, so presses 1 to 20 are accepted and the 21st and
		// later only show the warning. Each accepted press resends the whole list so far, not just
		// the new point. Example: after the custom button, taps on 3 then 5 send "b|M3,0|" and
		// then "b|M3,5,0|", and customModeText reads "3 5 ". This relies on the custom button's
		// handler having set customSequence to "".
		customCount++;
		if (customCount <= 20)
		{
			customModeText.setText(customModeText.getText() + String.format("%s", pointNumber) + " ");
			customSequence = customSequence + String.format("%s", pointNumber) + ",";
			String cmd = "b|M" + customSequence + "0|";
			bluetoothSerial.send(cmd,false);
		}
		else
		{
			Toast.makeText(getApplicationContext(), R.string.customWarning, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Listeners installed here refer to views bound later in this method. That works because taps
	 * and Bluetooth callbacks can only arrive after onCreate returns and the service is started in
	 * onResume or onActivityResult.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);  //锁屏时也显示界面
		setContentView(R.layout.activity_main_new);

		topProgressBar = findViewById(R.id.topProgressBar);
		bottomProgressBar = findViewById(R.id.bottomProgressBar);
		statusText = findViewById(R.id.textStatus);
		upDownAdjButton=findViewById(R.id.UDAdjbtn);
		leftRightAdjButton=findViewById(R.id.LRAdjbtn);
		upDownSwingToggle=findViewById(R.id.UDSwingTB);
		leftRightSwingToggle=findViewById(R.id.LRSwingTB);

		customButton=findViewById(R.id.btnZDY);
		customPoint1=findViewById(R.id.pointcus1);
		customPoint2=findViewById(R.id.pointcus2);
		customPoint3=findViewById(R.id.pointcus3);
		customPoint4=findViewById(R.id.pointcus4);
		customPoint5=findViewById(R.id.pointcus5);
		customPoint6=findViewById(R.id.pointcus6);
		customText = findViewById(R.id.customText);
		customModeText= findViewById(R.id.customModeText);

		bluetoothSerial = new BluetoothSerial(this);
		// 如果当前设备没有蓝牙设备，则弹出toast并关闭应用
		if(!bluetoothSerial.isBluetoothAvailable()) {
			Toast.makeText(getApplicationContext(), R.string.btNotExist, Toast.LENGTH_SHORT).show();
			// finish() does not return from onCreate, so when Bluetooth is missing the rest of
			// this method still runs and binds every view before the activity closes.
			finish();  
		}

		//设置连接图标动画
		connIcon = findViewById(R.id.connIcon);
		// The link icon keeps blinking until one of the three connection callbacks below clears
		// its animation; the broken-link icon stays hidden until a failure or disconnect.
		connBrokenIcon = findViewById(R.id.connBroken);
		connBrokenIcon.setVisibility(View.INVISIBLE);
		Animation connIconAnimation = new AlphaAnimation(1.0f, 0.0f); // 闪烁连接图标
		connIconAnimation.setDuration(250); // 闪烁间隔
		connIconAnimation.setRepeatCount(Animation.INFINITE); // 无限重复
		connIconAnimation.setRepeatMode(Animation.REVERSE); // 往返闪烁
		connIcon.startAnimation(connIconAnimation); // 开启动画

		bluetoothSerial.setConnectionListener(new BluetoothSerial.ConnectionListener() {
			public void onDeviceConnected(String b_name,String b_address){
				statusText.setText(getString(R.string.connectTo).concat(b_name));
				// Sent once per connection, without the "b|" prefix that the other commands carry.
				bluetoothSerial.send("Q|",false);
				connIcon.setVisibility(View.VISIBLE);
				connBrokenIcon.setVisibility(View.INVISIBLE);
				connIcon.clearAnimation(); // 停止闪烁连接图标
			}
			public void onConnectionFailed(){   //连接失败
				statusText.setText(R.string.connectFaile);
				connBrokenIcon.setVisibility(View.VISIBLE);
				connIcon.setVisibility(View.INVISIBLE);
				connIcon.clearAnimation(); // 停止闪烁连接图标
			}
			public void onDeviceDisconnected(){   //蓝牙断开连接
				connBrokenIcon.setVisibility(View.VISIBLE);
				connIcon.setVisibility(View.INVISIBLE);
				connIcon.clearAnimation(); // 停止闪烁连接图标
				statusText.setText(R.string.notConnect);
			}
		});

		bluetoothSerial.setDataReceivedListener(new BluetoothSerial.DataReceivedListener() {
			@Override
			public void onDataReceived(byte[] cmdBuffer,String cmdLine) {
				// '|' is a regex metacharacter, so it is escaped; unescaped, split would cut the
				// line into single characters. Each field is a letter code followed by an optional
				// value, and fields with other letters are ignored. Example: "T5|B14|Y|D3" sets
				// the top bar to 6 and the bottom bar to 13, checks switchButton and moves the
				// seek bar to 3.
				String[] strs = cmdLine.split("\\|");
				for (int i=0;i<strs.length;i++) {
					// An empty field, from an empty line or a leading or doubled '|', is skipped, and so
					// is a field whose value is not a number.
					if (strs[i].isEmpty())
						continue;
					try {
						switch (strs[i].charAt(0)) {
						case 'T':
							// Incoming speeds are on the 0-based scale, so one is added to return to
							// the 1..13 bar scale. The 14 that the app sends for the top speed maps back to 12.
							int topSpeed = Integer.parseInt(strs[i].substring(1));
							if(topSpeed==14)
								topSpeed=12;
							topProgressBar.setProgress(topSpeed + 1);
							topSpeedText.setText(String.valueOf(topSpeed + 1));
							break;
						case 'B':
							int botSpeed = Integer.parseInt(strs[i].substring(1));
							if(botSpeed==14)
								botSpeed=12;
							bottomProgressBar.setProgress(botSpeed + 1);
							bottomSpeedText.setText(String.valueOf(botSpeed + 1));
							break;
						case 'N':
							// setChecked only changes the state and does not run switchButton's
							// OnClickListener, so syncing from the device sends no "b|Y|" or
							// "b|N|" back.
							switchButton.setChecked(false);
							break;
						case 'Y':
							switchButton.setChecked(true);
							break;
						case 'D':
							// A setProgress call from code does not reach onStopTrackingTouch, so
							// this sync sends no "b|D" command back.
							frequencySeekBar.setProgress(Integer.parseInt(strs[i].substring(1)));
							break;
					case 'H':
						// The text after 'H' is passed on unparsed under the extra "totalHit";
						// each such field starts a new ResultActivity.
						Intent intent = new Intent(MainActivity.this, ResultActivity.class);
						intent.putExtra("totalHit", strs[i].substring(1));
						startActivity(intent);
						break;
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		});
		//程序/手动模式切换
		programButton=findViewById(R.id.btnSD);
		// Toggles between manual and program mode after clearing all controls. Leaving program
		// mode sends "b|M0,0|" and shows the adjust buttons and swing toggles. Returning to it
		// sends "b|M5,0|", shows the program buttons and unchecks both swing toggles.
		programButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAllControls();
				hideModeButtons();
				if(isProgramMode) {
					isProgramMode = false;
					String cmd = "b|M0,0|";
					bluetoothSerial.send(cmd, false); // 停
					programButton.setText(R.string.Program);
					upDownAdjButton.setVisibility(View.VISIBLE);
					leftRightAdjButton.setVisibility(View.VISIBLE);
					upDownSwingToggle.setVisibility(View.VISIBLE);
					leftRightSwingToggle.setVisibility(View.VISIBLE);
					ballCenterView.setVisibility(View.VISIBLE);
				} else {
					isProgramMode = true;
					String cmd = "b|M5,0|";   //中点待发球位置
					bluetoothSerial.send(cmd, false); // 定点
					programButton.setText(R.string.Manual);
					squareButton.setVisibility(View.VISIBLE);
					lineButton.setVisibility(View.VISIBLE);
					crossPointButton.setVisibility(View.VISIBLE);
					randomButton.setVisibility(View.VISIBLE);
					fixPointButton.setVisibility(View.VISIBLE);
					customButton.setVisibility(View.VISIBLE);
					ballCenterUpView.setVisibility(View.VISIBLE);
					// Unchecking here sends neither "b|S|" nor "b|X|"; the arrows were already
					// hidden by hideAllControls above.
					upDownSwingToggle.setChecked(false);
					leftRightSwingToggle.setChecked(false);
				}
			}
		});
		//发球开始停止切换
		switchButton = findViewById(R.id.switchButton);
		switchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// isChecked already holds the new state when the click listener runs. Starting
				// sends frequency and both speeds in one line, each bar converted to minus one
				// with 12 sent as 14. Example: top 13, bottom 7 and frequency 4 give
				// "b|Y|D4|T14|B6|".
				if (switchButton.isChecked()) {
					int topSpeed=topProgressBar.getProgress() - 1;
					int botSpeed=bottomProgressBar.getProgress() - 1;
					if(topSpeed==12)
						topSpeed=14;
					if(botSpeed==12)
						botSpeed=14;
					String cmd = "b|Y|D"+String.valueOf(frequencySeekBar.getProgress())+"|T"+String.valueOf(topSpeed)+"|B"+String.valueOf(botSpeed)+"|";
					bluetoothSerial.send(cmd, false);
				} else {
					String cmd = "b|N|";
					bluetoothSerial.send(cmd, false);
				}
			}
		});
		//左右摆控制
		leftRightSwingToggle = findViewById(R.id.LRSwingTB);
		leftRightSwingToggle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (leftRightSwingToggle.isChecked()) {
					String cmd = "b|R|";
					bluetoothSerial.send(cmd, false);
					arrowLeftRightView.setVisibility(View.VISIBLE);
				} else {
					String cmd = "b|S|";
					bluetoothSerial.send(cmd, false);
					arrowLeftRightView.setVisibility(View.INVISIBLE);
				}
			}
		});
		//上下摆控制
		upDownSwingToggle= findViewById(R.id.UDSwingTB);
		upDownSwingToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (upDownSwingToggle.isChecked()) {
					String cmd = "b|W|";
					bluetoothSerial.send(cmd, false);
					arrowUpDownView.setVisibility(View.VISIBLE);

				} else {
					String cmd = "b|X|";
					bluetoothSerial.send(cmd, false);
					arrowUpDownView.setVisibility(View.INVISIBLE);

				}
			}
		});
		//左右调角
		leftRightAdjButton=findViewById(R.id.LRAdjbtn);
		leftRightAdjButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The matching swing toggle is unchecked and its arrow hidden only locally;
				// setChecked sends nothing, so "b|V|" is the only command that goes out.
				leftRightSwingToggle.setChecked(false);
				arrowLeftRightView.setVisibility(View.INVISIBLE);
				String cmd = "b|V|";
				bluetoothSerial.send(cmd, false);
			}
		});
		//上下调角
		upDownAdjButton=findViewById(R.id.UDAdjbtn);
		upDownAdjButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the left-right adjust: the swing toggle is cleared locally and
				// only "b|U|" is sent.
				upDownSwingToggle.setChecked(false);
				arrowUpDownView.setVisibility(View.INVISIBLE);
				String cmd = "b|U|";
				bluetoothSerial.send(cmd, false);
			}
		});
		//发球频率滑块控制
		frequencySeekBar = findViewById(R.id.freq_SeekBar);
		frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Sent only when the finger lifts, so a drag produces one command rather than one
				// per step. onProgressChanged is empty, so setProgress calls from code send
				// nothing.
				String cmd = "b|D"+String.valueOf(frequencySeekBar.getProgress())+"|";
				bluetoothSerial.send(cmd, false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar trackSeekBar, int progress, boolean isUser) {
			}
		});
		//发球频率调节
		frequencyButton = findViewById(R.id.freq_button);
		frequencyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Steps the frequency up by one, wrapping from 10 back to 0. The command is sent
				// here because setProgress from code never reaches onStopTrackingTouch.
				if (frequencySeekBar.getProgress() == 10) {
					frequencySeekBar.setProgress(0);
				} else {
					frequencySeekBar.setProgress(frequencySeekBar.getProgress() + 1);
				}
				String cmd = "b|D"+String.valueOf(frequencySeekBar.getProgress())+"|";
				bluetoothSerial.send(cmd, false);
			}
		});

		topSpeedText = findViewById(R.id.top_speed_text);
		bottomSpeedText = findViewById(R.id.bottom_speed_text);

		speedAddButton = findViewById(R.id.speed_add_button);
		speedAddButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Raises both bars together. If either bar is already at 13, nothing changes and
				// nothing is sent, so past this guard both bars rise by one. Example: top 12 and
				// bottom 9 become 13 and 10 and send "b|T14|B9|".
				if (topProgressBar.getProgress() == 13
						|| bottomProgressBar.getProgress() == 13)
					return;
				if (topProgressBar.getProgress() < 13) {
					topProgressBar.setProgress(topProgressBar.getProgress() + 1);
				}
				if (bottomProgressBar.getProgress() < 13) {
					bottomProgressBar.setProgress(bottomProgressBar.getProgress() + 1);
				}
				topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
				bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));
				//u12 -> u14
				int topSpeed=topProgressBar.getProgress() - 1;
				int botSpeed=bottomProgressBar.getProgress() - 1;
				if(topSpeed==12)
					topSpeed=14;
				if(botSpeed==12)
					botSpeed=14;
				bluetoothSerial.send("b|T" + topSpeed + "|B" + botSpeed + "|", false);
			}
		});

		speedSubButton = findViewById(R.id.speed_sub_button);
		speedSubButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirror of the add handler, with 1 as the floor. With both bars at most 13 before
				// the step they are at most 12 after it, so wire values stay at or below 11 and
				// the 12-to-14 mapping is never needed. Example: top 5 and bottom 3 send
				// "b|T3|B1|".
				if (topProgressBar.getProgress() == 1
						|| bottomProgressBar.getProgress() == 1)
					return;
				if (topProgressBar.getProgress() > 1) {
					topProgressBar.setProgress(topProgressBar.getProgress() - 1);
				}
				if (bottomProgressBar.getProgress() > 1) {
					bottomProgressBar.setProgress(bottomProgressBar.getProgress() - 1);
				}
				topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
				bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));
				bluetoothSerial.send("b|T" + (topProgressBar.getProgress() - 1) + "|B" + (bottomProgressBar.getProgress() - 1) + "|", false);
			}
		});

		spinAddButton = findViewById(R.id.spin_add_button);
		spinAddButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves the bars apart: top up and bottom down, normally by one. When the top is
				// at 13 or the bottom at 1, the step becomes 2 and a bar that cannot move stays
				// put. The bottom only moves while it is above the step. Example: top 13 and
				// bottom 5 give 13 and 3 and send "b|T14|B2|"; top 10 and bottom 1 give 12 and 1
				// and send "b|T11|B0|".
				int r = 1;
				if (topProgressBar.getProgress() == 13
						|| bottomProgressBar.getProgress() == 1)
					r = 2;
				if (topProgressBar.getProgress() < 13) {
					topProgressBar.setProgress(topProgressBar.getProgress() + r);
				}
				if (bottomProgressBar.getProgress() > r) {
					bottomProgressBar.setProgress(bottomProgressBar.getProgress() - r);
				}
				topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
				bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));
				//u12 -> u14
				int topSpeed=topProgressBar.getProgress() - 1;
				int botSpeed=bottomProgressBar.getProgress() - 1;
				if(topSpeed==12)
					topSpeed=14;
				bluetoothSerial.send("b|T" + topSpeed + "|B" + botSpeed + "|", false);
			}
		});

		spinSubButton = findViewById(R.id.spin_sub_button);
		spinSubButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opposite of spin-add: top down and bottom up, with a step of 2 when the top is
				// at 1 or the bottom at 13. Only the bottom can end at 13, so only it is mapped to
				// 14. Example: top 6 and bottom 12 give 5 and 13 and send "b|T4|B14|".
				int r = 1;
				if (topProgressBar.getProgress() == 1
						|| bottomProgressBar.getProgress() == 13)
					r = 2;
				if (topProgressBar.getProgress() > r) {
					topProgressBar.setProgress(topProgressBar.getProgress() - r);
				}
				if (bottomProgressBar.getProgress() < 13) {
					bottomProgressBar.setProgress(bottomProgressBar.getProgress() + r);
				}
				topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
				bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));
				//u12 -> u14
				int topSpeed=topProgressBar.getProgress() - 1;
				int botSpeed=bottomProgressBar.getProgress() - 1;
				if(botSpeed==12)
					botSpeed=14;
				bluetoothSerial.send("b|T" + topSpeed + "|B" + botSpeed + "|", false);
			}
		});

		// Bound after the listeners that use them; the listeners only read these fields on later
		// taps.
		ballLeftDownView = findViewById(R.id.ballLeftDown);
		ballCenterDownView = findViewById(R.id.ballCenterDown);
		ballCenterUpView = findViewById(R.id.ballCenterUp);
		ballLeftUpView = findViewById(R.id.ballLeftUp);
		ballRightUpView = findViewById(R.id.ballRightUp);
		ballRightDownView = findViewById(R.id.ballRightDown);
		ballCenterView = findViewById(R.id.ballCenter);
		arrowLeftRightView = findViewById(R.id.arrowLR);
		arrowUpDownView = findViewById(R.id.arrowUD);
		modeText = findViewById(R.id.modeText);


		//深度发球
		squareButton = findViewById(R.id.btnSQ);
		squareButton.setOnClickListener(new OnClickListener() {
			// Each mode listener keeps its own step counter as an anonymous-class field, so every
			// mode resumes where it left off independently; a char serves as a small integer. Each
			// tap sends a point list such as "b|M1,4,0|", where the trailing 0 ends the list. This
			// mode cycles 1,4 then 2,5 then 3,6 before wrapping.
			private char step = 0;
			@Override
			public void onClick(View v) {

				hideAllControls();
				switch (step) {
					case 0:     //左下
						modeText.setText(getString(R.string.depth) + " 1/3");
						ballLeftDownView.setVisibility(View.VISIBLE);
						ballLeftUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M1,4,0|", false);
						step=1;
						break;
					case 1:    //中下
						modeText.setText(getString(R.string.depth) + " 2/3");
						ballCenterDownView.setVisibility(View.VISIBLE);
						ballCenterUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M2,5,0|", false);
						step=2;
						break;
					case 2:   //右下
						modeText.setText(getString(R.string.depth) + " 3/3");
						ballRightDownView.setVisibility(View.VISIBLE);
						ballRightUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M3,6,0|", false);
						step=0;
						break;
					default:
						break;
				}
				// Passes the step label already set above, only so that the fade runs on it.
				showModeText(modeText.getText().toString());
			}
		});

		lineButton = findViewById(R.id.btnXL);
		lineButton.setOnClickListener(new OnClickListener() {
			// Eight steps: pairs and then a run of three along the lower points 1 to 3, the same
			// on the upper points 4 to 6, and finally the two outer points of each row. A run such
			// as "1,2,3,2" goes out and back along the row before the 0 terminator.
			private char step = 0;
			@Override
			public void onClick(View v) {
				hideAllControls();
				switch (step) {
					case 0:   //下1/8
						modeText.setText(getString(R.string.line) + " 1/8");
						ballLeftDownView.setVisibility(View.VISIBLE);
						ballCenterDownView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M1,2,0|", false);
						step=1;
						break;
					case 1: //下2/8
						modeText.setText(getString(R.string.line)  + " 2/8");
						ballCenterDownView.setVisibility(View.VISIBLE);
						ballRightDownView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M2,3,0|", false);
						step=2;
						break;
					case 2: //下3/8
						modeText.setText(getString(R.string.line)  + " 3/8");
						ballLeftDownView.setVisibility(View.VISIBLE);
						ballCenterDownView.setVisibility(View.VISIBLE);
						ballRightDownView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M1,2,3,2,0|", false);
						step=3;
						break;
					case 3:  //上 4/8
						modeText.setText(getString(R.string.line) + " 4/8");
						ballLeftUpView.setVisibility(View.VISIBLE);
						ballCenterUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M4,5,0|", false);
						step=4;
						break;
					case 4:   //上 5/8
						modeText.setText(getString(R.string.line) + " 5/8");
						ballCenterUpView.setVisibility(View.VISIBLE);
						ballRightUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M5,6,0|", false);
						step=5;
						break;
					case 5:   //上 6/8
						modeText.setText(getString(R.string.line) + " 6/8");
						ballLeftUpView.setVisibility(View.VISIBLE);
						ballCenterUpView.setVisibility(View.VISIBLE);
						ballRightUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M4,5,6,5,0|", false);
						step=6;
						break;
					case 6:   //下 7/8
						modeText.setText(getString(R.string.line) + " 7/8");
						ballLeftDownView.setVisibility(View.VISIBLE);
						ballRightDownView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M1,3,0|", false);
						step=7;
						break;
					case 7:  //上8/8
						modeText.setText(getString(R.string.line) + " 8/8");
						ballLeftUpView.setVisibility(View.VISIBLE);
						ballRightUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M4,6,0|", false);
						step=0;
						break;
					default:
						break;
				}
				showModeText(modeText.getText().toString());
			}
		});

		randomButton = findViewById(R.id.btnSJ);
		randomButton.setOnClickListener(new OnClickListener() {
			// Survives across taps, so the first point of a new sequence also differs from the
			// last point of the previous one. Its starting value of 0 is never drawn, so the very
			// first draw is always accepted.
			private int last = 0;

			@Override
			public void onClick(View v) {
				hideAllControls();
				String command = "b|M"; //命令存储变量
				modeText.setText(getString(R.string.random));
				ballLeftDownView.setVisibility(View.VISIBLE);
				ballCenterDownView.setVisibility(View.VISIBLE);
				ballRightDownView.setVisibility(View.VISIBLE);
				ballLeftUpView.setVisibility(View.VISIBLE);
				ballCenterUpView.setVisibility(View.VISIBLE);
				ballRightUpView.setVisibility(View.VISIBLE);
				for (int count = 0; count < 20; ++count) //发20个随机球点
				{
					while (true) //随机到与上一个不同的点才跳出，即不重复发板点，保证随机效果
					{
						// Draws are 1 to 6; a repeat of the previous point is drawn again, and
						// each draw is accepted with probability 5/6. A result looks like
						// "b|M3,5,1,...,0|" carrying 20 points.
						int value = random.nextInt(6) + 1;
						if (value != last)
						{
							last = value;
							command = command + value + ",";
							break;
						}
					}
				}
				command = command + "0|";  //命令结束
				bluetoothSerial.send(command,false);
				showModeText(modeText.getText().toString());
			}
		});

		fixPointButton = findViewById(R.id.btnDD);
		fixPointButton.setOnClickListener(new OnClickListener() {
			// Starting at 5 makes the first tap send point 6 and show 6/6, after which the cycle
			// wraps to point 1.
			private char step = 5;  //迎球初始点是右上
			@Override
			public void onClick(View v) {
				hideAllControls();
				switch (step) {
					case 0:    //左下
						modeText.setText(getString(R.string.fixPoint) + " 1/6");
						ballLeftDownView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M1,0|", false);
						step=1;
						break;
					case 1:    //中下
						modeText.setText(getString(R.string.fixPoint)  + " 2/6");
						ballCenterDownView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M2,0|", false);
						step=2;
						break;
					case 2:   //右下
						modeText.setText(getString(R.string.fixPoint) + " 3/6");
						ballRightDownView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M3,0|", false);
						step=3;
						break;
					case 3:  //左上
						modeText.setText(getString(R.string.fixPoint)  + " 4/6");
						ballLeftUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M4,0|", false);
						step=4;
						break;
					case 4:   //中上
						modeText.setText(getString(R.string.fixPoint) + " 5/6");
						ballCenterUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M5,0|", false);
						step=5;
						break;
					case 5:  //右上
						modeText.setText(getString(R.string.fixPoint)  + " 6/6");
						ballRightUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M6,0|", false);
						step=0;
						break;
					default:
						break;
				}
				showModeText(modeText.getText().toString());
			}
		});

		crossPointButton = findViewById(R.id.btnJC);
		crossPointButton.setOnClickListener(new OnClickListener(){
			// Six steps, each pairing one lower point with one upper point: 1-5, 2-4, 2-6, 3-5,
			// 1-6, 3-4.
			private char step = 0;  //初始点是左下
			@Override
			public void onClick(View v) {
				hideAllControls();
				switch (step) {
					case 0:    //左下和中上
						modeText.setText(getString(R.string.crossPoint)  + " 1/6");
						ballLeftDownView.setVisibility(View.VISIBLE);
						ballCenterUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M1,5,0|", false);
						step=1;
						break;
					case 1:   //中间和左上
						modeText.setText(getString(R.string.crossPoint)  + " 2/6");
						ballCenterDownView.setVisibility(View.VISIBLE);
						ballLeftUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M2,4,0|", false);
						step=2;
						break;
					case 2:   //中间和右上
						modeText.setText(getString(R.string.crossPoint)  + " 3/6");
						ballCenterDownView.setVisibility(View.VISIBLE);
						ballRightUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M2,6,0|", false);
						step=3;
						break;
					case 3:  //右下和中上
						modeText.setText(getString(R.string.crossPoint)  + " 4/6");
						ballRightDownView.setVisibility(View.VISIBLE);
						ballCenterUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M3,5,0|", false);
						step=4;
						break;
					case 4:   //左下和右上
						modeText.setText(getString(R.string.crossPoint) + " 5/6");
						ballLeftDownView.setVisibility(View.VISIBLE);
						ballRightUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M1,6,0|", false);
						step=5;
						break;
					case 5:  //右下和左上
						modeText.setText(getString(R.string.crossPoint)  + " 6/6");
						ballRightDownView.setVisibility(View.VISIBLE);
						ballLeftUpView.setVisibility(View.VISIBLE);
						bluetoothSerial.send("b|M3,4,0|", false);
						step=0;
						break;
					default:
						break;
				}
				showModeText(modeText.getText().toString());
			}
		});

		//自定义编程
		customButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				hideAllControls();
				// Starts a new custom sequence. It sends the single point 5, clears the label,
				// list and counter that addCustomPoint builds on, and shows the six point buttons.
				// Tapping it again discards any points entered so far.
				bluetoothSerial.send("b|M5,0|", false);
				Toast.makeText(getApplicationContext(), R.string.customHint, Toast.LENGTH_LONG).show();
				customPoint1.setVisibility(View.VISIBLE);
				customPoint2.setVisibility(View.VISIBLE);
				customPoint3.setVisibility(View.VISIBLE);
				customPoint4.setVisibility(View.VISIBLE);
				customPoint5.setVisibility(View.VISIBLE);
				customPoint6.setVisibility(View.VISIBLE);
				customText.setVisibility(View.VISIBLE);
				customModeText.setVisibility(View.VISIBLE);
				customModeText.setText("");
				customSequence = "";
				customCount=0;
			}
		});

		// The six point buttons differ only in the number they pass to addCustomPoint, which
		// matches the point numbers the fixed modes send.
		customPoint1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addCustomPoint(1);
			}
		});

		customPoint2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addCustomPoint(2);
			}
		});

		customPoint3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addCustomPoint(3);
			}
		});

		customPoint4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addCustomPoint(4);
			}
		});

		customPoint5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addCustomPoint(5);
			}
		});

		customPoint6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addCustomPoint(6);
			}
		});

	}

	//添加菜单按钮
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu holds the connect item handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	//当activity销毁时停止蓝牙服务
	@Override
	public void onDestroy() {
		// Also runs after the finish() calls for a missing adapter or a declined enable request;
		// bluetoothSerial already exists in both cases, since it is created before either check.
		super.onDestroy();
		bluetoothSerial.stopService();
	}
	
	//选择连接菜单时断开当前连接并进入设备列表界面
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Drops the current link, then opens the library's DeviceList with its labels taken from
		// this app's strings. The picked device comes back in onActivityResult under
		// REQUEST_CONNECT_DEVICE. Every item, handled or not, is also passed to super.
		if(item.getItemId() == R.id.menu_connect) {
			bluetoothSerial.disconnect();
			bluetoothSerial.setDeviceTarget(false);
			Intent serverIntent = new Intent(getApplicationContext(), DeviceList.class);
			serverIntent.putExtra("bluetooth_devices", getString(R.string.bluetooth_devices));
			serverIntent.putExtra("no_devices_found", getString(R.string.no_devices_found));
			serverIntent.putExtra("scanning", getString(R.string.scanning));
			serverIntent.putExtra("scan_for_devices", getString(R.string.scan_for_devices));
			serverIntent.putExtra("select_device", getString(R.string.select_device));
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// Runs on every return to this screen. With Bluetooth off, it asks the user to enable it
		// and leaves setup to onActivityResult, which the platform calls before this onResume.
		// With Bluetooth on, it sets up the service, connects to the stored address and applies
		// the stored layout only when isServiceAvailable reports false.
		super.onResume();

		if(!bluetoothSerial.isBluetoothEnabled()) {      //检查蓝牙功能，打开蓝牙
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, REQUEST_ENABLE_BT);
		} else {
			if(!bluetoothSerial.isServiceAvailable()) {
				bluetoothSerial.setupService();
				bluetoothSerial.startService(false);
				bluetoothSerial.connect(loadBtAddress());  //初始化连接
				selectDeviceLayout(loadBtName());
			}
		}
	}

	}
