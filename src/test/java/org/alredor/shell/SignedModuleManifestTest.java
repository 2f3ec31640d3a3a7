/*
 * Unit tests of SignedModuleManifest.verifyAndParse, run without Robolectric. Each test instance
 * makes a fresh key pair and verifies against its public half, with the manifest URL on the same
 * host as MODULE_URL and a shell version of 100. One test checks that a properly signed manifest
 * yields its fields; the other checks that each refusal path throws SecurityException.
 */
package org.alredor.shell;

import static org.alredor.shell.ShellHarness.keyPair;
import static org.alredor.shell.ShellHarness.manifest;
import static org.alredor.shell.ShellHarness.sha256;
import static org.alredor.shell.ShellHarness.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.URL;
import java.security.KeyPair;
import java.util.Base64;

import org.junit.Test;

public final class SignedModuleManifestTest {
    private static final URL MANIFEST_URL = url("https://updates.example/m/manifest.json");
    private static final URL MODULE_URL = url("https://updates.example/m/client-3.apk");
    private static final byte[] MODULE = {1, 2, 3};

    private final KeyPair key = keyPair();
    /**
     * Base64 of the X.509 encoding, the form verifyAndParse decodes.
     */
    private final String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());

    private SignedModuleManifest verify(byte[] manifest, byte[] signature) throws Exception {
        return SignedModuleManifest.verifyAndParse(manifest, signature, publicKey, MANIFEST_URL, 100);
    }

    private SignedModuleManifest verifySigned(URL moduleUrl, int minShellVersionCode)
            throws Exception {
        byte[] manifest = manifest(3, moduleUrl, MODULE, minShellVersionCode);
        return verify(manifest, sign(manifest, key.getPrivate()));
    }

    @Test
    public void signedManifestParsesToItsFields() throws Exception {
        // A minimum of 100 equals the shell version passed, the edge case that must still be
        // accepted.
        SignedModuleManifest manifest = verifySigned(MODULE_URL, 100);

        assertEquals(3, manifest.releaseId);
        assertEquals(MODULE_URL, manifest.moduleUrl);
        assertEquals(3, manifest.moduleSize);
        assertEquals(sha256(MODULE), manifest.moduleSha256);
    }

    @Test
    public void tamperedForeignOrUntrustedManifestsAreRefused() throws Exception {
        byte[] manifest = manifest(3, MODULE_URL, MODULE, 1);
        byte[] signature = sign(manifest, key.getPrivate());
        byte[] changed = manifest.clone();
        // The next-to-last byte is the digit 1 of minShellVersionCode just before the closing
        // brace; changing it breaks the signature without breaking the JSON.
        changed[changed.length - 2] = '2';
        assertThrows(SecurityException.class, () -> verify(changed, signature));
        // Signed by a different fresh key, so the check against publicKey fails.
        assertThrows(SecurityException.class,
                () -> verify(manifest, sign(manifest, keyPair().getPrivate())));
        // Properly signed, but the module's host differs from the manifest's host.
        assertThrows(SecurityException.class,
                () -> verifySigned(url("https://elsewhere.example/m/client-3.apk"), 1));
        // http instead of https, which also changes the default port from 443 to 80.
        assertThrows(SecurityException.class,
                () -> verifySigned(url("http://updates.example/m/client-3.apk"), 1));
        // Needs shell 101 while 100 is passed.
        assertThrows(SecurityException.class, () -> verifySigned(MODULE_URL, 101));
    }

    private static URL url(String spec) {
        // Wraps the checked MalformedURLException so that static fields can be set up with these
        // URLs.
        try {
            return new URL(spec);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
