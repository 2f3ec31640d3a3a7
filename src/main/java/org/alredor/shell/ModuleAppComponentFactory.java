/*
 * Android calls this factory to create activities and services, and it replaces the two game
 * components with classes loaded from the active downloaded runtime. For the activity, it loads
 * the module activity and checks that it is both an Activity and a VersionedRuntime. The release
 * id the activity reports must match the runtime's active release. On any failure it discards that
 * release when its id is known, records the failure and returns ModuleLoadFailureActivity. The
 * service path has no fallback and rethrows as InstantiationException. Any other class name goes
 * to the default factory.
 */
package org.alredor.shell;

import android.app.Activity;
import android.app.AppComponentFactory;
import android.app.Service;
import android.content.Intent;

import org.alredor.runtime.api.VersionedRuntime;

public final class ModuleAppComponentFactory extends AppComponentFactory {
    /**
     * The framework asks for these two names. The activity is swapped for MODULE_ACTIVITY, while
     * the service keeps its name but is loaded through the runtime's loader instead of cl.
     */
    private static final String GAME_ACTIVITY = "com.openrsc.client.android.GameActivity";
    private static final String GAME_SERVICE = "com.openrsc.client.android.GameConnectionService";
    private static final String MODULE_ACTIVITY = "org.alredor.module.ModuleGameActivity";

    @Override
    public Activity instantiateActivity(
            ClassLoader cl,
            String className,
            Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (!GAME_ACTIVITY.equals(className)) {
            return super.instantiateActivity(cl, className, intent);
        }
        PermanentShellApplication app = PermanentShellApplication.get();
        // The id stays at -1 until loadActiveRuntime returns. A failure while loading the runtime
        // itself therefore discards nothing, and only positive ids are discarded.
        int failingReleaseId = -1;
        try {
            PermanentShellApplication.LoadedRuntime runtime = app.loadActiveRuntime();
            failingReleaseId = runtime.active.releaseId;
            Object activity =
                    runtime.loader
                            .loadClass(MODULE_ACTIVITY)
                            .getDeclaredConstructor()
                            .newInstance();
            // Activity is needed for the return value, and VersionedRuntime for the release check
            // just below.
            if (!(activity instanceof Activity) || !(activity instanceof VersionedRuntime)) {
                throw new SecurityException("Downloaded entry point does not implement the shell contract");
            }
            // For example, if the active release is 42 and the class reports 41, the
            // SecurityException is caught below and release 42 is discarded.
            if (((VersionedRuntime) activity).getRuntimeReleaseId() != runtime.active.releaseId) {
                throw new SecurityException("Downloaded client release does not match its signed manifest");
            }
            return (Activity) activity;
        } catch (Throwable throwable) {
            if (failingReleaseId > 0) {
                app.discardRuntime(failingReleaseId, throwable);
            }
            app.recordLoadFailure(throwable);
            // The failure screen is built with new from the shell's own code, not through cl or
            // the runtime loader.
            return new ModuleLoadFailureActivity();
        }
    }

    @Override
    public Service instantiateService(
            ClassLoader cl,
            String className,
            Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (!GAME_SERVICE.equals(className)) return super.instantiateService(cl, className, intent);
        try {
            Object service =
                    PermanentShellApplication.get()
                            .loadActiveRuntime()
                            .loader
                            .loadClass(GAME_SERVICE)
                            .getDeclaredConstructor()
                            .newInstance();
            if (!(service instanceof Service)) {
                throw new SecurityException("Invalid game service module");
            }
            return (Service) service;
        } catch (Throwable throwable) {
            // Only the simple class name goes into the message, and the full throwable is attached
            // as the cause.
            InstantiationException exception =
                    new InstantiationException(
                            "Unable to instantiate verified game service: "
                                    + throwable.getClass().getSimpleName());
            exception.initCause(throwable);
            throw exception;
        }
    }
}
