package meteor.test.and.grade.internet.connection.speee.tracking;

import android.util.Log;

/**
 * Logs handled exceptions at several severities. Every method is called from catch blocks, so
 * none of them may throw.
 */
public final class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    /**
     * A non-fatal error worth reporting.
     */
    public static void report(Throwable throwable) {
        write(Log.ERROR, "Reported", throwable);
    }

    public static void log(Throwable throwable) {
        write(Log.DEBUG, "Logged", throwable);
    }

    public static void log(String message, Throwable throwable) {
        write(Log.DEBUG, message, throwable);
    }

    public static void logError(Throwable throwable) {
        write(Log.ERROR, "Error", throwable);
    }

    public static void logError(String message, Throwable throwable) {
        write(Log.ERROR, message, throwable);
    }

    public static void logException(Throwable throwable) {
        write(Log.ERROR, "Exception", throwable);
    }

    public static void logWarning(Throwable throwable) {
        write(Log.WARN, "Warning", throwable);
    }

    private static void write(int priority, String message, Throwable throwable) {
        try {
            Log.println(priority, TAG, message + "\n" + Log.getStackTraceString(throwable));
        } catch (RuntimeException ignored) {
            // Logging must never fail the caller.
        }
    }
}
