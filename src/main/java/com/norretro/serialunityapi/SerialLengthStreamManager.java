/*
 * Parses frames made of two 0x55 bytes, a big-endian 16-bit length and that many payload bytes.
 * State, length and partial payload persist between OnMessageReceived calls, so a frame split
 * across chunks completes on a later call and each full payload goes to the helper; sendData puts
 * the same header before outgoing bytes.
 */
package com.norretro.serialunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stream manager to handle incoming data until a specified
 * amount of data had been received. It will then invoke the data
 * received event only when that corresponding amount of data is processed.
 *
 */
public class SerialLengthStreamManager extends SerialStreamManager {
	private enum STATE {
		PRE1,
		PRE2,
		LENGTH1,
		LENGTH2,
		DATA
	}
	private STATE state;
	private int length, remaining;
	private List<Byte> messageBuffer;

	public SerialLengthStreamManager(SerialHelper helper) {
		super(helper);
		state = STATE.PRE1;
		length = 0;
		remaining = 0;
		messageBuffer = new ArrayList<>();
	}

	@Override
	public void Listen() {
		transceiver.listen();
	}

	/**
	 * Copies at most r_length bytes from offset, fewer when the chunk ends first; for example a
	 * 10-byte chunk with offset 7 and r_length 5 gives 3 bytes.
	 */
	private byte[] read(byte[] in, int offset, int r_length) throws NullPointerException {
		int l = in.length;
		l = r_length < (l - offset) ? r_length : (l - offset);
		if (l == 0) throw new NullPointerException();
		return Arrays.copyOfRange(in, offset, l + offset); // Non-availability of data will throw NullPointerException.
	}

	@Override
	public void OnMessageReceived(byte[] buff) {
		byte[] buffer = null;
		int offset = 0;

		while (offset < buff.length) {
			try {
				switch (state) {
					case PRE1:
						buffer = read(buff, offset, 1);
						if (buffer[0] == 0x55)
							state = STATE.PRE2;
						break;
					case PRE2:
						buffer = read(buff, offset, 1);
						// A second byte other than 0x55 is consumed and scanning restarts at PRE1.
						if (buffer[0] == 0x55)
							state = STATE.LENGTH1;
						else
							state = STATE.PRE1;
						break;
					case LENGTH1:
						buffer = read(buff, offset, 1);
						// The mask drops sign extension: byte 0x81 shifts to 0xFFFF8100 and
						// becomes 0x8100.
						length = ((buffer[0] << 8) & 0xFF00);
						state = STATE.LENGTH2;
						break;
					case LENGTH2:
						buffer = read(buff, offset, 1);
						length |= (buffer[0] & 0xFF);
						state = STATE.DATA;
						remaining = length;
						messageBuffer.clear();
						// An empty frame raises no data event and waits for the next preamble.
						if (length == 0) {
							state = STATE.PRE1;
						}
						break;
					case DATA:
						buffer = read(buff, offset, remaining);
						remaining -= buffer.length;
						messageBuffer.addAll(Arrays.asList(toObject(buffer, buffer.length)));
						if (remaining == 0) {
							helper.InvokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
							state = STATE.PRE1;
						}
						break;
				}
				if (buffer != null)
					offset += buffer.length;
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void sendData() {
		int length = data_out.length;

		// Only the low 16 bits of the length fit the header; for example 300 gives l1 0x01 and l2
		// 0x2C.
		byte l1 = (byte)((length & 0xFF00) >> 8);
		byte l2 = (byte)(length & 0xFF);
		byte header[] = { (byte)0x55, (byte)0x55, l1, l2 };

		transceiver.write(header);
		transceiver.write(data_out);
	}
}
