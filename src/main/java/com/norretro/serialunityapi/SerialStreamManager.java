package com.norretro.serialunityapi;

/**
 * Base of the stream managers. It frames outgoing data through the helper's transceiver and, as
 * that transceiver's handler, receives each raw chunk to build whole messages from.
 */
public abstract class SerialStreamManager implements ITransceiver.OnTransceiverMessageReceived {
	protected SerialHelper helper;
	protected ITransceiver transceiver;
	protected byte[] data_out;

	public SerialStreamManager(SerialHelper helper) {
		this.helper = helper;
		this.transceiver = helper.getTransceiver();
		transceiver.setOnMessageReceived(this);
	}

	/**
	 * Encodes with the platform default charset, the one the terminator string manager decodes with.
	 */
	public void set(String data) {
		data_out = data.getBytes();
	}

	public void set(byte[] data) {
		data_out = data;
	}

	public abstract void Listen();

	public abstract void sendData();

	protected Byte[] toObject(byte[] bytes) {
		return toObject(bytes, bytes.length);
	}

	/**
	 * The first n bytes as Byte objects.
	 */
	protected Byte[] toObject(byte[] bytes, int n) {
		Byte[] objects = new Byte[n];
		for (int i = 0; i < n; i++)
			objects[i] = bytes[i];
		return objects;
	}

	protected String BytetoString(byte[] bytes, int n) {
		return new String(bytes, 0, n);
	}
}
