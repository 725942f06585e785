package com.norretro.serialunityapi;

import java.util.regex.Pattern;

/**
 * Stream manager to handle 'terminator' based input. This means input data
 * will be complete only when receiving a specified terminator string
 *
 */
public class SerialTerminatorCharStreamManager extends SerialStreamManager {

	private final String terminationChar;
	private String messageBuffer;

	/**
	 *
	 * @param helper Serial helper
	 * @param terminationChar terminator string. Input message is complete only upon receiving this
	 */

	public SerialTerminatorCharStreamManager(SerialHelper helper, String terminationChar) {
		super(helper);
		this.terminationChar = terminationChar;
		messageBuffer = "";
	}

	@Override
	public void OnMessageReceived(byte[] buff) {
		// Chunks are decoded with the platform default charset and joined as text, so a terminator
		// split across chunks is still found.
		String received = new String(buff);
		messageBuffer = messageBuffer.concat(received);

		// Handle multiple messages
		if (messageBuffer.contains(this.terminationChar)) {
			// Limit -1 keeps trailing empty strings, so the last element is the unterminated tail.
			// For example, "a;b;" with ";" gives a, b and "".
			String[] messages = messageBuffer.split(Pattern.quote(this.terminationChar), -1);
			if (messages.length == 1) {
				helper.InvokeDataReceivedEvent(new CharArrayWrapper(messages[0].toCharArray()));
				messageBuffer = ""; // Clears the buffer after being processed.
			}
			else if (messages.length > 1) {
				for (int i = 0; i < messages.length - 1; i++) {
					helper.InvokeDataReceivedEvent(new CharArrayWrapper(messages[i].toCharArray()));
				}
				// The tail waits for the next chunk.
				messageBuffer = messages[messages.length - 1];
			}
		}
	}

	@Override
	public void Listen() {
		transceiver.listen();
	}

	@Override
	public void sendData() {
		// The terminator is appended to every outgoing message.
		String data = BytetoString(this.data_out, this.data_out.length);
		transceiver.write(data.concat(this.terminationChar).getBytes());
	}
}
