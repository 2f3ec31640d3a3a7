/*
 * A single end-to-end run that follows the app's start path and prints each step. It covers the
 * launcher with an update server offering release 3 under a key of its own, a second update check,
 * the hand-off to CacheUpdater, the game activity the factory answers, the service that activity
 * starts, and a second launch while the game runs. The visible texts of each screen are printed,
 * and a PNG of its window is written to target/. It asserts nothing; the printed trace, the images
 * and the final state file are its output.
 */
package org.alredor.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.openrsc.android.updater.CacheUpdater;
import com.openrsc.client.android.GameConnectionService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.alredor.updates.UpdateServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, with Robolectric as the host: README's start command runs it
 * (surefire's default patterns skip it). Prints what each screen shows and saves it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public final class ShellStart {
    @Test
    public void start() throws Exception {
        PermanentLauncherActivity launcher;
        // try-with-resources closes the server after the launch and the second check, so every
        // later step runs with no server up.
        try (UpdateServer server =
                     ShellHarness.serveRelease(Files.createTempDirectory("updates"), 3)) {
            System.out.println("Update server serves release 3, signed with a key made by this start");
            launcher = ShellHarness.launch();
            show("Launcher", launcher, "1-launcher");
            System.out.println("Update server answered: " + server.requests);
            System.out.println("Update check again, as the store reports it:");
            // A second update check, printing each progress step as percent, title and detail.
            PermanentShellApplication.get().store().ensureReadyAndCheckForUpdate(
                    (title, detail, percent) ->
                            System.out.println("  " + percent + "% " + title + ": " + detail));
        }

        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher started " + next.getComponent().getClassName());
        // The launcher's started intent is handed to CacheUpdater, as the system would deliver it.
        CacheUpdater updater = Robolectric.buildActivity(CacheUpdater.class, next).setup().get();
        next = shadowOf(updater).getNextStartedActivity();
        System.out.println("CacheUpdater started " + next.getComponent().getClassName());

        Activity game = ShellHarness.openGame();
        // next still holds the intent CacheUpdater started, and openGame asks for the same class
        // name.
        System.out.println("The factory answered " + next.getComponent().getClassName()
                + " with " + game.getClass().getName());
        show("Game", game, "2-game");
        Intent serviceIntent = shadowOf(game).getNextStartedService();
        // The intent the game started is passed in, so the service is created the way the game
        // asked for it.
        Service service = Robolectric.buildService(GameConnectionService.class, serviceIntent)
                .create().get();
        System.out.println("The game started " + serviceIntent.getComponent().getClassName()
                + "; the factory answered it with " + service.getClass().getName());

        // The game is still running, so this launch is expected to forward to it rather than show
        // the update screen.
        PermanentLauncherActivity again = ShellHarness.launch();
        Intent forward = shadowOf(again).getNextStartedActivity();
        System.out.println("Launcher opened again while the game runs: forwards to "
                + forward.getComponent().getClassName() + " (flags 0x"
                + Integer.toHexString(forward.getFlags()) + "), finishing=" + again.isFinishing());

        System.out.println("state.properties:");
        // Prints the state file raw, with every key the shell wrote during the run.
        System.out.print(new String(Files.readAllBytes(
                new File(ShellHarness.root(), "state.properties").toPath())));
    }

    private static void show(String name, Activity activity, String file) throws Exception {
        System.out.println(name + " shows " + ShellHarness.texts(activity));
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size on the configured 411x891 dp xxhdpi
        // screen; native graphics mode makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist there.
        File png = new File("target", file + ".png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("  saved " + png);
    }
}
