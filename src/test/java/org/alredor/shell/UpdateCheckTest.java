/*
 * Robolectric tests of the store's update check, where the returned releaseId and the progress
 * details gathered in details show what the store decided. With a server whose manifest is signed
 * by a foreign key, and with no server at all, bundled release 2 stays active.
 */
package org.alredor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.alredor.updates.UpdateServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class UpdateCheckTest {
    private final List<String> details = new ArrayList<>();

    private int checkForUpdate() throws Exception {
        return PermanentShellApplication.get().store()
                .ensureReadyAndCheckForUpdate((title, detail, percent) -> details.add(detail))
                .releaseId;
    }

    @Test
    public void updateSignedWithAnotherKeyIsRefusedAndTheSavedReleaseKept() throws Exception {
        try (UpdateServer server =
                     ShellHarness.serveRelease(Files.createTempDirectory("updates"), 3)) {
            assertEquals(2, checkForUpdate());

            assertTrue(details.contains("Rejected an untrusted update; saved release remains active"));
            // Only the manifest and its signature are requested, so the module is never downloaded
            // once the signature fails.
            assertEquals(List.of(
                    "GET /" + ShellHarness.MODULE_PATH + "manifest.json 200",
                    "GET /" + ShellHarness.MODULE_PATH + "manifest.json.sig 200"), server.requests);
        }
        assertEquals("2", ShellHarness.state().getProperty("active.release"));
    }

    @Test
    public void unreachableServerKeepsTheSavedRelease() throws Exception {
        // No server is started here, so the check is expected to report the server unavailable and
        // keep 2.
        assertEquals(2, checkForUpdate());

        assertTrue(details.contains("Update server unavailable; saved release remains active"));
    }
}
