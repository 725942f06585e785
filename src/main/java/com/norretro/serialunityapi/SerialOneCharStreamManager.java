package com.norretro.serialunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stream manager to handle 'terminator' based input. This means input data
 * will be complete only when receiving a single terminator character like '\n'
 *
 */
public class SerialOneCharStreamManager extends SerialStreamManager {
	private final byte terminator;
	private final List<Byte> messageBuffer = new ArrayList<Byte>();
	private final boolean appendTerminator;

	/**
	 *
	 * @param helper Serial helper
	 * @param terminator terminator character. Input message is complete only upon receiving this
	 * @param appendTerminator appends termination character to outgoing message
	 */
	public SerialOneCharStreamManager(SerialHelper helper, String terminator, boolean appendTerminator) {
		super(helper);
		if(terminator == null || terminator.length() == 0 || terminator.charAt(0) == '\u0000')
			this.terminator = 0;
		else
			this.terminator = (byte)terminator.charAt(0);
		this.appendTerminator = appendTerminator;
	}

	@Override
	public void OnMessageReceived(byte[] buff) {
		int idx, i;
		for(idx = 0; (i = getTerminatorCharIndex(buff, idx)) >= 0; idx = i + 1) {
			messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(buff, idx, i))));
			helper.InvokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
			messageBuffer.clear();
		}
		if (i == -2) //Received terminator not found
			messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(buff, idx, buff.length))));
	}

	@Override
	public void Listen() {
		transceiver.listen();
	}

	@Override
	public void sendData() {
		if (!appendTerminator) {
			transceiver.write(data_out);
		}
		else {
			byte[] buff = Arrays.copyOf(data_out, data_out.length + 1);
			buff[buff.length - 1] = terminator;
			transceiver.write(buff);
		}
	}

	/**
	 * This method returns the index of the first occurring terminator character within the
	 * array buffer. Take note that this returns -2 if the terminator character is not found
	 * from the start index to the end of the array.
	 * @param array array to search
	 * @param startIndex the index to start the operation from
	 * @return Index of location of terminator. -1 if start position is not below the length of array.
	 */
	private int getTerminatorCharIndex(byte[] array, int startIndex) {
		if (startIndex >= array.length) return -1;
		int i = startIndex;
		while (array[i] != terminator) {
			i++;
			if (i >= array.length) return -2; // Our array is possibly not yet full, so we cannot assume that there is no more message.
		}
		return i;
	}
}
