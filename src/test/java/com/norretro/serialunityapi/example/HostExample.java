package com.norretro.serialunityapi.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.norretro.serialunityapi.CharArrayWrapper;
import com.norretro.serialunityapi.SerialEventListener;
import com.norretro.serialunityapi.SerialHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/**
 * Does the Unity game's part, and the Android system's, under Robolectric:
 * mvn -q test-compile exec:java -Dexec.args="FRAMING MESSAGE..."
 * FRAMING: default, term=TEXT, length or fixed=N. System properties: -Dport=NAME,
 * -Dpermission=held|granted|denied, -Dattach=late, -Dunplug=true.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	public static final String DEVICE = "/dev/bus/usb/001/002";

	public static void main(String[] args) {
		// Robolectric loads this class anew in its sandbox, so the arguments go over in a property.
		System.setProperty("example.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(HostExample.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * A listener that writes each callback as one line.
	 */
	public static SerialEventListener printer(final Consumer<String> out) {
		return new SerialEventListener() {
			@Override public void OnConnectionFailed() { out.accept("OnConnectionFailed"); }
			@Override public void OnConnected() { out.accept("OnConnected"); }
			@Override public void OnPermissionNotGranted() { out.accept("OnPermissionNotGranted"); }
			@Override public void OnDataReceived(CharArrayWrapper data) { out.accept("OnDataReceived " + new String(data.getData())); }
			@Override public void OnCTSChanged(boolean ctsState) { out.accept("OnCTSChanged " + ctsState); }
			@Override public void OnDSRChanged(boolean dsrState) { out.accept("OnDSRChanged " + dsrState); }
		};
	}

	/**
	 * Plugs in a USB device named name, with or without the permission to open it.
	 */
	public static UsbDevice plugIn(Context context, String name, boolean permission) {
		UsbDevice device = new UsbDevice.Builder(name, 0x0403, 0x6001, 0, 0, 0, "Loopback", "Serial", "1",
				new UsbConfiguration[0], name, false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	/**
	 * Answers the helper's permission request as the system does, then runs the callbacks.
	 */
	public static void answerPermission(Context context, SerialHelper helper, boolean granted) {
		plugIn(context, DEVICE, granted);
		context.sendBroadcast(new Intent(helper.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		idle();
	}

	/**
	 * Sends a USB attach or detach broadcast for device, then runs the callbacks.
	 */
	public static void broadcast(Context context, String action, UsbDevice device) {
		context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle();
	}

	/**
	 * Runs the callbacks posted to the main looper.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() {
		String[] args = System.getProperty("example.args", "").split("\n");
		String permission = System.getProperty("permission", "held");
		boolean late = "late".equals(System.getProperty("attach"));
		Context context = RuntimeEnvironment.getApplication();

		SerialHelper helper = SerialHelper.CreateInstance(context, System.getProperty("port"), 9600);
		helper.setListener(printer(System.out::println));
		if (args[0].startsWith("term="))
			helper.setTerminatorBasedStream(args[0].substring(5));
		else if (args[0].equals("length"))
			helper.setLengthBasedStream();
		else if (args[0].startsWith("fixed="))
			helper.setFixedLengthBasedStream(Integer.parseInt(args[0].substring(6)));

		UsbDevice device = late ? null : plugIn(context, DEVICE, permission.equals("held"));
		System.out.println("Ports: " + helper.getAvailablePorts());
		helper.Connect();
		idle();
		if (late) {
			device = plugIn(context, DEVICE, permission.equals("held"));
			broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
		}
		if (!permission.equals("held"))
			answerPermission(context, helper, permission.equals("granted"));
		System.out.println("Port: " + helper.getPortName());

		for (int i = 1; i < args.length; i++) {
			try {
				helper.sendData(args[i]);
			} catch (SerialHelper.SerialHelperException e) {
				System.out.println(e.getMessage());
			}
		}
		idle();
		try {
			helper.setRTS(true);
			helper.setDTR(true);
		} catch (SerialHelper.SerialHelperException e) {
			System.out.println(e.getMessage());
		}
		idle();

		if (Boolean.getBoolean("unplug")) {
			shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
			broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
		} else if (helper.isConnected()) {
			helper.Disconnect();
		}
		System.out.println("Connected: " + helper.isConnected());
		helper.Release();
	}
}
