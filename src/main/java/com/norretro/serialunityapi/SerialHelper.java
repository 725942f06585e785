package com.norretro.serialunityapi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles all Serial-communication-related processes.
 * To set up:
 * 
 * 1. Call CreateInstance.
 * 2. Call setListener and set an implementation of SerialEventListener
 * 3. Connect
 *
 */


public class SerialHelper {
	private static String TAG = "SerialAPI";

	/**
	 * Constants defining flow control on the serial device
	 */
	public static final int FLOW_CONTROL_NONE = 0;
	public static final int FLOW_CONTROL_RTS_CTS = 1;
	public static final int FLOW_CONTROL_DSR_DTR = 2;
	public static final int FLOW_CONTROL_XON_XOFF = 3;

	/**
	 * Passed unchanged to setFlowControl, so it should be one of the FLOW_CONTROL_ constants.
	 */
	private int flowControl;
	private int baudRate;
	private UsbManager usbManager;
	private Context context;
	/**
	 * portName selects the target. usedPortName is the device actually opened, and it is what
	 * getPortName returns.
	 */
	private String portName, usedPortName;
	private UsbDevice device;
	private UsbSerialDevice serialPort;
	private UsbDeviceConnection connection;
	private Handler handler;
	/**
	 * isConnecting spans from the open attempt until the posted connected callback, so failures
	 * during that span still reach the listener.
	 */
	private boolean connected, isConnecting;
	private SerialEventListener listener;
	public final String ACTION_USB_PERMISSION = "com.norretro.serialunityapi.USB_PERMISSION";
	private ITransceiver transceiver;
	private SerialStreamManager streamManager;
	
	/**
	 * Registers the receiver for permission, attach and detach broadcasts. The main-looper Handler
	 * makes every listener callback run on the UI thread.
	 */
	public SerialHelper(Context context, String portName, int baudRate, int flowControl) {
		usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		this.context = context;
		this.baudRate = baudRate;
		this.flowControl = flowControl;
		this.handler = new Handler(this.context.getMainLooper());
		IntentFilter filter = new IntentFilter();
		this.portName = portName;

		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		getContext().registerReceiver(broadcastReceiver, filter);

		transceiver = new SerialTransceiver(this);
	}

	/**
	 * 
	 * @param ctx
	 * @param portName Optional parameter. If left null, will automatically connect to first available port.
	 * @param baudRate
	 * @return
	 */
	public static SerialHelper CreateInstance(Context ctx, String portName, int baudRate) {
		return new SerialHelper(ctx, portName, baudRate, FLOW_CONTROL_NONE);
		
	}

	/**
	 * 
	 * @param ctx
	 * @param portName Optional parameter. If left null, will automatically connect to first available port
	 * @param baudRate
	 * @param flowControl Defines flow control on the serial device
	 * @return
	 */
	public static SerialHelper CreateInstance(Context ctx, String portName, int baudRate, int flowControl) {
		return new SerialHelper(ctx, portName, baudRate, flowControl);

	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public int getBaudRate() {
		return this.baudRate;
	}

	public Context getContext() {
		return context;
	}

	public void setPortName(String name) {
		this.portName = name;
	}

	/**
	 * Null until the first successful connect, and not the value given to setPortName.
	 */
	public String getPortName() {
		return this.usedPortName;
	}

	/**
	 * Callback function to relay Clear To Send signals from serial module
	 */
	private UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
		@Override
		public void onCTSChanged(final boolean b) {
			// Relayed through the main-looper Handler. setListener must have been called before
			// this fires.
			runOnUiTread(new Runnable() {
				@Override
				public void run() {
					listener.OnCTSChanged(b);
				}
			});
		}
	};
	
	/**
	 * Callback function to relay Data Set Ready signals from serial module
	 */
	private UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
		@Override
		public void onDSRChanged(final boolean b) {
			runOnUiTread(new Runnable() {
				@Override
				public void run() {
					listener.OnDSRChanged(b);
				}
			});
		}
	};

	/**
	 * Connect to the serial device
	 */
	public void Connect() {
		// Tries devices in map order until one opens or a permission request is sent.
		final HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
		boolean keep = true;
		boolean is_connected = false;
		if(!usbDevices.isEmpty())
		{
			Log.d(TAG, "Device ports: ");
			for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
				Log.d(TAG , entry.getKey());
			String keyToTarget = null;

			// Only a name starting with '/' pins a device map key. Null or any other name accepts
			// the first usable device.
			if(portName != null && portName.startsWith("/")){
				keyToTarget = portName;
			}
			for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
			{
				Log.d(TAG, "Device Name :" + entry.getKey());
				if(keep)
				{
					if(keyToTarget == null || keyToTarget.equals(entry.getKey()) ){
						Log.d(TAG, "attempting to connect to " + entry.getKey());
						device = entry.getValue();

						// The result comes back to broadcastReceiver, which calls connect(true) if
						// permission is granted.
						PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
						if(usbManager.hasPermission(device))
						{
							is_connected = connect(false);
						}
						else
						{
							usbManager.requestPermission(device, pi);
							is_connected = true; // Requesting permission means we are connecting
						}
						keep = !is_connected; // keep trying on other ports if not connected
					}
				}
				if(!keep) {
					break;
				}
			}

		}
		// InvokeOnConnectionFailed drops this unless connected or isConnecting is set, so an empty
		// device list produces no callback.
		if (!is_connected)
			InvokeOnConnectionFailed();
	}

	public void setListener(SerialEventListener handler) {
		this.listener = handler;
	}
	
	/**
	 * serialPort is assigned only in connect(), so call this after a port has been created.
	 */
	public void Disconnect() {
		connected = false;
		serialPort.close();
	}
	
	/**
	 * Unregisters the receiver that the constructor registered. Call it once the helper is no longer
	 * used: it then hears no permission, attach or detach broadcast.
	 */
	public void Release() {
		getContext().unregisterReceiver(broadcastReceiver);
	}

	public ITransceiver getTransceiver() {
		return this.transceiver;
	}
	
	/**
	 * Correctly stream any received data from the serial device here.
	 */
	private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.
		@Override
		public void onReceivedData(byte[] data) {
			// Empty reads are dropped, so stream managers never see a zero-length chunk.
			if(data.length == 0){
				return;
			}
			transceiver.InvokeOnMessageReceived(data);
		}

	};
	public static abstract class SerialHelperException extends Exception {
		SerialHelperException(String message) {
			super(message);
		}
	}	
	
	public class SerialNotConnectedException extends SerialHelperException {
		public SerialNotConnectedException() {
			super("Serial is not connected");
		}
	}
	
	public class SerialListeningMethodNotSetException extends SerialHelperException {
		public SerialListeningMethodNotSetException() {
			super("Serial listening method is not set");
		}
	}
	
	/**
	 * Sends data based on the set stream parameters
	 * @param data data to be sent to the serial device
	 */
	public void sendData(String data) throws SerialHelperException {
		// Sending needs both a live connection and a stream manager, which decides how the payload
		// is framed.
		if (!connected ) throw new SerialNotConnectedException();
		if (streamManager == null) throw new SerialListeningMethodNotSetException();
		
		streamManager.set(data);
		streamManager.sendData();
	}
	
	/**
	 * Sends data based on the set stream parameters
	 * @param data data to be sent as byte array to the serial device
	 */
	public void sendData(byte[] data) throws SerialHelperException {
		if (!connected ) throw new SerialNotConnectedException();
		if (streamManager == null) throw new SerialListeningMethodNotSetException();
		
		streamManager.set(data);
		streamManager.sendData();
	}
	
	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * Defines the incoming stream parameters. Callback will be invoked upon
	 * receiving a the specified term string
	 * @param terminationStr string to denote end of incoming message.
	 */
	public void setTerminatorBasedStream(String terminationStr) {
		// The first stream type chosen stays and later calls are ignored. Set one before
		// connecting, or connect() picks newline framing.
		if (streamManager != null) return;
		// Null or one-character terminators use the byte scanner, which also appends the
		// terminator when sending. For example, "\n" gives SerialOneCharStreamManager.
		if (terminationStr == null || terminationStr.length() < 2) {
			this.streamManager = new SerialOneCharStreamManager(this, terminationStr, true);
		}
		else {
			this.streamManager = new SerialTerminatorCharStreamManager(this, terminationStr);
		}
	}

	/**
	 * Defines the incoming stream parameters. Callback will be invoked upon receiving a complete length-prefixed message
	 */
	public void setLengthBasedStream() {
		if (streamManager != null) return;
		this.streamManager = new SerialLengthStreamManager(this);
	}

	public void setFixedLengthBasedStream(int length) {
		if (streamManager != null) return;
		this.streamManager = new SerialFixedLengthStreamManager(this, length);
	}
	
	/**
	 * Opens the device as 8N1 with the configured baud rate and flow control. Only the permission
	 * broadcast passes true, because Connect() reports failure itself after trying every device.
	 */
	private boolean connect(boolean invokeOnConnectionFailure){
		try {
			// Set before opening so failures in this attempt pass the guard in
			// InvokeOnConnectionFailed.
			isConnecting = true;
			connection = usbManager.openDevice(device);
			serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);

			if(serialPort != null){
				if(serialPort.open()){
					serialPort.setBaudRate(baudRate);
					serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
					serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
					serialPort.setParity(UsbSerialInterface.PARITY_NONE);
					serialPort.setFlowControl(flowControl);
					// Chunks arriving before streamManager.Listen() below are dropped, because the
					// transceiver forwards only once listening.
					serialPort.read(mCallback);

					serialPort.getCTS(ctsCallback);
					serialPort.getDSR(dsrCallback);

					// Does nothing if a stream type was already chosen.
					setTerminatorBasedStream("\n");
					streamManager.Listen();

					usedPortName = device.getDeviceName();
					// connected becomes true only when the posted callback runs, so a sendData
					// called right after this still throws SerialNotConnectedException.
					InvokeOnConnected();
					return true;
				}else{
					connection.close();
					Log.d("SERIAL", "PORT NOT OPEN");
				}
			}else{
				if (connection != null)
					connection.close();
				if (invokeOnConnectionFailure)
					InvokeOnConnectionFailed();
				Log.d("SERIAL", "PORT IS NULL");
			}
		} catch (Exception ex) {
			Log.e("SERIAL", ex.toString());
			ex.printStackTrace();
		}
		if (invokeOnConnectionFailure)
			InvokeOnConnectionFailed();
		return false;
	}
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This is the answer to the request made in Connect(), and device still refers to that
			// device.
			if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
				boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
				if (granted) {
					connect(true);
				} else {
					Log.d("SERIAL", "PERM NOT GRANTED");
					InvokeOnPermissionNotGranted();

					// Permission not granted
				}
			} else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
				// A live connection stays; another device is connected only once it has ended.
				if (!connected)
					Connect();
			} else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				// Detaching any USB device is reported as a failure, but only while connected or
				// connecting. A live port is closed, as the connection has ended.
				if (connected)
					serialPort.close();
				InvokeOnConnectionFailed();
			}
		}
	};

	/**
	 * Callbacks run on the main looper in the order they were posted.
	 */
	private void runOnUiTread(Runnable block) {
		handler.post(block);
	}

	public void InvokeDataReceivedEvent(final CharArrayWrapper data) {
		runOnUiTread(new Runnable() {
			@Override
			public void run() {
				listener.OnDataReceived(data);
			}
		});
	}
	
	public UsbSerialDevice getSerialPort() {
		return this.serialPort;
	}
	
	/**
	 * The flags change on the UI thread together with the callback.
	 */
	public void InvokeOnConnected() {
		runOnUiTread(new Runnable() {
			@Override
			public void run() {
				connected = true;
				isConnecting = false;
				listener.OnConnected();
			}
		});
	}

	public void InvokeOnPermissionNotGranted() {
		runOnUiTread(new Runnable() {
			@Override
			public void run() {
				listener.OnPermissionNotGranted();
			}
		});
	}

	/**
	 * Reports once per attempt or live connection. The flags are cleared immediately, before the
	 * posted callback runs.
	 */
	public void InvokeOnConnectionFailed() {
		if (!connected && !isConnecting)
			return;

		connected = false;
		isConnecting = false;
		runOnUiTread(new Runnable() {
			@Override
			public void run() {
				listener.OnConnectionFailed();
			}
		});
	}

	/**
	 * Keys of the USB device map. setPortName targets one of these only if it starts with '/'.
	 */
	public List<String> getAvailablePorts() {
		final HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
		List<String> ports = new ArrayList<>();
		for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
			ports.add(entry.getKey());
		return ports;
	}

	/**
	 * This method assumes we are using set flow control (i.e., RTS_CTS)
	 * and we will manually set the Request To Send signal LOW or HIGH
	 * based on value.
	 *
	 * @param rts
	 */
	public void setRTS(boolean rts) throws SerialHelperException
	{
		// Only the connection is checked here. The flow control setting is not.
		if (!connected ) throw new SerialNotConnectedException();

		serialPort.setRTS(rts);
	}

	/**
	 * This method assumes we are using set flow control (i.e., DSR_DTR)
	 * and we will manually set the Data Terminal Ready signal LOW or HIGH
	 * based on value.
	 *
	 * @param dtr
	 */
	public void setDTR(boolean dtr) throws SerialHelperException {
		if (!connected ) throw new SerialNotConnectedException();

		serialPort.setDTR(dtr);
	}

}
