/*
 * Robolectric tests of the shell's install, hand-off, health and rollback jobs, each working on
 * the state.properties and module files under the harness root. A test either starts empty, where
 * the bundled client at release 2 gets installed, or first writes state describing an earlier
 * install. It then drives the launcher, the game activity, a service, the store or the status sink
 * and reads the state back. The keys read are active.*, previous.*, pending, pending.process and
 * rejected.release; pending marks an active release whose health is not yet confirmed.
 */
package org.alredor.shell;

import static org.alredor.shell.ShellHarness.launch;
import static org.alredor.shell.ShellHarness.openGame;
import static org.alredor.shell.ShellHarness.root;
import static org.alredor.shell.ShellHarness.saveState;
import static org.alredor.shell.ShellHarness.state;
import static org.alredor.shell.ShellHarness.texts;
import static org.alredor.shell.ShellHarness.views;
import static org.alredor.shell.ShellHarness.writeModule;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;

import com.openrsc.android.updater.CacheUpdater;
import com.openrsc.client.android.GameConnectionService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.alredor.module.ModuleGameActivity;
import org.alredor.runtime.api.ModuleRuntimeStatus;
import org.alredor.runtime.api.VersionedRuntime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class ShellJobsTest {
    private static PermanentShellApplication app() {
        return PermanentShellApplication.get();
    }

    private static ModuleStore.ActiveModule checkForUpdate() throws Exception {
        // The progress listener is ignored; only the returned module or the state left behind
        // matters.
        return app().store().ensureReadyAndCheckForUpdate((title, detail, percent) -> { });
    }

    private static void earlierInstall(int release) throws Exception {
        // No pending key is written, unlike in unconfirmedFromAnEarlierProcess.
        Properties earlier = new Properties();
        writeModule(earlier, "active", release);
        saveState(earlier);
    }

    /** Release active was loaded by an earlier process that never confirmed it. */
    private static void unconfirmedFromAnEarlierProcess(int active, int previous) throws Exception {
        Properties state = new Properties();
        writeModule(state, "active", active);
        writeModule(state, "previous", previous);
        state.setProperty("pending", "true");
        // Ties the pending mark to a process other than the one the test runs in.
        state.setProperty("pending.process", "an earlier process");
        saveState(state);
    }

    private static Intent nextStarted(Activity activity) {
        // Pops the next started intent, so a second call gives the one after it, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchInstallsBundledClientAndHandsToCacheUpdater() throws Exception {
        PermanentLauncherActivity launcher = launch();

        // containsAll ignores order and extra texts; the bar at 100 then shows that the worker ran
        // to the end.
        assertTrue(texts(launcher).containsAll(
                List.of("ALREDOR UPDATE", "Ready", "Starting AlreDor...")));
        ProgressBar bar = views(launcher.getWindow().getDecorView(), ProgressBar.class).get(0);
        assertEquals(100, bar.getProgress());
        assertEquals(CacheUpdater.class.getName(), nextStarted(launcher).getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertEquals("2", state().getProperty("active.release"));
        // A fresh install of the bundled release leaves nothing pending.
        assertEquals("false", state().getProperty("pending"));
    }

    @Test
    public void cacheUpdaterStartsGameActivity() {
        CacheUpdater updater = Robolectric.buildActivity(CacheUpdater.class).setup().get();

        assertEquals(ShellHarness.GAME_ACTIVITY, nextStarted(updater).getComponent().getClassName());
        assertTrue(updater.isFinishing());
    }

    @Test
    public void gameActivityIsTheModuleAtTheActiveReleaseAndConfirmsHealth() throws Exception {
        // Installs bundled release 2, then edits the state so that 2 looks unconfirmed and 3 looks
        // rejected.
        checkForUpdate();
        Properties state = state();
        state.setProperty("pending", "true");
        state.setProperty("rejected.release", "3");
        saveState(state);

        Activity game = openGame();

        assertTrue(game instanceof ModuleGameActivity);
        assertEquals(2, ((VersionedRuntime) game).getRuntimeReleaseId());
        // The test expects the health report made in the module's onCreate to clear pending and
        // drop the rejection.
        assertEquals("false", state().getProperty("pending"));
        assertFalse(state().containsKey("rejected.release"));
        // The module's onCreate also starts the connection service, which is the next service
        // started from the game.
        assertEquals(GameConnectionService.class.getName(),
                shadowOf(game).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void gameServiceComesFromTheVerifiedModule() throws Exception {
        // Nothing is installed yet: the factory's component start installs the bundled client.
        GameConnectionService service =
                Robolectric.buildService(GameConnectionService.class).create().get();

        // The instance check confirms the service was built; the state shows the bundled install
        // happened on the way.
        assertTrue(service instanceof GameConnectionService);
        assertEquals("2", state().getProperty("active.release"));
    }

    @Test
    public void moduleOfAnotherReleaseIsRolledBackAndRetriedFromTheLauncher() throws Exception {
        // Release 3's file is the plain bytes writeModule writes, with a matching recorded hash,
        // and it is marked pending with 2 as fallback.
        Properties state = new Properties();
        writeModule(state, "active", 3);
        writeModule(state, "previous", 2);
        state.setProperty("pending", "true");
        saveState(state);

        Activity failure = openGame();

        // Loading fails, so the shell is expected to answer with its failure screen, roll back to
        // 2, reject 3 and delete 3's file.
        assertTrue(failure instanceof ModuleLoadFailureActivity);
        assertEquals("2", state().getProperty("active.release"));
        assertEquals("3", state().getProperty("rejected.release"));
        assertFalse(new File(root(), "client-3.apk").exists());
        assertEquals("AlreDor could not start", texts(failure).get(0));
        assertTrue(texts(failure).get(1).contains("SecurityException"));
        Button retry = views(failure.getWindow().getDecorView(), Button.class).get(0);
        assertEquals("Retry safely", retry.getText().toString());
        // Retry restarts the launcher in a new, cleared task, so the failed screen does not stay
        // behind on the back stack.
        retry.performClick();
        Intent restart = nextStarted(failure);
        assertEquals(PermanentLauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertTrue(failure.isFinishing());
    }

    @Test
    public void launchWhileTheGameRunsForwardsToIt() throws Exception {
        // Leaves the game activity created and resumed, so the launcher finds it running.
        openGame();

        PermanentLauncherActivity launcher = launch();

        Intent forward = nextStarted(launcher);
        assertEquals(ShellHarness.GAME_ACTIVITY, forward.getComponent().getClassName());
        // SINGLE_TOP with CLEAR_TOP reuses the running game instead of stacking a second one, and
        // the update screen's text never appears.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, forward.getFlags());
        assertTrue(launcher.isFinishing());
        assertFalse(texts(launcher).contains("ALREDOR UPDATE"));
    }

    @Test
    public void newerBundledReleaseIsPromotedPendingWithThePreviousKept() throws Exception {
        // Release 1 is installed with no pending mark and is older than the bundled 2.
        earlierInstall(1);

        launch();

        Properties state = state();
        // 2 becomes active but pending, with 1 kept as previous and its file left on disk for
        // rollback.
        assertEquals("2", state.getProperty("active.release"));
        assertEquals("1", state.getProperty("previous.release"));
        assertEquals("true", state.getProperty("pending"));
        assertTrue(new File(root(), "client-1.apk").isFile());
    }

    @Test
    public void newerBundledReleaseKeepsTheConfirmedFallbackWhileTheActiveIsUnconfirmed()
            throws Exception {
        // Active 1 is unconfirmed, and previous 0 is the last release not left pending.
        unconfirmedFromAnEarlierProcess(1, 0);

        launch();

        // Promoting 2 drops the unconfirmed 1 instead of keeping it as fallback: 0 stays previous
        // and 1's file is removed.
        assertEquals("2", state().getProperty("active.release"));
        assertEquals("0", state().getProperty("previous.release"));
        assertTrue(new File(root(), "client-0.apk").isFile());
        assertFalse(new File(root(), "client-1.apk").exists());
    }

    @Test
    public void unconfirmedReleaseIsRolledBackAndStaysRejectedUntilHealthIsConfirmed()
            throws Exception {
        // Release 2 is active and unconfirmed, with 1 as fallback.
        unconfirmedFromAnEarlierProcess(2, 1);

        // Creating a component while 2 is still unconfirmed from another process is expected to
        // roll back to 1 and reject 2.
        Robolectric.buildService(GameConnectionService.class).create();
        assertEquals("1", state().getProperty("active.release"));
        assertEquals("2", state().getProperty("rejected.release"));

        // A launch while 2 is rejected does not promote it again.
        launch();
        assertEquals("1", state().getProperty("active.release"));

        // Confirming 1 as healthy lifts the rejection, so the next launch promotes bundled 2 once
        // more.
        ModuleRuntimeStatus.markHealthy(app(), 1);
        launch();
        assertEquals("2", state().getProperty("active.release"));
    }

    @Test
    public void moduleChangedOnDiskIsRefusedAndTheBundledClientReinstalled() throws Exception {
        checkForUpdate();
        File module = new File(root(), "client-2.apk");
        // Made writable first so that the write below can replace the contents.
        module.setWritable(true);
        Files.write(module.toPath(), "tampered".getBytes());

        // Loading the active runtime is expected to notice the changed bytes and reinstall the
        // bundled asset under the same file name.
        app().loadActiveRuntime();

        try (InputStream bundled = app().getAssets().open("bootstrap-client.apk")) {
            // Byte-for-byte equality with the asset shows the file was replaced.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(module.toPath()));
        }
    }

    @Test
    public void moduleFailureReportRollsBackAndDropsTheLoader() throws Exception {
        // 1 is installed first; the update check then promotes bundled 2 and keeps 1 as previous.
        earlierInstall(1);
        checkForUpdate();
        // The loader is kept so the test can show a different one is built after the rollback.
        ClassLoader loader = app().loadActiveRuntime().loader;

        // Reported through the static status sink, as the module would report it.
        ModuleRuntimeStatus.markFailed(app(), 2, "crashed at start", new IllegalStateException());

        assertEquals("1", state().getProperty("active.release"));
        assertEquals("2", state().getProperty("rejected.release"));
        // A different loader object means the one built for release 2 was dropped.
        assertNotSame(loader, app().loadActiveRuntime().loader);
    }
}
