package com.talnolio.licensing;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.jrebel.client.logger.Log;

public class LicensingLoggerImpl implements LicensingLogger {
	private Log licLog;
	private Log ideLog;

	public static class FactoryImpl implements LicensingLogger.Factory {
		public LicensingLogger prefix(String prefix) {
			return new LicensingLoggerImpl(prefix);
		}
	}

	public LicensingLoggerImpl(String prefix) {
		licLog = LicensingLog.getInstance(prefix);
		ideLog = Log.getInstance(prefix);
	}

	public void error(String message, Object... objs) {
		licLog.error(message, objs);
		ideLog.error(message, objs);
	}

	public void error(String message, Throwable t) {
		licLog.error(message, t);
		ideLog.error(message, t);
	}

	public void warn(String message, Object... objs) {
		licLog.warn(message, objs);
		ideLog.warn(message, objs);
	}

	public void warn(String message, Throwable t) {
		licLog.warn(message, t);
		ideLog.warn(message, t);
	}

	public void info(String message, Object... objs) {
		licLog.info(message, objs);
		ideLog.info(message, objs);
	}

	public void info(String message, Throwable t) {
		licLog.info(message, t);
		ideLog.info(message, t);
	}

	public void debug(String message, Object... objs) {
		licLog.debug(message, objs);
		ideLog.debug(message, objs);
	}

	public void debug(String message, Throwable t) {
		licLog.debug(message, t);
		ideLog.debug(message, t);
	}

	public void trace(String message, Object... objs) {
		licLog.trace(message, objs);
		ideLog.trace(message, objs);
	}

	public void trace(String message, Throwable t) {
		licLog.trace(message, t);
		ideLog.trace(message, t);
	}

	public void errorEcho(String message, Object... objs) {
		error(message, objs);
	}

	public void errorEcho(String message, Throwable t) {
		error(message, t);
	}

	public void warnEcho(String message, Object... objs) {
		warn(message, objs);
	}

	public void warnEcho(String message, Throwable t) {
		warn(message, t);
	}

	public void infoEcho(String message, Object... objs) {
		info(message, objs);
	}

	public void infoEcho(String message, Throwable t) {
		info(message, t);
	}

	public LicensingLogger prefix(String prefix) {
		return new LicensingLoggerImpl(prefix);
	}

	public void errorEcho(Throwable t) {
		error(t);
	}

	public void error(Throwable t) {
		error("Got exception", t);
	}
}
