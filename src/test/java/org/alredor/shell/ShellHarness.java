/*
 * Helpers shared by the Robolectric tests and the start run. They open the launcher and wait for
 * its background work, ask the instrumentation for the game screen by name, read and write the
 * shell's state.properties under the app files directory, fake earlier installs, and build signed
 * manifests and update servers. Every state helper goes through root(), so what a test saves
 * before launching is what the shell finds on disk. Signing uses a throwaway EC key each time, so
 * a manifest built here verifies only against its own key pair.
 */
package org.alredor.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.alredor.updates.UpdateServer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the shell as Android would, for the tests and the start. */
final class ShellHarness {
    /**
     * Used as a string, not a class reference, so the component factory decides which class
     * answers it.
     */
    static final String GAME_ACTIVITY = "com.openrsc.client.android.GameActivity";
    /**
     * The folder on the update server that holds the manifest, its signature and the module; the
     * request log in UpdateCheckTest is built from it.
     */
    static final String MODULE_PATH = "downloads/client/Newest/android-module/";

    private ShellHarness() {
    }

    /** Opens the launcher and lets its worker and the delayed hand-off run. */
    static PermanentLauncherActivity launch() throws Exception {
        PermanentLauncherActivity launcher =
                Robolectric.buildActivity(PermanentLauncherActivity.class).setup().get();
        // The launcher's executor is private, so it is reached by reflection; waiting on an empty
        // task gives the work queued before it a chance to finish before the looper runs.
        Field executor = PermanentLauncherActivity.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(launcher)).submit(() -> { }).get();
        // idle runs what the worker posted to the main thread, and idleFor then moves the clock
        // 250 ms so that delayed posts such as the hand-off also fire.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return launcher;
    }

    /** Asks the instrumentation, and so the manifest's factory, for the game screen. */
    static Activity openGame() throws Exception {
        // The package and class are given as strings, so the factory picks the class; the result
        // may be a subclass or a failure screen.
        Intent intent = new Intent().setClassName("com.openrsc.client", GAME_ACTIVITY);
        Activity activity = InstrumentationRegistry.getInstrumentation()
                .newActivity(ShellHarness.class.getClassLoader(), GAME_ACTIVITY, intent);
        // setup drives create, start, resume and visible, so the activity's views exist for texts
        // and views.
        ActivityController.of(activity, intent).setup();
        return activity;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            // Only visible text views count, so hidden labels cannot make an assertion pass.
            if (view.getVisibility() == View.VISIBLE) texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The views of a type in the tree under root, in drawing order. */
    static <T> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order: the root comes first, then each child's subtree in index order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static File root() {
        return new File(PermanentShellApplication.get().getFilesDir(), "verified-client-runtime");
    }

    static Properties state() throws Exception {
        Properties state = new Properties();
        // Throws FileNotFoundException if no state has been saved yet.
        try (FileInputStream input = new FileInputStream(new File(root(), "state.properties"))) {
            state.load(input);
        }
        return state;
    }

    static void saveState(Properties state) throws Exception {
        // mkdirs comes first because a test may save state before the shell has created its
        // folder.
        root().mkdirs();
        try (FileOutputStream output = new FileOutputStream(new File(root(), "state.properties"))) {
            state.store(output, null);
        }
    }

    /** Writes a module file as an earlier app version would have, and records it under prefix. */
    static void writeModule(Properties state, String prefix, int release) throws Exception {
        // The content differs for each release, so the size and hash recorded for each file differ
        // too.
        byte[] bytes = ("earlier client " + release).getBytes(StandardCharsets.UTF_8);
        root().mkdirs();
        Files.write(new File(root(), "client-" + release + ".apk").toPath(), bytes);
        // The keys are prefix.file, prefix.release, prefix.size and prefix.sha256; the tests use
        // the prefixes active and previous.
        state.setProperty(prefix + ".file", "client-" + release + ".apk");
        state.setProperty(prefix + ".release", Integer.toString(release));
        state.setProperty(prefix + ".size", Integer.toString(bytes.length));
        state.setProperty(prefix + ".sha256", sha256(bytes));
    }

    /**
     * Serves release on the stand-in update server, signed with a key made here: nobody holds the
     * production key, so the app has to refuse it.
     */
    static UpdateServer serveRelease(Path folder, int release) throws Exception {
        Path dir = Files.createDirectories(folder.resolve(MODULE_PATH));
        byte[] module = ("served client " + release).getBytes(StandardCharsets.UTF_8);
        Files.write(dir.resolve("client-" + release + ".apk"), module);
        // minShellVersionCode is 1, so the version check does not stand in the way and only the
        // signing key decides.
        byte[] manifest = manifest(release, new URL("https://updates.example/" + MODULE_PATH
                + "client-" + release + ".apk"), module, 1);
        // A fresh key pair on each call whose public half is thrown away, so only a verifier given
        // that half could accept the signature.
        KeyPair key = keyPair();
        Files.write(dir.resolve("manifest.json"), manifest);
        Files.write(dir.resolve("manifest.json.sig"), sign(manifest, key.getPrivate()));
        return new UpdateServer(folder);
    }

    static byte[] manifest(int release, URL moduleUrl, byte[] module, int minShellVersionCode)
            throws Exception {
        // Built by concatenation with the URL and hash inserted unescaped, which holds for the
        // plain values these tests pass.
        return ("{\"releaseId\":" + release + ",\"moduleUrl\":\"" + moduleUrl
                + "\",\"moduleSize\":" + module.length + ",\"moduleSha256\":\"" + sha256(module)
                + "\",\"minShellVersionCode\":" + minShellVersionCode + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // 256-bit EC keys, to match the SHA256withECDSA verifier.
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // EC support is standard, so the checked exception is wrapped rather than declared by
            // every caller.
            throw new IllegalStateException(e);
        }
    }

    static byte[] sign(byte[] data, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex, the same form SignedModuleManifest lowercases hashes to.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
