package com.norretro.serialunityapi;

/**
 * One received frame as characters, handed to SerialEventListener.OnDataReceived.
 */
public class CharArrayWrapper {
	private final char[] data;

	public CharArrayWrapper(char[] data) {
		this.data = data;
	}

	/**
	 * @param bytes Byte objects; each becomes the char of its unsigned value, 0 to 255.
	 */
	public CharArrayWrapper(Object[] bytes) {
		data = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (char)((Byte)bytes[i] & 0xFF);
	}

	public char[] getData() {
		return data;
	}
}
