/*
 * Loads classes from one dex file, checking it before the parent for names under the listed module
 * packages and leaving every other name on the usual parent-first path. It does this by overriding
 * loadClass and choosing the lookup order from the class name.
 */
package org.alredor.shell;

import dalvik.system.DexClassLoader;

import java.io.File;

final class ChildFirstDexClassLoader extends DexClassLoader {
    ChildFirstDexClassLoader(
            File dex,
            File optimizedDirectory,
            ClassLoader parent) {
        // No native library search path is passed. Every class, child-first or not, can still fall
        // back to the parent.
        super(dex.getAbsolutePath(), optimizedDirectory.getAbsolutePath(), null, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isModuleClass(name)) return super.loadClass(name, resolve);
        // Locking the loader makes the lookup and the define one step, so two threads cannot both
        // define the same class from the dex.
        synchronized (this) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException ignored) {
                    // Resolution is skipped here because it is done once below for whichever
                    // branch found the class.
                    loaded = super.loadClass(name, false);
                }
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private static boolean isModuleClass(String name) {
        // These two prefixes stay parent-first. For example,
        // org.alredor.runtime.api.VersionedRuntime then comes from the parent even when the dex
        // holds a copy.
        if (name.startsWith("org.alredor.runtime.api.")) return false;
        if (name.startsWith("com.openrsc.android.updater.")) return false;
        return name.startsWith("org.alredor.module.")
                || name.startsWith("com.openrsc.client.")
                || name.startsWith("com.openrsc.android.render.")
                || name.startsWith("com.openrsc.data.")
                || name.startsWith("com.openrsc.interfaces.")
                || name.startsWith("orsc.");
    }
}
