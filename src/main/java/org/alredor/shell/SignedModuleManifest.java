/*
 * Turns a downloaded update manifest and its detached signature into the release id, module URL,
 * size and SHA-256 hex that an update is checked against. verifyAndParse checks the ECDSA
 * signature over the raw bytes first. It then parses the JSON, range-checks the fields, pins the
 * module URL to the manifest's own host and port through requireTrustedUrl, and last checks that
 * this shell is new enough. The refusals it raises itself are SecurityExceptions, while key
 * decoding, JSON and URL errors surface as their own exception types.
 */
package org.alredor.shell;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The update manifest, read only after its SHA256withECDSA signature over the exact bytes checks
 * out. Every refusal is a SecurityException, which ModuleStore reports as an untrusted update.
 */
final class SignedModuleManifest {
    /**
     * Always positive once built, since verifyAndParse rejects zero or negative ids.
     */
    final int releaseId;
    final URL moduleUrl;
    final long moduleSize;
    /**
     * Lowercased and exactly 64 hex digits, the same form as a lowercase hex digest.
     */
    final String moduleSha256;

    private SignedModuleManifest(int releaseId, URL moduleUrl, long moduleSize, String moduleSha256) {
        this.releaseId = releaseId;
        this.moduleUrl = moduleUrl;
        this.moduleSize = moduleSize;
        this.moduleSha256 = moduleSha256;
    }

    /** Accepts only HTTPS without user info on the trusted URL's host and port. */
    static void requireTrustedUrl(URL url, URL trusted) {
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || url.getUserInfo() != null
                || !url.getHost().equalsIgnoreCase(trusted.getHost())
                || effectivePort(url) != effectivePort(trusted)) {
            throw new SecurityException("Update URL is not on the trusted update server");
        }
    }

    static SignedModuleManifest verifyAndParse(
            byte[] manifest,
            byte[] signature,
            String publicKeyBase64,
            URL manifestUrl,
            int shellVersionCode) throws Exception {
        // The key is Base64 of an X.509 SubjectPublicKeyInfo; a bad encoding fails here with
        // IllegalArgumentException or InvalidKeySpecException, not SecurityException.
        PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(manifest);
        boolean valid;
        try {
            // A signature the verifier cannot decode throws instead of returning false; both cases
            // count as invalid, so callers see one exception type.
            valid = verifier.verify(signature);
        } catch (SignatureException malformed) {
            valid = false;
        }
        if (!valid) throw new SecurityException("Update manifest signature is invalid");

        // Parsed only after the signature holds, so unsigned bytes never reach the parser.
        JSONObject json = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
        // getInt, getString and getLong throw JSONException when a key is missing or has the wrong
        // type.
        int releaseId = json.getInt("releaseId");
        URL moduleUrl = new URL(json.getString("moduleUrl"));
        long moduleSize = json.getLong("moduleSize");
        // A fixed locale keeps the lowercasing, and so the regex check, independent of the device
        // language.
        String moduleSha256 = json.getString("moduleSha256").toLowerCase(Locale.US);
        if (releaseId <= 0 || moduleSize <= 0 || !moduleSha256.matches("[0-9a-f]{64}")) {
            throw new SecurityException("Signed manifest fields are invalid");
        }
        // Checked against the manifest's URL, so even a validly signed manifest cannot send the
        // download to another host.
        requireTrustedUrl(moduleUrl, manifestUrl);
        // A value equal to the shell's version passes, and one above it refuses; the tests use 100
        // against 101.
        if (json.getInt("minShellVersionCode") > shellVersionCode) {
            throw new SecurityException("Signed release needs a newer shell");
        }
        return new SignedModuleManifest(releaseId, moduleUrl, moduleSize, moduleSha256);
    }

    /**
     * getPort is -1 when the URL names no port, and getDefaultPort then supplies the scheme's
     * port, 443 for https.
     */
    private static int effectivePort(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }
}
