package com.zallato.tongqu;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Picks the stand-in's free loopback port and points tongqu.server at it before any app class
 * is loaded (the app reads the setting once).
 */
public class TqTestRunner extends RobolectricTestRunner {
	static {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("tongqu.server", "http://127.0.0.1:" + socket.getLocalPort() + "/tongqu/mobile/");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public TqTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}
}
