package com.norretro.serialunityapi;

/**
 * 
 * This is the very base layer on our serial API.
 *
 */
public interface ITransceiver {
	void write(byte b);

	void write(byte[] b);

	void listen();

	void stop(boolean forcestop);

	/**
	 * Receives each raw chunk passed to InvokeOnMessageReceived, with no framing applied.
	 */
	interface OnTransceiverMessageReceived {
		void OnMessageReceived(byte[] data);
	}

	void setOnMessageReceived(OnTransceiverMessageReceived handler);

	void InvokeOnMessageReceived(byte[] data);

}
