/*
 * Callbacks that SerialHelper posts on the main thread: connection outcome, permission refusal,
 * messages and CTS/DSR changes.
 */
package com.norretro.serialunityapi;

public interface SerialEventListener {
	void OnConnectionFailed();
	void OnConnected();
	void OnPermissionNotGranted();
	void OnDataReceived(CharArrayWrapper data);
	void OnCTSChanged(boolean ctsState);
	void OnDSRChanged(boolean dsrState);
}
