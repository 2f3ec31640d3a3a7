/*
 * Keeps a hash-checked client APK in an app-private directory: it installs the copy bundled in
 * assets, may replace it with a signed remote release, and rolls back a new release that fails to
 * start. A state properties file records the active module, at most one previous fallback, a
 * pending flag with the token of the instance that claimed it, and a rejected release id. Every
 * state change is written to a temporary file and renamed over the old one.
 * ensureReadyAndCheckForUpdate installs, promotes and updates; prepareForComponent verifies the
 * module before use; markHealthy or markFailed then settles the pending release.
 */
package org.alredor.shell;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

final class ModuleStore {
    /**
     * Receives status updates as a title, a detail line and a percent; the callers here pass
     * values rising from 5 to 90.
     */
    interface Progress {
        void status(String title, String detail, int percent);
    }

    /**
     * Describes one module file, the active or the previous one, with its release id, expected
     * byte length and lowercase hex SHA-256; verifyModule checks the file on disk against the size
     * and the hash.
     */
    static final class ActiveModule {
        final File file;
        final int releaseId;
        final long size;
        final String sha256;

        ActiveModule(File file, int releaseId, long size, String sha256) {
            this.file = file;
            this.releaseId = releaseId;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    private static final String BOOTSTRAP_APK = "bootstrap-client.apk";
    private static final String BOOTSTRAP_PROPERTIES = "bootstrap.properties";
    private static final String STATE_FILE = "state.properties";
    /**
     * Pause between the "New update available" status and the start of the download.
     */
    private static final long UPDATE_NOTICE_MILLIS = 650L;
    /**
     * Byte limits that downloadBytes enforces on the manifest body and on the signature body.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final int MAX_SIGNATURE_BYTES = 4 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int READ_TIMEOUT_MS = 45_000;
    /** Base64 X.509 key of the update signer; left empty, remote updates are off. */
    private static final String UPDATE_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhzpbexFalZIphgHFNRwTtGzfBCz0qZ+stMm7xvU99lb9oCkdeePKpSR2ovrrlqMaOhTEbsV6uZcZCdCAlaW+QA==";

    private final Context context;
    private final File root;
    private final File stateFile;
    /**
     * Each ModuleStore instance has its own token; a pending.process value that differs from it
     * was written by another instance that never confirmed startup.
     */
    private final String processToken = UUID.randomUUID().toString();

    ModuleStore(Context context) {
        this.context = context.getApplicationContext();
        this.root = new File(this.context.getFilesDir(), "verified-client-runtime");
        this.stateFile = new File(root, STATE_FILE);
    }

    /**
     * Makes sure a verified module is active, promotes a newer bundled release, then checks the
     * remote manifest; any update failure falls back to the saved module if that module still
     * verifies.
     */
    synchronized ActiveModule ensureReadyAndCheckForUpdate(Progress progress) throws Exception {
        ensureRoot();
        Properties state = loadState();
        // A missing, malformed or corrupted active entry leads to a full reinstall from assets,
        // which replaces the whole state.
        if (!hasValidActive(state)) {
            progress.status("Preparing game client", "Installing the bundled recovery client", 5);
            installBootstrap(state);
            state = loadState();
        }
        // A newer bundled release becomes active as pending, so it still needs a healthy startup.
        if (promoteNewerBootstrap(state, progress)) {
            state = loadState();
        }

        // With no signing key configured, no network request is made and the current active module
        // is returned.
        if (UPDATE_PUBLIC_KEY.trim().isEmpty()) {
            progress.status("Development module ready",
                    "Production signing key is not configured; remote updates are disabled", 80);
            return activeFrom(state);
        }

        try {
            progress.status("Checking client release", "Verifying the signed update manifest", 12);
            URL manifestUrl = new URL("https://updates.example/downloads/client/Newest/android-module/manifest.json");
            SignedModuleManifest.requireTrustedUrl(manifestUrl, manifestUrl);
            byte[] manifestBytes = downloadBytes(manifestUrl, MAX_MANIFEST_BYTES);
            URL signatureUrl = new URL("https://updates.example/downloads/client/Newest/android-module/manifest.json.sig");
            byte[] signature = downloadBytes(signatureUrl, MAX_SIGNATURE_BYTES);
            SignedModuleManifest manifest = SignedModuleManifest.verifyAndParse(
                    manifestBytes, signature,
                    UPDATE_PUBLIC_KEY,
                    manifestUrl, 4360288);
            ActiveModule active = activeFrom(state);
            // Downgrades are refused: with release 7 active and a manifest for 6, this throws, and
            // the catch below keeps 7.
            if (manifest.releaseId < active.releaseId) {
                throw new SecurityException("Signed manifest attempted a module downgrade");
            }
            // A repeated release id must carry the same hash and size as the saved module, so a
            // changed release is rejected instead of reinstalled.
            if (manifest.releaseId == active.releaseId) {
                boolean sameContent = manifest.moduleSha256.equals(active.sha256)
                        && manifest.moduleSize == active.size;
                if (!sameContent) {
                    throw new SecurityException("An existing release ID was changed; release IDs are immutable");
                }
                progress.status("Client is current", "Verified release " + active.releaseId, 85);
                return active;
            }
            // A release that was rolled back is not downloaded again while its id is recorded as
            // rejected.
            if (manifest.releaseId == rejectedRelease(state)) {
                throw new SecurityException("Signed release previously failed its startup health check");
            }

            progress.status("New update available", "Release " + manifest.releaseId, 18);
            Thread.sleep(UPDATE_NOTICE_MILLIS);
            progress.status("Downloading client update", "Release " + manifest.releaseId, 20);
            // The staged name does not match the client-N.apk pattern, so moduleFrom never accepts
            // a partial download as a module.
            File staged = new File(root, ".module-" + manifest.releaseId + ".part");
            downloadModule(manifest, staged, progress);
            activate(state, manifest, staged);
            progress.status("Client update verified", "Release " + manifest.releaseId + " is ready", 90);
            return activeFrom(loadState());
        } catch (Exception updateFailure) {
            if (!hasValidActive(state)) {
                throw updateFailure;
            }
            progress.status("Using verified saved client", safeFailure(updateFailure), 85);
            return activeFrom(state);
        }
    }

    /**
     * Returns the module to load and verifies it each time, so a file changed after installation
     * is caught here rather than loaded.
     */
    synchronized ActiveModule prepareForComponent() throws Exception {
        ensureRoot();
        Properties state = loadState();
        if (!hasValidActive(state)) {
            installBootstrap(state);
            state = loadState();
        }
        if (Boolean.parseBoolean(state.getProperty("pending", "false"))) {
            String pendingProcess = state.getProperty("pending.process", "");
            // If instance A claimed the pending release with token a and never confirmed it,
            // instance B with token b sees a mismatch and rolls back.
            if (!pendingProcess.isEmpty() && !processToken.equals(pendingProcess)) {
                rollback(state, "previous process did not confirm startup");
                state = loadState();
            }
            // An empty owner is filled with this instance's token, so a later instance can tell
            // this one never confirmed.
            if (state.getProperty("pending.process", "").isEmpty()) {
                state.setProperty("pending.process", processToken);
                saveState(state);
            }
        }
        ActiveModule active = activeFrom(state);
        verifyModule(active);
        return active;
    }

    /**
     * Confirms the release only if it is still the active one; the pending fields are cleared, so
     * a later instance will not roll it back.
     */
    synchronized void markHealthy(int releaseId) {
        try {
            Properties state = loadState();
            if (Integer.parseInt(state.getProperty("active.release", "-1")) != releaseId) return;
            state.setProperty("pending", "false");
            state.remove("pending.process");
            state.remove("pending.reason");
            // The rejection record is cleared once a release confirms a healthy startup.
            state.remove("rejected.release");
            saveState(state);
        } catch (Exception ignored) {
            // Retaining pending=true is safe; the next startup can rollback.
        }
    }

    /**
     * Acts only while the given release is active and still pending, so a release that was already
     * confirmed is never rolled back from here.
     */
    synchronized void markFailed(int releaseId, String reason) {
        try {
            Properties state = loadState();
            if (Integer.parseInt(state.getProperty("active.release", "-1")) != releaseId) return;
            if (!Boolean.parseBoolean(state.getProperty("pending", "false"))) return;
            rollback(state, reason == null ? "module startup failed" : reason);
        } catch (Exception ignored) {
            // Keep the process alive rather than introducing a second failure.
        }
    }

    synchronized void rollbackAfterLoadFailure(int releaseId, Throwable throwable) {
        // The recorded reason is only the exception's simple class name, or a fixed text when no
        // throwable is given.
        markFailed(releaseId, throwable == null ? "module class loading failed" : throwable.getClass().getSimpleName());
    }

    /**
     * Writes a new Properties object instead of editing the one passed in, so any previous,
     * pending or rejected entries from the old state are dropped.
     */
    private void installBootstrap(Properties state) throws Exception {
        AssetManager assets = context.getAssets();
        Properties metadata = readBootstrapMetadata(assets);
        int releaseId = Integer.parseInt(metadata.getProperty("release"));
        long size = Long.parseLong(metadata.getProperty("size"));
        String sha256 = metadata.getProperty("sha256", "").toLowerCase(Locale.US);
        // The extracted file is checked against the declared size and hash before it is moved to
        // its client-N.apk name.
        File staged = extractBootstrap(assets, size, sha256);
        File file = new File(root, "client-" + releaseId + ".apk");
        replace(staged, file);
        Properties next = new Properties();
        setActive(next, file, releaseId, size, sha256);
        next.setProperty("pending", "false");
        saveState(next);
    }

    /**
     * Returns true when the bundled release was activated. For example, with release 3 active and
     * bundle 5 not rejected, it promotes; with bundle 3, or bundle 5 recorded as rejected, it
     * returns false.
     */
    private boolean promoteNewerBootstrap(Properties state, Progress progress) throws Exception {
        AssetManager assets = context.getAssets();
        Properties metadata = readBootstrapMetadata(assets);
        int bootstrapRelease = Integer.parseInt(metadata.getProperty("release"));
        ActiveModule active = activeFrom(state);
        if (bootstrapRelease <= active.releaseId || bootstrapRelease == rejectedRelease(state)) return false;

        long size = Long.parseLong(metadata.getProperty("size"));
        String sha256 = metadata.getProperty("sha256", "").toLowerCase(Locale.US);
        progress.status("Preparing game client", "Activating the bundled client update", 8);
        File staged = extractBootstrap(assets, size, sha256);
        File target = new File(root, "client-" + bootstrapRelease + ".apk");
        replace(staged, target);
        // Put the bundled release through the same health-confirmation path as a
        // downloaded release.
        verifyModule(new ActiveModule(target, bootstrapRelease, size, sha256));
        // Must run before setActive, because it reads the pending flag and the previous entry that
        // describe the module being replaced.
        boolean activeUnconfirmed = retireActive(state, active);
        setActive(state, target, bootstrapRelease, size, sha256);
        state.setProperty("pending", "true");
        state.remove("pending.process");
        state.setProperty("pending.reason", "new bundled release");
        saveState(state);
        // The unconfirmed file is deleted only after the state is saved, so the saved state never
        // names a file that is already gone.
        if (activeUnconfirmed) active.file.delete();
        return true;
    }

    /**
     * Loads and checks the bundled metadata; a missing release or size key fails parsing, and a
     * release of 0, a size of 0 or a hash that is not 64 lowercase hex digits throws.
     */
    private Properties readBootstrapMetadata(AssetManager assets) throws Exception {
        Properties metadata = new Properties();
        try (InputStream input = assets.open(BOOTSTRAP_PROPERTIES)) {
            metadata.load(input);
        }
        int releaseId = Integer.parseInt(metadata.getProperty("release"));
        long size = Long.parseLong(metadata.getProperty("size"));
        String sha256 = metadata.getProperty("sha256", "").toLowerCase(Locale.US);
        if (releaseId <= 0 || size <= 0 || !sha256.matches("[0-9a-f]{64}")) {
            throw new SecurityException("Bundled client metadata is invalid");
        }
        return metadata;
    }

    private File extractBootstrap(AssetManager assets, long declaredSize, String sha256)
            throws Exception {
        // A fixed temporary name is used; openReadOnlyOutput deletes any leftover from an
        // interrupted run first.
        File temporary = new File(root, ".bootstrap.part");
        try (InputStream input = new BufferedInputStream(assets.open(BOOTSTRAP_APK));
             FileOutputStream output = openReadOnlyOutput(temporary)) {
            // copyBounded rejects more bytes than declared; fewer bytes are caught by the length
            // check below.
            copyBounded(input, output, declaredSize);
            // The data is flushed to disk before it is hashed and renamed, so a crash cannot leave
            // a renamed file with missing data.
            output.getFD().sync();
        }
        if (temporary.length() != declaredSize || !sha256.equals(sha256(temporary))) {
            temporary.delete();
            throw new SecurityException("Bundled client failed integrity verification");
        }
        return temporary;
    }

    /**
     * Called before a newer release is made active. Only one fallback is kept, and it must be a
     * confirmed release: the older previous file is deleted and the active module becomes the new
     * previous, unless the active module is itself still pending while a previous exists. Then the
     * previous stays, and true tells the caller to delete the unconfirmed file after saving.
     */
    private boolean retireActive(Properties state, ActiveModule active) {
        // Example: active 6 is still pending and previous 5 is confirmed when 7 arrives. Then 5
        // stays as the fallback and 6 is deleted after the save.
        if (Boolean.parseBoolean(state.getProperty("pending", "false"))
                && previousFrom(state) != null) {
            return true;
        }
        removePreviousFile(state);
        state.setProperty("previous.file", active.file.getName());
        state.setProperty("previous.release", Integer.toString(active.releaseId));
        state.setProperty("previous.size", Long.toString(active.size));
        state.setProperty("previous.sha256", active.sha256);
        return false;
    }

    /**
     * Returns -1 when the entry is missing or malformed; bundled releases are checked to be
     * positive, so -1 never blocks a bundled promotion.
     */
    private static int rejectedRelease(Properties state) {
        try {
            return Integer.parseInt(state.getProperty("rejected.release", "-1"));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Order matters: move, verify, retire the old active module, record the new one as pending,
     * save, and delete a file only after the save.
     */
    private void activate(Properties state, SignedModuleManifest manifest, File staged)
            throws Exception {
        ActiveModule previous = activeFrom(state);
        File file = new File(root, "client-" + manifest.releaseId + ".apk");
        replace(staged, file);
        verifyModule(new ActiveModule(file, manifest.releaseId, manifest.moduleSize,
                manifest.moduleSha256));
        boolean activeUnconfirmed = retireActive(state, previous);
        setActive(state, file, manifest.releaseId, manifest.moduleSize, manifest.moduleSha256);
        state.setProperty("pending", "true");
        state.remove("pending.process");
        state.setProperty("pending.reason", "new release");
        saveState(state);
        if (activeUnconfirmed) previous.file.delete();
    }

    /**
     * Without a fallback, only the pending flag is cleared and the failing module stays active.
     * With one, the fallback is verified first; if that fails, this throws before any state is
     * written.
     */
    private void rollback(Properties state, String reason) throws Exception {
        ActiveModule previous = previousFrom(state);
        if (previous == null) {
            state.setProperty("pending", "false");
            state.remove("pending.process");
            state.setProperty("pending.reason", "no previous module: " + reason);
            saveState(state);
            return;
        }
        verifyModule(previous);
        ActiveModule failed = activeFrom(state);
        setActive(state, previous.file, previous.releaseId, previous.size, previous.sha256);
        clearPrevious(state);
        state.setProperty("pending", "false");
        state.remove("pending.process");
        // The failed id is recorded so neither the update check nor bundle promotion reinstalls
        // it.
        state.setProperty("rejected.release", Integer.toString(failed.releaseId));
        state.setProperty("pending.reason", "rolled back: " + reason);
        saveState(state);
        // The file is not deleted if it is the same file that was just restored.
        if (!failed.file.equals(previous.file)) failed.file.delete();
    }

    private void downloadModule(SignedModuleManifest manifest, File destination,
                                Progress progress) throws Exception {
        // The module address comes from the signed manifest, and open applies the same HTTPS,
        // no-user-info and no-redirect rules as for the manifest.
        HttpURLConnection connection = open(manifest.moduleUrl);
        long contentLength = connection.getContentLengthLong();
        long downloaded = 0;
        // The server's Content-Length is checked only when it is present and positive; the running
        // count below covers chunked replies.
        if (contentLength > 0 && contentLength != manifest.moduleSize) {
            connection.disconnect();
            throw new SecurityException("Module server size does not match signed manifest");
        }
        try (InputStream input = new BufferedInputStream(connection.getInputStream(), 64 * 1024);
             FileOutputStream output = openReadOnlyOutput(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                downloaded += read;
                if (downloaded > manifest.moduleSize) {
                    throw new SecurityException("Module exceeded signed size");
                }
                output.write(buffer, 0, read);
                // Maps progress onto 20 to 80 percent: with moduleSize 1,000,000 and 500,000 bytes
                // downloaded, 20 + 30 gives 50.
                int percent = 20 + (int) Math.min(60, downloaded * 60 / manifest.moduleSize);
                progress.status("Downloading client update",
                        downloaded + " / " + manifest.moduleSize + " bytes", percent);
            }
            output.getFD().sync();
        } finally {
            connection.disconnect();
        }
        // A reply that ends early leaves a smaller count, and the partial file is deleted before
        // the exception is thrown.
        if (downloaded != manifest.moduleSize
                || !manifest.moduleSha256.equals(sha256(destination))) {
            destination.delete();
            throw new SecurityException("Downloaded client failed signed SHA-256 verification");
        }
    }

    /**
     * Reads a whole small body into memory and throws as soon as the running total passes the
     * maximum, for example at 65,537 bytes for the manifest.
     */
    private static byte[] downloadBytes(URL url, int maximum) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > maximum) throw new SecurityException("Update control file is too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens a GET connection that rejects anything other than an HTTP 200 response; the caller
     * must disconnect it.
     */
    private static HttpURLConnection open(URL url) throws Exception {
        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null) {
            throw new SecurityException("Update URL must be trusted HTTPS");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With redirects turned off, a 3xx reply is not followed and fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Identity encoding keeps the byte counts equal to the served file, which the size checks
        // compare against the signed size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Update server returned HTTP " + status);
        }
        return connection;
    }

    /**
     * Any exception, such as missing keys, a bad name, a size mismatch or a hash mismatch, counts
     * as having no usable active module.
     */
    private boolean hasValidActive(Properties state) {
        try {
            verifyModule(activeFrom(state));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private ActiveModule activeFrom(Properties state) {
        return moduleFrom(state, "active");
    }

    /**
     * Returns null both when no fallback is recorded and when its entries are malformed, so
     * callers treat both cases alike.
     */
    private ActiveModule previousFrom(Properties state) {
        try {
            if (!state.containsKey("previous.file")) return null;
            return moduleFrom(state, "previous");
        } catch (Exception ignored) {
            return null;
        }
    }

    private ActiveModule moduleFrom(Properties state, String prefix) {
        String name = state.getProperty(prefix + ".file", "");
        // Only simple names pass, such as client-12.apk; a name like ../x.apk or one with a
        // directory part is rejected before a File is built.
        if (!name.matches("client-[0-9]+\\.apk")) {
            throw new IllegalStateException("Unsafe module filename");
        }
        File file = new File(root, name);
        return new ActiveModule(file,
                Integer.parseInt(state.getProperty(prefix + ".release")),
                Long.parseLong(state.getProperty(prefix + ".size")),
                state.getProperty(prefix + ".sha256", "").toLowerCase(Locale.US));
    }

    /**
     * Resolves links through canonical paths, so the file must sit directly in the module
     * directory, have the recorded length, and match the recorded lowercase hash.
     */
    private void verifyModule(ActiveModule module) throws Exception {
        File canonicalRoot = root.getCanonicalFile();
        File canonicalModule = module.file.getCanonicalFile();
        if (!canonicalModule.getParentFile().equals(canonicalRoot)
                || !canonicalModule.isFile()
                || canonicalModule.length() != module.size
                || !module.sha256.matches("[0-9a-f]{64}")
                || !module.sha256.equals(sha256(canonicalModule))) {
            throw new SecurityException("Active client module integrity check failed");
        }
        // The module is made read-only once it is verified, and this throws if that cannot be
        // done.
        if (canonicalModule.canWrite() && !canonicalModule.setReadOnly()) {
            throw new SecurityException("Verified client module could not be made read-only");
        }
    }

    /**
     * A missing state file gives an empty Properties object, on which activeFrom throws, so
     * callers reinstall the bundled client.
     */
    private Properties loadState() throws IOException {
        Properties state = new Properties();
        if (!stateFile.isFile()) return state;
        try (FileInputStream input = new FileInputStream(stateFile)) {
            state.load(input);
        }
        return state;
    }

    /**
     * Writes to a temporary file, syncs it, then renames it, so a reader sees either the old state
     * file or the complete new one.
     */
    private void saveState(Properties state) throws IOException {
        ensureRoot();
        File next = new File(root, STATE_FILE + ".tmp");
        try (FileOutputStream output = new FileOutputStream(next)) {
            state.store(output, "AlreDor verified client runtime state");
            output.getFD().sync();
        }
        replace(next, stateFile);
    }

    private void ensureRoot() throws IOException {
        // The isDirectory check covers the case where another thread or process created the
        // directory between the two calls.
        if (!root.exists() && !root.mkdirs() && !root.isDirectory()) {
            throw new IOException("Unable to create internal module directory");
        }
        // The canonical parent must be the app's files directory, so a module directory that links
        // somewhere else is refused.
        if (!root.getCanonicalFile().getParentFile()
                .equals(context.getFilesDir().getCanonicalFile())) {
            throw new SecurityException("Unsafe module directory");
        }
    }

    private static void setActive(Properties state, File file, int release, long size,
                                  String sha256) {
        state.setProperty("active.file", file.getName());
        state.setProperty("active.release", Integer.toString(release));
        state.setProperty("active.size", Long.toString(size));
        state.setProperty("active.sha256", sha256);
    }

    /**
     * Deletes the fallback file if its entry can be read, and always clears the previous.* keys.
     */
    private void removePreviousFile(Properties state) {
        ActiveModule previous = previousFrom(state);
        if (previous != null) previous.file.delete();
        clearPrevious(state);
    }

    private static void clearPrevious(Properties state) {
        state.remove("previous.file");
        state.remove("previous.release");
        state.remove("previous.size");
        state.remove("previous.sha256");
    }

    /**
     * Uses an atomic rename where the file system supports it, and otherwise a plain replacing
     * move.
     */
    private static void replace(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Removes any stale file, then makes the new one read-only right after opening it; the stream
     * that is already open can still write.
     */
    private static FileOutputStream openReadOnlyOutput(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove an incomplete client download");
        }
        FileOutputStream output = new FileOutputStream(file);
        // If the read-only flag cannot be set, the stream is closed and the empty file deleted
        // before this throws.
        if (!file.setReadOnly()) {
            try {
                output.close();
            } finally {
                file.delete();
            }
            throw new IOException("Unable to protect downloaded client code");
        }
        return output;
    }

    /**
     * Copies until end of stream and fails once the total passes the declared maximum; any bytes
     * already written stay in the output.
     */
    private static void copyBounded(InputStream input, FileOutputStream output, long maximum)
            throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            if (total > maximum) throw new IOException("Bundled module exceeded declared size");
            output.write(buffer, 0, read);
        }
    }

    /**
     * Returns 64 lowercase hex characters, the format that the metadata and module checks compare
     * against.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file), 64 * 1024)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder(64);
        for (byte value : digest.digest()) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Maps failures to one of two fixed messages, so no exception text reaches the progress
     * display.
     */
    private static String safeFailure(Exception exception) {
        if (exception instanceof SecurityException) {
            return "Rejected an untrusted update; saved release remains active";
        }
        return "Update server unavailable; saved release remains active";
    }
}
