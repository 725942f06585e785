package com.norretro.serialunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialFixedLengthStreamManager extends SerialStreamManager {
	private int length;
	private List<Byte> messageBuffer;

	public SerialFixedLengthStreamManager(SerialHelper helper, int length) {
		super(helper);
		this.length = length;
		messageBuffer = new ArrayList<>();
	}

	@Override
	public void Listen() {
		transceiver.listen();
	}

	@Override
	public void OnMessageReceived(byte[] buff) {
		// Bytes build up across calls. Each full block of length bytes is emitted in arrival
		// order, and a shorter tail waits for more data.
		messageBuffer.addAll(Arrays.asList(toObject(buff)));
		while (messageBuffer.size() >= length) {
			if(messageBuffer.size() == length) {
				helper.InvokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
				messageBuffer.clear();
			}
			else {
				Object[] message = messageBuffer.subList(0, length).toArray();
				helper.InvokeDataReceivedEvent(new CharArrayWrapper(message));
				// Keeps only the bytes after the emitted block. For example, 10 buffered bytes
				// with length 4 emit two blocks and leave 2, in a list of their own.
				messageBuffer = new ArrayList<>(messageBuffer.subList(length, messageBuffer.size()));
			}
		}
	}

	@Override
	public void sendData() {
		transceiver.write(data_out);
	}
}
