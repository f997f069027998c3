/*
 * Process-wide uncaught exception handler that first lets a crash listener report the crash and
 * then hands the exception on to the handler that was installed before it, so the app still
 * crashes (or is handled) as it would have without telemetry.
 */
package ai.garvevel.navigation.core.instrumentation;

public class CompositeExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Told about every uncaught exception before the original handler runs.
     */
    public interface CrashListener {
        void onUncaughtException(Thread thread, Throwable exception);
    }

    /**
     * The default handler at the time this one was built; may be null.
     */
    public final Thread.UncaughtExceptionHandler originalHandler;
    private final CrashListener crashListener;

    public CompositeExceptionHandler(Thread.UncaughtExceptionHandler originalHandler, CrashListener crashListener) {
        this.originalHandler = originalHandler;
        this.crashListener = crashListener;
    }

    /**
     * A listener that fails does not stop the original handler from running.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            if (crashListener != null) {
                crashListener.onUncaughtException(thread, exception);
            }
        } catch (RuntimeException ignore) {
            // reporting the crash is optional
        } finally {
            if (originalHandler != null) {
                originalHandler.uncaughtException(thread, exception);
            }
        }
    }

    /**
     * Returns the handler to put back as the default one.
     */
    public Thread.UncaughtExceptionHandler restoreOriginalHandler() {
        return originalHandler;
    }
}
