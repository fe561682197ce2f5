package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial link to a classic Bluetooth device over an RFCOMM socket. Connecting and reading run on
 * a thread of their own; every listener call runs on the main thread.
 */
public class BluetoothSerial {

	/** Serial Port Profile, on which the ball machine's serial module answers. */
	private static final UUID UUID_SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** The service record of this app when the other end is an Android device. */
	private static final UUID UUID_ANDROID_DEVICE = UUID.fromString("06ffacd7-75b6-4f5d-a88a-ff0058a741c6");

	public interface ConnectionListener {
		void onDeviceConnected(String name, String address);
		void onConnectionFailed();
		void onDeviceDisconnected();
	}

	public interface DataReceivedListener {
		void onDataReceived(byte[] data, String line);
	}

	private final BluetoothAdapter adapter;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ConnectionListener connectionListener;
	private DataReceivedListener dataReceivedListener;
	private boolean serviceAvailable = false;
	private boolean isAndroidDevice = false;
	/** The current link, touched on the main thread only. */
	private Link link;

	public BluetoothSerial(Context context) {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public boolean isBluetoothAvailable() {
		return adapter != null;
	}

	public boolean isBluetoothEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	public void setupService() {
		serviceAvailable = true;
	}

	public boolean isServiceAvailable() {
		return serviceAvailable;
	}

	public void startService(boolean isAndroid) {
		setDeviceTarget(isAndroid);
	}

	public void stopService() {
		disconnect();
		serviceAvailable = false;
	}

	public void setDeviceTarget(boolean isAndroid) {
		isAndroidDevice = isAndroid;
	}

	public void setConnectionListener(ConnectionListener listener) {
		connectionListener = listener;
	}

	public void setDataReceivedListener(DataReceivedListener listener) {
		dataReceivedListener = listener;
	}

	public void connectFromIntent(Intent data) {
		connect(data.getExtras().getString(DeviceExtras.DEVICE_ADDRESS));
	}

	public void connect(String address) {
		disconnect();
		link = new Link(adapter.getRemoteDevice(address), isAndroidDevice ? UUID_ANDROID_DEVICE : UUID_SERIAL_PORT);
		link.start();
	}

	/** Closes the open link, if any; the service stays. */
	public void disconnect() {
		Link closing = link;
		if (closing == null)
			return;
		link = null;
		closing.close();
		if (closing.connected && connectionListener != null)
			connectionListener.onDeviceDisconnected();
	}

	/** Writes the text over the open link, with CR LF when asked; with none, nothing is sent. */
	public void send(String data, boolean crLf) {
		if (link == null || !link.connected)
			return;
		try {
			link.output.write((crLf ? data + "\r\n" : data).getBytes());
		} catch (IOException e) {
			// A broken link ends the reading thread too, which reports the disconnect.
		}
	}

	private class Link extends Thread {
		private final BluetoothDevice device;
		private final UUID uuid;
		private volatile BluetoothSocket socket;
		private volatile OutputStream output;
		private boolean connected = false;

		Link(BluetoothDevice device, UUID uuid) {
			this.device = device;
			this.uuid = uuid;
			setDaemon(true);
		}

		@Override
		public void run() {
			InputStream input;
			try {
				socket = device.createRfcommSocketToServiceRecord(uuid);
				adapter.cancelDiscovery();
				socket.connect();
				input = socket.getInputStream();
				output = socket.getOutputStream();
			} catch (IOException e) {
				close();
				mainHandler.post(new Runnable() {
					public void run() {
						if (link == Link.this) {
							link = null;
							if (connectionListener != null)
								connectionListener.onConnectionFailed();
						}
					}
				});
				return;
			}
			mainHandler.post(new Runnable() {
				public void run() {
					if (link != Link.this) {
						close();
						return;
					}
					connected = true;
					if (connectionListener != null)
						connectionListener.onDeviceConnected(device.getName(), device.getAddress());
				}
			});
			readLines(input);
			mainHandler.post(new Runnable() {
				public void run() {
					if (link == Link.this)
						disconnect();
				}
			});
		}

		/** Cuts the incoming bytes into lines at '\n', dropping a '\r' before it, until the link ends. */
		private void readLines(InputStream input) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			try {
				int count;
				while ((count = input.read(buffer)) != -1) {
					for (int i = 0; i < count; i++) {
						if (buffer[i] != '\n') {
							line.write(buffer[i]);
							continue;
						}
						byte[] bytes = line.toByteArray();
						line.reset();
						int length = bytes.length;
						if (length > 0 && bytes[length - 1] == '\r')
							length--;
						deliver(Arrays.copyOf(bytes, length));
					}
				}
			} catch (IOException e) {
				// The link ended.
			}
		}

		private void deliver(final byte[] data) {
			mainHandler.post(new Runnable() {
				public void run() {
					if (link == Link.this && dataReceivedListener != null)
						dataReceivedListener.onDataReceived(data, new String(data));
				}
			});
		}

		void close() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}
}
