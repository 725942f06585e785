/*
 * Robolectric tests of how SerialHelper connects, reports permission, picks a port, drives control
 * lines, follows USB attach and detach broadcasts, disconnects and pauses its transceiver. Each
 * test plugs in fake devices through HostExample, acts on the helper, then calls idle() so
 * callbacks posted to the main looper have run before the events list that SerialTestBase records
 * is checked.
 */
package com.norretro.serialunityapi;

import static com.norretro.serialunityapi.example.HostExample.DEVICE;
import static com.norretro.serialunityapi.example.HostExample.answerPermission;
import static com.norretro.serialunityapi.example.HostExample.broadcast;
import static com.norretro.serialunityapi.example.HostExample.idle;
import static com.norretro.serialunityapi.example.HostExample.plugIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SerialHelperTest extends SerialTestBase {
	/**
	 * A null port name; connectsWithPermissionHeld shows it ends up on DEVICE, the one device
	 * plugged in.
	 */
	private final SerialHelper helper = create(null);

	@Test
	public void connectsWithPermissionHeld() {
		connect(helper);
		assertEquals(List.of("OnConnected"), events);
		assertTrue(helper.isConnected());
		assertEquals(DEVICE, helper.getPortName());
		assertEquals(List.of(DEVICE), helper.getAvailablePorts());
	}

	@Test
	public void connectsWhenPermissionIsGranted() {
		// Without permission held, Connect only asks for it, so no event comes until the
		// permission broadcast answers.
		plugIn(context, DEVICE, false);
		helper.Connect();
		idle();
		assertEquals(List.of(), events);
		answerPermission(context, helper, true);
		assertEquals(List.of("OnConnected"), events);
		assertTrue(helper.isConnected());
	}

	@Test
	public void reportsPermissionDenied() {
		plugIn(context, DEVICE, false);
		helper.Connect();
		answerPermission(context, helper, false);
		assertEquals(List.of("OnPermissionNotGranted"), events);
		assertFalse(helper.isConnected());
	}

	@Test
	public void portNameStartingWithSlashPicksThatDevice() {
		List<String> names = Arrays.asList("/dev/bus/usb/001/003", "/dev/bus/usb/001/004");
		// Both devices exist before any helper connects, and each is requested in turn, so only
		// the slash-led name can explain which one is chosen.
		for (String name : names)
			plugIn(context, name, true);
		// One of the two comes later in the device map than the other.
		for (String name : names) {
			SerialHelper named = create(name);
			named.Connect();
			idle();
			assertEquals(name, named.getPortName());
		}
	}

	@Test
	public void controlLinesReachCtsAndDsr() throws Exception {
		// Before Connect, each of these calls throws SerialNotConnectedException.
		assertThrows(SerialHelper.SerialNotConnectedException.class, () -> helper.setRTS(true));
		assertThrows(SerialHelper.SerialNotConnectedException.class, () -> helper.setDTR(true));
		assertThrows(SerialHelper.SerialNotConnectedException.class, () -> helper.sendData("x"));
		connect(helper);
		helper.setRTS(true);
		helper.setDTR(true);
		helper.setRTS(false);
		idle();
		// The loopback stub turns RTS into CTS and DTR into DSR and calls back only when a state
		// changes, so three changes give these three events.
		assertEquals(List.of("OnConnected", "OnCTSChanged true", "OnDSRChanged true", "OnCTSChanged false"), events);
	}

	@Test
	public void attachedDeviceIsConnected() {
		// Nothing is plugged in yet, so Connect gives no event; the later attach broadcast is what
		// connects.
		helper.Connect();
		idle();
		broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, plugIn(context, DEVICE, true));
		UsbSerialDevice port = helper.getSerialPort();
		// A second device leaves the live connection as it is.
		broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, plugIn(context, "/dev/bus/usb/001/003", true));
		assertSame(port, helper.getSerialPort());
		assertEquals(List.of("OnConnected"), events);
	}

	@Test
	public void releasedHelperHearsNoBroadcast() {
		helper.Release();
		broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, plugIn(context, DEVICE, true));
		assertEquals(List.of(), events);
	}

	@Test
	public void detachFailsOnlyALiveConnection() {
		UsbDevice device = plugIn(context, DEVICE, true);
		// A detach while nothing is connected gives no event.
		broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
		assertEquals(List.of(), events);
		connect(helper);
		// The device leaves the manager before the detach broadcast, as it would on a real unplug.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
		assertEquals(List.of("OnConnected", "OnConnectionFailed"), events);
		assertFalse(helper.isConnected());
	}

	@Test
	public void disconnectEndsTheConnection() {
		connect(helper);
		helper.Disconnect();
		assertFalse(helper.isConnected());
		assertThrows(SerialHelper.SerialNotConnectedException.class, () -> helper.sendData("x"));
	}

	@Test
	public void transceiverStopsAndListensAgain() {
		connect(helper);
		ITransceiver transceiver = helper.getTransceiver();
		transceiver.write("a\n".getBytes());
		// "b" is written while stopped and gives no frame; after listen, "c" is framed again with
		// the default newline terminator.
		transceiver.stop(false);
		transceiver.write("b\n".getBytes());
		transceiver.listen();
		transceiver.write("c\n".getBytes());
		idle();
		assertEquals(List.of("OnConnected", "OnDataReceived a", "OnDataReceived c"), events);
	}
}
