package com.norretro.serialunityapi;

import static com.norretro.serialunityapi.example.HostExample.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SerialStreamManagerTest extends SerialTestBase {
	private final SerialHelper helper = create(null);
	private final ByteArrayOutputStream wire = new ByteArrayOutputStream();

	/**
	 * Connects, keeps the bytes that come back from the loopback, handing them on as the helper does,
	 * and sends text, then bytes.
	 */
	private void connectAndSend(String text, byte[] bytes) throws Exception {
		connect(helper);
		helper.getSerialPort().read(chunk -> {
			wire.writeBytes(chunk);
			helper.getTransceiver().InvokeOnMessageReceived(chunk);
		});
		helper.sendData(text);
		helper.sendData(bytes);
		idle();
	}

	private void receive(String... chunks) {
		for (String chunk : chunks)
			helper.getTransceiver().InvokeOnMessageReceived(chunk.getBytes());
		idle();
	}

	private void assertFrames(String... frames) {
		List<String> expected = new ArrayList<>(List.of("OnConnected"));
		for (String frame : frames)
			expected.add("OnDataReceived " + frame);
		assertEquals(expected, events);
	}

	@Test
	public void textTerminatorFraming() throws Exception {
		helper.setTerminatorBasedStream(";;");
		connectAndSend("hello", "world".getBytes());
		assertEquals("hello;;world;;", wire.toString());
		assertFrames("hello", "world");
	}

	@Test
	public void newlineFramingWhenNoneIsChosen() throws Exception {
		connectAndSend("hello", "world".getBytes());
		assertEquals("hello\nworld\n", wire.toString());
		assertFrames("hello", "world");
	}

	@Test
	public void lengthFramingKeepsByteValues() throws Exception {
		helper.setLengthBasedStream();
		connectAndSend("hi", new byte[] {0x01, (byte)0xC8});
		assertArrayEquals(new byte[] {0x55, 0x55, 0, 2, 'h', 'i', 0x55, 0x55, 0, 2, 0x01, (byte)0xC8}, wire.toByteArray());
		assertFrames("hi", "\u0001\u00C8");
	}

	@Test
	public void fixedLengthFraming() throws Exception {
		helper.setFixedLengthBasedStream(3);
		connectAndSend("abc", "def".getBytes());
		assertEquals("abcdef", wire.toString());
		assertFrames("abc", "def");
	}

	@Test
	public void firstFramingChosenStays() throws Exception {
		helper.setTerminatorBasedStream(";");
		helper.setLengthBasedStream();
		helper.setFixedLengthBasedStream(1);
		connectAndSend("a", "b".getBytes());
		assertEquals("a;b;", wire.toString());
		assertFrames("a", "b");
	}

	@Test
	public void textTerminatorAcrossChunks() {
		helper.setTerminatorBasedStream(";;");
		connect(helper);
		receive("a;;b;;c;", ";d", ";;");
		assertFrames("a", "b", "c", "d");
	}

	@Test
	public void oneCharTerminatorAcrossChunks() {
		connect(helper);
		receive("a\nb\nc", "d\n");
		assertFrames("a", "b", "cd");
	}

	@Test
	public void lengthFramesAcrossChunks() {
		helper.setLengthBasedStream();
		connect(helper);
		// Noise and a lone 0x55 before the preamble, a zero-length frame, then a frame split in three.
		receive("xU", "*UU\u0000\u0000UU", "\u0000\u0003a", "bc");
		assertFrames("abc");
	}

	@Test
	public void fixedLengthTailWaitsForNextChunk() {
		helper.setFixedLengthBasedStream(3);
		connect(helper);
		receive("abcdefgh", "i", "jk", "l");
		assertFrames("abc", "def", "ghi", "jkl");
	}
}
