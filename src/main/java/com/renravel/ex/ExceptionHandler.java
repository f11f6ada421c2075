package com.renravel.ex;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's uncaught-exception handler. It reports the stack trace to the app server through
 * EXService.sendError, then hands the exception on to the handler that was the default before it.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	private ExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	public static ExceptionHandler inContext(Context context) {
		return new ExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			App.getInstance().exservice.sendError(sw.toString(), "0");
			// The report goes out on its own thread; it gets time to leave before the
			// previous handler ends the process.
			Thread.sleep(2000);
		} catch (Exception e) {
		}
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}
}
