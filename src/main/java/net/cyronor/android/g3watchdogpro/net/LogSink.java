package net.cyronor.android.g3watchdogpro.net;

/**
 * Receives log messages at four levels: info, warning, error and debug.
 */
public interface LogSink {
	void logInfo(String message);
	void logWarning(String message);
	void logError(String message);
	void logDebug(String message);
}
