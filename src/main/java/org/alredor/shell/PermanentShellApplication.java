/*
 * Application singleton that owns the module store, tracks which module game activities are alive,
 * and builds and caches a class loader for the active verified module. The runtime reports its
 * health through the ModuleRuntimeStatus sink installed in onCreate. A failure report, like
 * discardRuntime, drops the cached loader, so the next loadActiveRuntime builds a fresh one. The
 * loader and its identity are guarded by the application's monitor, and the activity set by its
 * own lock.
 */
package org.alredor.shell;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.alredor.runtime.api.ModuleRuntimeStatus;

/** Holds the module store and the class loader for the verified runtime module. */
public final class PermanentShellApplication extends Application {

    /**
     * Compared by class name, so detection needs no reference to the module's class.
     */
    private static final String MODULE_GAME_ACTIVITY = "org.alredor.module.ModuleGameActivity";
    /**
     * Volatile, so get() on any thread sees the instance published in onCreate.
     */
    private static volatile PermanentShellApplication instance;

    private ModuleStore moduleStore;
    private ChildFirstDexClassLoader moduleLoader;
    /**
     * Holds "releaseId:sha256" for the module the cached loader was built from; empty means no
     * loader is cached.
     */
    private String loadedIdentity = "";
    // Most recent startup failure message, kept at application level.
    private volatile String loadFailureMessage =
        "The verified game client could not start.";
    /**
     * Identity-based, so membership depends on the activity object rather than equals; every
     * access synchronizes on the set itself.
     */
    private final Set<Activity> runningGameActivities =
        Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        moduleStore = new ModuleStore(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (isModuleGameActivity(activity)) {
                    synchronized (runningGameActivities) {
                        runningGameActivities.add(activity);
                    }
                }
            }
            // Removes every destroyed activity whatever its type; removing an activity that is not
            // in the set changes nothing.
            @Override public void onActivityDestroyed(Activity activity) {
                synchronized (runningGameActivities) {
                    runningGameActivities.remove(activity);
                }
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
        ModuleRuntimeStatus.install(new ModuleRuntimeStatus.Sink() {
            @Override
            public void markHealthy(Context context, int releaseId) {
                moduleStore.markHealthy(releaseId);
            }
            @Override
            public void markFailed(
                Context context,
                int releaseId,
                String reason,
                Throwable error
            ) {
                moduleStore.markFailed(releaseId, reason);
                // This is the same monitor that the synchronized loadActiveRuntime and
                // discardRuntime methods take.
                synchronized (PermanentShellApplication.this) {
                    // Drop the loader so the failed runtime is not handed out again.
                    moduleLoader = null;
                    loadedIdentity = "";
                }
            }
        });
    }

    private static boolean isModuleGameActivity(Activity activity) {
        return activity != null && MODULE_GAME_ACTIVITY.equals(activity.getClass().getName());
    }

    /**
     * Used by the launcher to decide between reusing the game activity and running the updater.
     */
    boolean isGameActivityRunning() {
        synchronized (runningGameActivities) {
            return !runningGameActivities.isEmpty();
        }
    }

    static PermanentShellApplication get() {
        final PermanentShellApplication value = instance;
        if (value == null) throw new IllegalStateException("Shell Application is not initialized");
        return value;
    }

    ModuleStore store() {
        return moduleStore;
    }

    /**
     * Reuses the cached loader only when the active release id and hash match loadedIdentity. For
     * example, a loader built for release 7 is replaced when the store reports release 8, and the
     * new one uses the code cache directory "verified-runtime-8".
     */
    synchronized LoadedRuntime loadActiveRuntime() throws Exception {
        final ModuleStore.ActiveModule active = moduleStore.prepareForComponent();
        final String identity = active.releaseId + ":" + active.sha256;
        if (moduleLoader == null || !identity.equals(loadedIdentity)) {
            final File codeCache = new File(getCodeCacheDir(), "verified-runtime-" + active.releaseId);
            // The isDirectory recheck accepts a directory that exists even though mkdirs returned
            // false.
            if (!codeCache.exists() && !codeCache.mkdirs() && !codeCache.isDirectory()) {
                throw new IllegalStateException("Unable to create private runtime code cache");
            }
            moduleLoader = new ChildFirstDexClassLoader(
                active.file,
                codeCache,
                getClassLoader()
            );
            loadedIdentity = identity;
        }
        return new LoadedRuntime(active, moduleLoader);
    }

    /**
     * Rolls the store back and clears the cache, so the next load builds a new loader from
     * whatever the store then reports as active.
     */
    synchronized void discardRuntime(int releaseId, Throwable error) {
        moduleStore.rollbackAfterLoadFailure(releaseId, error);
        moduleLoader = null;
        loadedIdentity = "";
    }

    /**
     * Only the error's simple class name goes into the user-facing text; a null error reads
     * "unknown error".
     */
    void recordLoadFailure(Throwable error) {
        final String cause = error == null
            ? "unknown error"
            : error.getClass().getSimpleName();
        loadFailureMessage = "Android stopped the verified client while opening it ("
            + cause + "). Reopen AlreDor to retry the saved recovery client.";
    }

    String loadFailureMessage() {
        return loadFailureMessage;
    }

    /**
     * Pairs a module record with the loader current at load time; clearing the cached loader later
     * does not change instances already returned.
     */
    static final class LoadedRuntime {
        final ModuleStore.ActiveModule active;
        final ClassLoader loader;
        LoadedRuntime(ModuleStore.ActiveModule active, ClassLoader loader) {
            this.active = active;
            this.loader = loader;
        }
    }
}
