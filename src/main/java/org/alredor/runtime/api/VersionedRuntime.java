package org.alredor.runtime.api;

/** Implemented by a module's entry point, so the shell can match it to the release it loaded. */
public interface VersionedRuntime {
    /**
     * Must equal the release the shell loaded; a release whose module reports another id is rolled
     * back.
     */
    int getRuntimeReleaseId();
}
