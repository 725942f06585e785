/*
 * Stand-in for the UsbSerial driver's UsbSerialDevice (com.felhr.usbserial), which no registry here
 * serves, on a device that can't be had here: a loopback serial adapter. Bytes written while open come
 * back to the read callback as one chunk, as a wire from TX to RX does; as on a loopback plug, RTS
 * drives CTS and DTR drives DSR.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

public class UsbSerialDevice {
	private static final String TAG = "UsbSerialDevice";

	private int baudRate, dataBits, stopBits, parity, flowControl;
	private boolean open, rts, dtr;
	private UsbSerialInterface.UsbReadCallback readCallback;
	private UsbSerialInterface.UsbCTSCallback ctsCallback;
	private UsbSerialInterface.UsbDSRCallback dsrCallback;

	/**
	 * Null without a connection, as for a device that no driver can drive.
	 */
	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		return connection == null ? null : new UsbSerialDevice();
	}

	public boolean open() {
		open = true;
		return true;
	}

	public void close() {
		open = false;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public void setFlowControl(int flowControl) {
		this.flowControl = flowControl;
	}

	/**
	 * Reading starts with the settings in force, e.g. 9600 8N1.
	 */
	public void read(UsbSerialInterface.UsbReadCallback callback) {
		readCallback = callback;
		Log.d(TAG, "reading at " + baudRate + " " + dataBits + "NOEMS".charAt(parity) + stopBits
				+ ", flow control " + flowControl);
	}

	public void getCTS(UsbSerialInterface.UsbCTSCallback callback) {
		ctsCallback = callback;
	}

	public void getDSR(UsbSerialInterface.UsbDSRCallback callback) {
		dsrCallback = callback;
	}

	public void write(byte[] buffer) {
		if (open && readCallback != null)
			readCallback.onReceivedData(buffer.clone());
	}

	public void setRTS(boolean state) {
		if (state == rts) return;
		rts = state;
		if (ctsCallback != null) ctsCallback.onCTSChanged(state);
	}

	public void setDTR(boolean state) {
		if (state == dtr) return;
		dtr = state;
		if (dsrCallback != null) dsrCallback.onDSRChanged(state);
	}
}
