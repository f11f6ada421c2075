package com.renravel.ex;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import site.SiteStub;

/**
 * The host's part of App under Robolectric, as a device with a memory card and a network: the
 * stand-in site runs on a free local port and is the JVM's HTTP proxy, and binding builds the real
 * service and hands its binder to the connection, as the system does on a device.
 */
public class HostApp extends App {
	static final SiteStub STUB = startStub();
	/** The JVM's own default handler, which each new process starts with. */
	private static final Thread.UncaughtExceptionHandler FIRST_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

	private static SiteStub startStub() {
		try {
			SiteStub stub = SiteStub.start(0);
			stub.latency = 100;
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(stub.port()));
			return stub;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread.setDefaultUncaughtExceptionHandler(FIRST_HANDLER);
		super.onCreate();
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(cls, intent).create().get();
			conn.onServiceConnected(intent.getComponent(), service.onBind(intent));
			return true;
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
