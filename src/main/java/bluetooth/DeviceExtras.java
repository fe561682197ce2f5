package bluetooth;

/** Intent-extra keys under which the device list hands back the chosen device. */
public class DeviceExtras {
	public static final String DEVICE_ADDRESS = "device_address";
	public static final String DEVICE_NAME = "device_name";
}
