package com.norretro.serialunityapi;

import static com.norretro.serialunityapi.example.HostExample.DEVICE;
import static com.norretro.serialunityapi.example.HostExample.idle;
import static com.norretro.serialunityapi.example.HostExample.plugIn;
import static com.norretro.serialunityapi.example.HostExample.printer;

import android.content.Context;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper made as the host makes it, its callbacks kept as HostExample prints them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SerialTestBase {
	protected final Context context = RuntimeEnvironment.getApplication();
	protected final List<String> events = new ArrayList<>();

	protected SerialHelper create(String portName) {
		SerialHelper helper = SerialHelper.CreateInstance(context, portName, 9600);
		helper.setListener(printer(events::add));
		return helper;
	}

	/**
	 * Plugs in DEVICE with permission and connects helper to it.
	 */
	protected void connect(SerialHelper helper) {
		plugIn(context, DEVICE, true);
		helper.Connect();
		idle();
	}
}
