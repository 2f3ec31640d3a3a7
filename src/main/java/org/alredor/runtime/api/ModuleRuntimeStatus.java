package org.alredor.runtime.api;

import android.content.Context;

/**
 * Shared by the shell and the module (the child-first loader keeps this package single-copy): the
 * module reports how its start went, and the shell's installed sink records it.
 */
public final class ModuleRuntimeStatus {
    public interface Sink {
        void markHealthy(Context context, int releaseId);

        void markFailed(Context context, int releaseId, String reason, Throwable error);
    }

    /**
     * Volatile, so a sink installed on one thread is seen by module calls on another.
     */
    private static volatile Sink sink;

    private ModuleRuntimeStatus() {
    }

    public static void install(Sink installed) {
        sink = installed;
    }

    /**
     * install must run before either mark call; with no sink, these throw NullPointerException.
     */
    public static void markHealthy(Context context, int releaseId) {
        sink.markHealthy(context, releaseId);
    }

    public static void markFailed(
            Context context, int releaseId, String reason, Throwable error) {
        sink.markFailed(context, releaseId, reason, error);
    }
}
