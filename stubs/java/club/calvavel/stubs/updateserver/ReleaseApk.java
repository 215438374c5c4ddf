/*
 * Makes a real signed release APK on this machine, for the update server's stand-in
 * (UpdateServer), the start command and the tests: Debian's aapt packs a manifest-only APK,
 * the JDK's keytool makes an RSA 2048 key, Debian's apksigner signs it (v1-v3, no v4: a .idsig
 * breaks Robolectric's verifier). Needs the packages aapt, android-framework-res and apksigner.
 *
 * The key lives in DIR/release.p12: APKs made in the same folder share one signer, APKs made
 * in another folder have another.
 */
package club.calvavel.stubs.updateserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** apk: the signed APK; cert: its signer certificate, DER (what android.content.pm.Signature holds). */
public record ReleaseApk(File apk, byte[] cert) {

    public static final String PACKAGE = "club.calvavel.android";
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static final String PASS = "calvavel";
    private static final String ALIAS = "release";

    /** The app's package, minSdk 26 and targetSdk 34 like src/main/AndroidManifest.xml. */
    public static ReleaseApk make(File dir, int versionCode, String versionName) throws IOException {
        return make(dir, PACKAGE, versionCode, versionName, 26, 34);
    }

    public static ReleaseApk make(File dir, String packageName, int versionCode, String versionName,
                                  int minSdk, int targetSdk) throws IOException {
        File work = new File(dir, "build-" + packageName + "-" + versionCode);
        work.mkdirs();
        File manifest = new File(work, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(),
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
            + "    package=\"" + packageName + "\"\n"
            + "    android:versionCode=\"" + versionCode + "\"\n"
            + "    android:versionName=\"" + versionName + "\">\n"
            + "  <uses-sdk android:minSdkVersion=\"" + minSdk + "\" android:targetSdkVersion=\"" + targetSdk + "\"/>\n"
            + "  <application android:label=\"CalvaVel\" android:hasCode=\"false\"/>\n"
            + "</manifest>\n", StandardCharsets.UTF_8);
        File unsigned = new File(work, "unsigned.apk");
        run(List.of("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F", unsigned.getPath()));

        File keystore = new File(dir, "release.p12");
        if (!keystore.isFile()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            run(List.of(keytool, "-genkeypair", "-noprompt", "-keystore", keystore.getPath(),
                "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS, "-alias", ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
                "-dname", "CN=CalvaVel release (stand-in)"));
        }

        File apk = new File(dir, packageName + "-" + versionName + "-" + versionCode + ".apk");
        run(List.of("apksigner", "sign", "--v4-signing-enabled", "false", "--ks", keystore.getPath(),
            "--ks-pass", "pass:" + PASS, "--ks-key-alias", ALIAS, "--out", apk.getPath(), unsigned.getPath()));
        unsigned.delete();
        manifest.delete();
        work.delete();
        return new ReleaseApk(apk, cert(keystore));
    }

    /** SHA-256 of the certificate, lower-case hex: what Updater.certSha() computes. */
    public String certSha256() {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] cert(File keystore) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASS.toCharArray());
            return ks.getCertificate(ALIAS).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot read " + keystore, e);
        }
    }

    private static void run(List<String> cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        try {
            if (!p.waitFor(2, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new IOException(cmd.get(0) + " timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(cmd.get(0) + " interrupted");
        }
        if (p.exitValue() != 0)
            throw new IOException(String.join(" ", cmd) + " failed (" + p.exitValue() + "): " + out.toString(StandardCharsets.UTF_8));
    }
}
