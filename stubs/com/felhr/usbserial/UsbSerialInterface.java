/*
 * Stand-in for the UsbSerial driver's UsbSerialInterface (com.felhr.usbserial), which no registry here
 * serves: the settings and callbacks of the loopback serial adapter in UsbSerialDevice, and only the
 * members that SerialHelper uses.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
	int DATA_BITS_8 = 8;
	int STOP_BITS_1 = 1;
	int PARITY_NONE = 0;

	interface UsbReadCallback {
		void onReceivedData(byte[] data);
	}

	interface UsbCTSCallback {
		void onCTSChanged(boolean state);
	}

	interface UsbDSRCallback {
		void onDSRChanged(boolean state);
	}
}
