/*
 * Stand-in for the device picker of the Bluetooth SPP library that MainActivity's connect menu
 * opens; no registry here serves that library. Written from its caller alone: it shows the label
 * extras it is given, lists the paired devices, scans for more, and hands the tapped device back
 * under the keys of bluetooth.DeviceExtras. Its views are made in code.
 */
package app.akexorcist.bluetotohspp.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bluetooth.DeviceExtras;

public class DeviceList extends Activity {

	private BluetoothAdapter adapter;
	private final List<BluetoothDevice> devices = new ArrayList<>();
	private ArrayAdapter<String> labels;
	private TextView statusText;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			} else {
				statusText.setText(getIntent().getStringExtra("select_device"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent labelsIntent = getIntent();
		setTitle(labelsIntent.getStringExtra("bluetooth_devices"));
		adapter = BluetoothAdapter.getDefaultAdapter();

		statusText = new TextView(this);
		statusText.setText(labelsIntent.getStringExtra("select_device"));
		TextView emptyText = new TextView(this);
		emptyText.setText(labelsIntent.getStringExtra("no_devices_found"));
		labels = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(labels);
		list.setEmptyView(emptyText);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.cancelDiscovery();
				BluetoothDevice device = devices.get(position);
				Intent result = new Intent();
				result.putExtra(DeviceExtras.DEVICE_ADDRESS, device.getAddress());
				result.putExtra(DeviceExtras.DEVICE_NAME, device.getName());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		Button scanButton = new Button(this);
		scanButton.setText(labelsIntent.getStringExtra("scan_for_devices"));
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusText.setText(labelsIntent.getStringExtra("scanning"));
				adapter.cancelDiscovery();
				adapter.startDiscovery();
			}
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(statusText);
		root.addView(emptyText);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(scanButton);
		setContentView(root);

		for (BluetoothDevice device : adapter.getBondedDevices())
			addDevice(device);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);
	}

	private void addDevice(BluetoothDevice device) {
		if (devices.contains(device))
			return;
		devices.add(device);
		labels.add(device.getName() + "\n" + device.getAddress());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}
}
