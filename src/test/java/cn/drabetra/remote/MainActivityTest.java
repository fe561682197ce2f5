/*
 * Drives MainActivity under Robolectric against a simulated ball machine: the shadow adapter is
 * switched on, a device named TenniSmash08 sits at the default address, and each test reads what
 * the app writes to that device's socket and feeds text back into it. Connecting and reading run
 * on the app's own thread, so await polls with short sleeps and idles the main looper until a view
 * shows the expected state. Each helper that reads writes drains them, so every click is checked
 * against exactly the command it caused. Tests that need a live link call start() first.
 */
package cn.drabetra.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import app.akexorcist.bluetotohspp.library.DeviceList;
import bluetooth.DeviceExtras;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * With no address saved, the app connects here; the name set for it in phoneAndMachine is the
	 * one whose layout the tests expect.
	 */
	private static final String DEFAULT_ADDRESS = "98:D3:31:FC:17:20";
	/**
	 * Named inside each test after ShadowBluetoothDevice.reset(), so its name fits the case under
	 * test.
	 */
	private static final String OTHER_ADDRESS = "00:11:22:33:44:55";

	private BluetoothAdapter adapter;
	private MainActivity activity;

	/**
	 * Runs before each test; a test that needs Bluetooth off or missing changes the shadow
	 * afterwards, before it builds the activity.
	 */
	@Before
	public void phoneAndMachine() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		name(DEFAULT_ADDRESS, "TenniSmash08");
	}

	private void name(String address, String name) {
		shadowOf(adapter.getRemoteDevice(address)).setName(name);
	}

	/** The socket that the next connect gets, with the machine's side of it. */
	private ShadowBluetoothSocket machine() throws IOException {
		// Called many times per test; sent() and machineSays() rely on each call reaching the
		// socket the app is using, whatever UUID is given.
		return shadowOf(adapter.getRemoteDevice(DEFAULT_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()));
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, and the final assert fails the test
		// if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Runnables that the link thread posts to the main handler, such as listener calls and
			// line delivery, run only when the looper is idled here.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private String status() {
		return text(R.id.textStatus);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void awaitStatus(String expected) throws InterruptedException {
		await(() -> status().equals(expected));
	}

	/** Starts the app as the phone does and waits for the link; "Q|" is read off already. */
	private void start() throws Exception {
		// setup() takes the activity through create, start and resume, and the app begins
		// connecting to the saved or default machine during that.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitStatus("Connected to TenniSmash08");
		// The app's first write on a new link is "Q|"; reading it here empties the sink, so later
		// calls see only what the test caused.
		assertEquals("Q|", sent());
	}

	/** What the app has written to the machine since the last call. */
	private String sent() throws IOException {
		InputStream sink = machine().getOutputStreamSink();
		// available() counts the bytes already written, so the read drains them without blocking;
		// when nothing was written the result is "", which tests use to assert that a click sent
		// nothing.
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes);
	}

	private String click(int id) throws IOException {
		// performClick runs the handler on this thread, and send() writes on the calling thread,
		// so the bytes are in the sink before sent() reads.
		activity.findViewById(id).performClick();
		return sent();
	}

	private void machineSays(String text) throws IOException {
		// The link thread splits input at '\n', so text without a newline waits in its buffer and
		// a line may arrive across several calls.
		machine().getInputStreamFeeder().write(text.getBytes());
		machine().getInputStreamFeeder().flush();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private int progress(int id) {
		return ((ProgressBar) activity.findViewById(id)).getProgress();
	}

	private void setProgress(int id, int progress) {
		((ProgressBar) activity.findViewById(id)).setProgress(progress);
	}

	private void connectMenu() {
		// Fires the menu item as if chosen; the test then expects the status to read notConnect
		// and a started DeviceList intent.
		shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_connect, 0);
	}

	private void returnDevice(String address, String name) {
		// Uses the same DeviceExtras keys that connectFromIntent reads the address from.
		Intent data = new Intent().putExtra(DeviceExtras.DEVICE_ADDRESS, address).putExtra(DeviceExtras.DEVICE_NAME, name);
		// getNextStartedActivity consumes the recorded request, so this must follow exactly one
		// connectMenu() call.
		Intent request = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
	}

	@Test
	public void startConnectsToTheSavedMachineAndPicksItsLayout() throws Exception {
		start();
		// For TenniSmash08 the layout shows btnSD and btnSQ and hides UDAdjbtn.
		assertEquals(View.VISIBLE, visibility(R.id.connIcon));
		assertEquals(View.INVISIBLE, visibility(R.id.connBroken));
		assertEquals(View.VISIBLE, visibility(R.id.btnSD));
		assertEquals(View.VISIBLE, visibility(R.id.btnSQ));
		assertEquals(View.INVISIBLE, visibility(R.id.UDAdjbtn));

		// reset() clears the shadow names; the saved BTAddress and BTName preferences then point
		// the rebuilt activity at a TenniSmash06, whose layout hides btnSD and shows UDAdjbtn.
		ShadowBluetoothDevice.reset();
		name(OTHER_ADDRESS, "TenniSmash06");
		activity.getSharedPreferences("BTAddress", Context.MODE_PRIVATE).edit().putString("BTAddress", OTHER_ADDRESS).commit();
		activity.getSharedPreferences("BTName", Context.MODE_PRIVATE).edit().putString("BTName", "TenniSmash06").commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitStatus("Connected to TenniSmash06");
		assertEquals(View.GONE, visibility(R.id.btnSD));
		assertEquals(View.VISIBLE, visibility(R.id.UDAdjbtn));
	}

	@Test
	public void bluetoothOffIsSwitchedOnOrTheAppCloses() throws Exception {
		// With the adapter off the app asks for ACTION_REQUEST_ENABLE; an OK result sets up the
		// service and the link still comes up.
		shadowOf(adapter).setEnabled(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(activity.bluetoothSerial.isServiceAvailable());
		assertFalse(activity.isFinishing());
		awaitStatus("Connected to TenniSmash08");

		shadowOf(adapter).setEnabled(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A cancelled request gives the btDisable toast and finishes the activity.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.btDisable), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// With no adapter at all the app shows btNotExist and finishes.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(activity.getString(R.string.btNotExist), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectMenuOpensTheDeviceListAndConnectsToTheChosenMachine() throws Exception {
		start();
		connectMenu();
		// The status already reads notConnect before any device is picked.
		assertEquals(activity.getString(R.string.notConnect), status());
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceList.class.getName(), request.getComponent().getClassName());
		// Each label the picker shows travels as an extra named after the app's string resource,
		// looked up here by getIdentifier.
		for (String label : new String[] {"bluetooth_devices", "no_devices_found", "scanning", "scan_for_devices", "select_device"})
			assertEquals(activity.getString(activity.getResources().getIdentifier(label, "string", activity.getPackageName())), request.getStringExtra(label));
		// Cancelling the picker keeps the layout of the previous machine, seen by btnSD staying
		// visible.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, visibility(R.id.btnSD));

		ShadowBluetoothDevice.reset();
		name(OTHER_ADDRESS, "DrabeTra");
		connectMenu();
		returnDevice(OTHER_ADDRESS, "DrabeTra");
		awaitStatus("Connected to DrabeTra");
		// A new link sends the "Q|" query first, as at startup.
		assertEquals("Q|", sent());
		assertEquals(View.GONE, visibility(R.id.btnSD));
		assertEquals(View.VISIBLE, visibility(R.id.btnSQ));

		ShadowBluetoothDevice.reset();
		// A fresh activity reconnects to DrabeTra, so the picked device was saved for the next
		// start.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitStatus("Connected to DrabeTra");
		assertEquals(View.GONE, visibility(R.id.btnSD));
	}

	@Test
	public void anUnknownMachineNameHidesModeButtonsAndCourtViews() throws Exception {
		start();
		connectMenu();
		returnDevice(OTHER_ADDRESS, "Someone else");
		// A name that matches no known machine hides every one of these controls.
		for (int id : new int[] {R.id.btnSQ, R.id.btnZDY, R.id.UDAdjbtn, R.id.LRSwingTB, R.id.ballCenterUp, R.id.ballCenter})
			assertEquals(View.INVISIBLE, visibility(id));
	}

	@Test
	public void switchStartsServingWithTheScreenSettingsAndStops() throws Exception {
		start();
		// Turning serving on sends Y, then frequency and both speeds; the speeds go out one above
		// bar progress, so top progress 13 is sent as T14. Turning off sends only N.
		assertEquals("b|Y|D5|T6|B6|", click(R.id.switchButton));
		assertEquals("b|N|", click(R.id.switchButton));
		setProgress(R.id.topProgressBar, 13);
		assertEquals("b|Y|D5|T14|B6|", click(R.id.switchButton));
	}

	@Test
	public void frequencyButtonStepsAndWrapsAndTheSliderSendsOnRelease() throws Exception {
		start();
		SeekBar slider = activity.findViewById(R.id.freq_SeekBar);
		// The slider runs 0 to 10; each freq_button click steps it by one, D5 becoming D6, and
		// from 10 it wraps to D0.
		assertEquals(10, slider.getMax());
		assertEquals("b|D6|", click(R.id.freq_button));
		// Moving the slider in code sends nothing; the command goes out only from
		// onStopTrackingTouch, as when a finger lifts.
		slider.setProgress(10);
		assertEquals("", sent());
		assertEquals("b|D0|", click(R.id.freq_button));
		assertEquals(0, slider.getProgress());
		slider.setProgress(3);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertEquals("b|D3|", sent());
	}

	@Test
	public void speedMovesBothBarsWithinOneToThirteen() throws Exception {
		start();
		assertEquals("b|T7|B7|", click(R.id.speed_add_button));
		assertEquals("8", text(R.id.top_speed_text));
		setProgress(R.id.topProgressBar, 12);
		assertEquals("b|T14|B8|", click(R.id.speed_add_button));
		// With the top bar at its limit an add click sends nothing.
		assertEquals("", click(R.id.speed_add_button));
		assertEquals(9, progress(R.id.bottomProgressBar));
		assertEquals("b|T11|B7|", click(R.id.speed_sub_button));
		assertEquals("8", text(R.id.bottom_speed_text));
		setProgress(R.id.bottomProgressBar, 1);
		// With the bottom bar at its lower limit a sub click sends nothing.
		assertEquals("", click(R.id.speed_sub_button));
		assertEquals(12, progress(R.id.topProgressBar));
	}

	@Test
	public void spinMovesTheBarsApartTwiceAsFarAtALimit() throws Exception {
		start();
		// Spin raises the top bar and lowers the bottom one by one step each.
		assertEquals("b|T7|B5|", click(R.id.spin_add_button));
		assertEquals("8", text(R.id.top_speed_text));
		assertEquals("6", text(R.id.bottom_speed_text));
		// Once the top bar is at its limit, the bottom bar drops two steps instead: B5 becomes B3,
		// and from progress 2 it goes to B1.
		setProgress(R.id.topProgressBar, 13);
		assertEquals("b|T14|B3|", click(R.id.spin_add_button));
		setProgress(R.id.bottomProgressBar, 2);
		assertEquals("b|T14|B1|", click(R.id.spin_add_button));

		setProgress(R.id.topProgressBar, 7);
		setProgress(R.id.bottomProgressBar, 7);
		assertEquals("b|T5|B7|", click(R.id.spin_sub_button));
		setProgress(R.id.bottomProgressBar, 13);
		assertEquals("b|T3|B14|", click(R.id.spin_sub_button));
		setProgress(R.id.topProgressBar, 2);
		assertEquals("b|T1|B14|", click(R.id.spin_sub_button));
	}

	@Test
	public void programButtonSwitchesBetweenPatternsAndManualAiming() throws Exception {
		start();
		// The first press sends a pattern with the single point 0, relabels the button Program,
		// shows the aiming controls and hides btnSQ.
		assertEquals("b|M0,0|", click(R.id.btnSD));
		assertEquals(activity.getString(R.string.Program), text(R.id.btnSD));
		assertEquals(View.VISIBLE, visibility(R.id.UDAdjbtn));
		assertEquals(View.VISIBLE, visibility(R.id.ballCenter));
		assertEquals(View.INVISIBLE, visibility(R.id.btnSQ));
		// After the up-down swing toggle was pressed, switching back sends M5,0 and leaves that
		// toggle unchecked.
		click(R.id.UDSwingTB);
		assertEquals("b|M5,0|", click(R.id.btnSD));
		assertEquals(activity.getString(R.string.Manual), text(R.id.btnSD));
		assertEquals(View.VISIBLE, visibility(R.id.btnSQ));
		assertEquals(View.INVISIBLE, visibility(R.id.UDAdjbtn));
		assertFalse(((ToggleButton) activity.findViewById(R.id.UDSwingTB)).isChecked());
	}

	@Test
	public void manualAimingSwingsAndAdjusts() throws Exception {
		start();
		click(R.id.btnSD);
		// Each swing toggle sends one letter for on and another for off, and shows its arrow while
		// on: R and S left-right, W and X up-down.
		assertEquals("b|R|", click(R.id.LRSwingTB));
		assertEquals(View.VISIBLE, visibility(R.id.arrowLR));
		assertEquals("b|S|", click(R.id.LRSwingTB));
		assertEquals(View.INVISIBLE, visibility(R.id.arrowLR));
		assertEquals("b|W|", click(R.id.UDSwingTB));
		assertEquals(View.VISIBLE, visibility(R.id.arrowUD));
		assertEquals("b|X|", click(R.id.UDSwingTB));

		click(R.id.LRSwingTB);
		click(R.id.UDSwingTB);
		// An adjust button sends its own letter, hides the matching arrow and unchecks that swing
		// toggle.
		assertEquals("b|V|", click(R.id.LRAdjbtn));
		assertEquals(View.INVISIBLE, visibility(R.id.arrowLR));
		assertFalse(((ToggleButton) activity.findViewById(R.id.LRSwingTB)).isChecked());
		assertEquals("b|U|", click(R.id.UDAdjbtn));
		assertEquals(View.INVISIBLE, visibility(R.id.arrowUD));
		assertFalse(((ToggleButton) activity.findViewById(R.id.UDSwingTB)).isChecked());
	}

	/**
	 * Clicks the same button once per expected command, so the list spells out the button's cycle
	 * in order.
	 */
	private void assertPresets(int button, String... commands) throws IOException {
		for (String command : commands)
			assertEquals(command, click(button));
	}

	@Test
	public void presetPatternsCycleWithTheirLabelAndCourtPoints() throws Exception {
		start();
		// Point lists end in 0; a first press sends the first pattern and labels it with its index
		// and the count.
		assertEquals("b|M1,4,0|", click(R.id.btnSQ));
		assertEquals(activity.getString(R.string.depth) + " 1/3", text(R.id.modeText));
		assertEquals(View.VISIBLE, visibility(R.id.ballLeftDown));
		assertEquals(View.VISIBLE, visibility(R.id.ballLeftUp));
		assertEquals(View.INVISIBLE, visibility(R.id.ballCenterUp));
		assertPresets(R.id.btnSQ, "b|M2,5,0|", "b|M3,6,0|", "b|M1,4,0|");
		assertEquals(View.INVISIBLE, visibility(R.id.ballRightUp));

		assertPresets(R.id.btnXL, "b|M1,2,0|", "b|M2,3,0|", "b|M1,2,3,2,0|", "b|M4,5,0|", "b|M5,6,0|",
				"b|M4,5,6,5,0|", "b|M1,3,0|", "b|M4,6,0|", "b|M1,2,0|");
		assertEquals(activity.getString(R.string.line) + " 1/8", text(R.id.modeText));

		// Here the first press sends the sixth pattern and the next one wraps to the first, so
		// seven presses end on 6/6.
		assertPresets(R.id.btnDD, "b|M6,0|", "b|M1,0|", "b|M2,0|", "b|M3,0|", "b|M4,0|", "b|M5,0|", "b|M6,0|");
		assertEquals(activity.getString(R.string.fixPoint) + " 6/6", text(R.id.modeText));
		assertEquals(View.VISIBLE, visibility(R.id.ballRightUp));
		assertEquals(View.INVISIBLE, visibility(R.id.ballCenterUp));

		// The cross patterns wrap after six, so the seventh press is back at 1/6.
		assertPresets(R.id.btnJC, "b|M1,5,0|", "b|M2,4,0|", "b|M2,6,0|", "b|M3,5,0|", "b|M1,6,0|", "b|M3,4,0|", "b|M1,5,0|");
		assertEquals(activity.getString(R.string.crossPoint) + " 1/6", text(R.id.modeText));
	}

	@Test
	public void randomPatternSendsTwentyPointsNeverOneTwiceRunning() throws Exception {
		start();
		// Two presses give two random patterns of twenty points each.
		String points = click(R.id.btnSJ) + click(R.id.btnSJ);
		assertEquals(View.VISIBLE, visibility(R.id.ballRightDown));
		assertTrue(points, points.matches("(b\\|M([1-6],){20}0\\|){2}"));
		// Stripping "b|M" and "0|" leaves digit-comma pairs, so digits sit at even indexes;
		// comparing index i with i-2 checks neighbours, including the join of the two patterns.
		String sequence = points.replace("b|M", "").replace("0|", "");
		for (int i = 2; i < sequence.length(); i += 2)
			assertNotEquals(sequence, sequence.charAt(i - 2), sequence.charAt(i));
	}

	@Test
	public void customPatternResendsTheWholeSequenceUpToTwentyPoints() throws Exception {
		start();
		// Entering custom mode sends M5,0 and shows a hint, but the tapped list starts empty:
		// tapping 3 then 1 resends the whole list, M3,1,0.
		assertEquals("b|M5,0|", click(R.id.btnZDY));
		assertEquals(activity.getString(R.string.customHint), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(R.id.pointcus6));
		assertEquals(View.INVISIBLE, visibility(R.id.ballCenterUp));
		assertEquals("b|M3,0|", click(R.id.pointcus3));
		assertEquals("b|M3,1,0|", click(R.id.pointcus1));
		assertEquals("3 1 ", text(R.id.customModeText));
		// Two points plus these eighteen make twenty, so the next tap sends nothing and shows the
		// warning.
		for (int i = 0; i < 18; i++)
			click(R.id.pointcus6);
		assertEquals("", click(R.id.pointcus2));
		assertEquals(activity.getString(R.string.customWarning), ShadowToast.getTextOfLatestToast());

		// Pressing btnZDY again starts a new list, so the next tap sends only point 4.
		click(R.id.btnZDY);
		assertEquals("b|M4,0|", click(R.id.pointcus4));
	}

	@Test
	public void machineStatusIsMirroredAndNotSentBack() throws Exception {
		start();
		// The machine's status line is mirrored: Y checks serving, T4 puts the top bar at 5, B5
		// shows 6, and D3 puts the slider at 3.
		machineSays("Y|T4|B5|D3\r\n");
		ToggleButton serving = activity.findViewById(R.id.switchButton);
		await(() -> serving.isChecked());
		assertEquals(5, progress(R.id.topProgressBar));
		assertEquals("6", text(R.id.bottom_speed_text));
		assertEquals(3, progress(R.id.freq_SeekBar));
		// The line comes in three writes and applies only once its newline arrives: N unchecks
		// serving and T11 puts the top bar at 12.
		machineSays("N");
		machineSays("|\nT1");
		machineSays("1|\n");
		await(() -> progress(R.id.topProgressBar) == 12);
		assertFalse(serving.isChecked());
		// An empty line, empty fields and Dx do not stop the T3 and Y after them from being
		// applied.
		machineSays("\n|T3||Dx|Y\n");
		await(() -> serving.isChecked());
		assertEquals(4, progress(R.id.topProgressBar));
		// Mirroring writes nothing back: the sink stays empty after all these updates.
		assertEquals("", sent());
	}

	@Test
	public void hitCountOpensTheResultScreen() throws Exception {
		start();
		// An H field carries the hit count, which the started ResultActivity shows through its
		// totalHit string.
		machineSays("H37|\n");
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
		assertEquals("Total hits: 37", ((TextView) screen.findViewById(R.id.totalHitText)).getText().toString());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		start();
		// A first back press only shows the exitConfirm toast.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exitConfirm), ShadowToast.getTextOfLatestToast());
		// After more than two seconds the next press counts as a first press again.
		Thread.sleep(2100);
		ShadowToast.reset();
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exitConfirm), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// The app's exit calls System.exit(0); this manager permits everything else but turns exit
		// into an exception, so the test JVM keeps running and the status code can be checked.
		SecurityManager exitRefused = new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(exitRefused);
		try {
			activity.onBackPressed();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// isFinishing holds even though exit threw, so finish ran before exit was called.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedConnectAndDroppedLinkShowTheirState() throws Exception {
		// The first connect to the default machine fails, so the app shows connectFaile and the
		// broken icon, and with no link a switch click sends nothing.
		machine().setConnectException(new IOException("machine off"));
		adapter.getRemoteDevice(DEFAULT_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitStatus(activity.getString(R.string.connectFaile));
		assertEquals(View.VISIBLE, visibility(R.id.connBroken));
		assertEquals(View.INVISIBLE, visibility(R.id.connIcon));
		assertEquals("", click(R.id.switchButton));

		ShadowBluetoothDevice.reset();
		start();
		// Closing the feeder ends the stream the app reads, so its read loop stops and the app
		// shows notConnect with the broken icon.
		machine().getInputStreamFeeder().close();
		awaitStatus(activity.getString(R.string.notConnect));
		assertEquals(View.VISIBLE, visibility(R.id.connBroken));
		assertEquals(View.INVISIBLE, visibility(R.id.connIcon));
	}
}
