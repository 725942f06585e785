package com.norretro.serialunityapi;

/**
 * Writes go to the helper's current serial port. Incoming chunks are forwarded only between listen()
 * and stop(), once setOnMessageReceived has set a handler.
 */
public class SerialTransceiver implements ITransceiver {
	private SerialHelper helper;
	private OnTransceiverMessageReceived listener;
	private boolean listening;
	
	public SerialTransceiver(SerialHelper helper) {
		this.helper = helper;
		this.listening = false;
	}
	
	@Override
	public void write(byte b) {
		byte[] buff = new byte[1];
		buff[0] = b;
		write(buff);
	}

	@Override
	public void write(byte[] b) {
		// getSerialPort stays null until connect() creates a port.
		helper.getSerialPort().write(b);
	}

	@Override
	public void listen() {
		listening = true;
	}
	
	@Override
	public void stop(boolean forcestop) {
		listening = false;
	}

	@Override
	public void setOnMessageReceived(OnTransceiverMessageReceived handler) {
		this.listener = handler;
	}
	
	@Override
	public void InvokeOnMessageReceived(byte[] data) {
		// Chunks arriving before listen() or without a handler are discarded, not queued.
		if (this.listener == null || !this.listening) return;
		this.listener.OnMessageReceived(data);
	}
}
