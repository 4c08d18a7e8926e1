/*
 * Drives the upgrade offer from login to install. setUp makes the installed app's recorded
 * signature the certificate of a freshly generated key. acceptUpgrade starts a server that offers
 * version 9.9.9 with a jar signed by a chosen key, logs in, and accepts the offer dialog. The two
 * tests differ only in that signer: a foreign key must end in the signature-failure toast and no
 * install intent, while the app's own key must end in a view intent with the package-archive MIME
 * type. Keys come from the JDK's keytool and jars are signed with JarSigner, both inside a
 * temporary folder that JUnit deletes after each test.
 */
package com.huawei.ahdp.impl.utils;

import static com.huawei.ahdp.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.wi.LoginTests;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.stub.WiServer;

import jdk.security.jarsigner.JarSigner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

/**
 * A newer client offered by the server: the dialog, the download and the signature check, which
 * installs only a package signed like the installed app.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest extends LoginTests {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KeyStore.PrivateKeyEntry ours;

    @Before
    public void setUp() throws Exception {
        // The server presents a self-signed certificate, and without this setting the login would
        // fail before any offer appears.
        LoginTests.ignoreCertificates(app);
        // The phone has its storage mounted, and room for the package where the app downloads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the download directory with ample blocks, so that a free-space check on it
        // finds room for the package.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        ours = signingKey("ours");
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The installed package's signature becomes the DER bytes of this certificate, so "ours"
        // is the only key whose jars match the installed app.
        installed.signatures = new Signature[] {new Signature(ours.getCertificate().getEncoded())};
    }

    /** Logs in to a server that offers version 9.9.9 and accepts the offer. */
    private UserLoginActivity acceptUpgrade(KeyStore.PrivateKeyEntry signer) throws Exception {
        // The properties make the server offer 9.9.9 and serve the freshly signed jar as the
        // client package.
        server = WiServer.start(0, props("info.downloadFlag", "1", "info.androidClientVersion", "9.9.9",
                "server.apkFile", signedApk(signer).getAbsolutePath()));
        UserLoginActivity form = loginForm(server.url(), "ws-1001", 0, false);
        logIn(form, "alice", "Alice#2024");
        // getLatestDialog returns only the newest dialog, so the lambda keeps polling until that
        // newest one is the offer holding the version view.
        Dialog offer = await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.findViewById(R.id.upgrade_version) != null ? dialog : null;
        });
        assertEquals("9.9.9", ((TextView) offer.findViewById(R.id.upgrade_version)).getText().toString());
        // Pressing accept starts the download and the signature check asynchronously, so callers
        // must still wait for the outcome.
        offer.findViewById(R.id.button1).performClick();
        return form;
    }

    @Test
    public void packageSignedBySomeoneElseIsRefused() throws Exception {
        UserLoginActivity form = acceptUpgrade(signingKey("other"));
        String refused = form.getString(R.string.check_signature_fail);
        await(() -> ShadowToast.showedToast(refused) ? true : null);
        // The toast is the end of the refusal path, so by now no view intent may have been queued.
        assertNull(installerOf(form));
    }

    @Test
    public void packageSignedLikeTheAppIsInstalled() throws Exception {
        UserLoginActivity form = acceptUpgrade(ours);
        // Each poll drains unrelated started intents until a view intent appears.
        Intent install = await(() -> installerOf(form));
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /**
     * Consumes the started-activity queue entry by entry, returning the first ACTION_VIEW intent
     * or null once the queue is empty. Skipped intents are gone, so a later call only sees newer
     * ones.
     */
    private static Intent installerOf(UserLoginActivity form) {
        Intent next;
        while ((next = shadowOf(form).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** A key and self-signed certificate made by the JDK's keytool. */
    private KeyStore.PrivateKeyEntry signingKey(String name) throws Exception {
        File store = new File(tmp.getRoot(), name + ".p12");
        char[] pass = "changeit".toCharArray();
        // keytool runs as a child process with stderr merged into stdout. All its output is read
        // before waitFor so a full pipe cannot block it, and exit code 0 is asserted.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", name, "-dname", "CN=" + name,
                "-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, pass);
        }
        // The alias was set to the same name, so this lookup finds the generated key pair and
        // certificate.
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(name, new KeyStore.PasswordProtection(pass));
    }

    /** A package (a jar holding AndroidManifest.xml) signed with the given key. */
    private File signedApk(KeyStore.PrivateKeyEntry key) throws Exception {
        File unsigned = tmp.newFile();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(unsigned))) {
            // A single manifest entry is all the jar needs for JarSigner to produce a signed
            // package.
            jar.putNextEntry(new JarEntry("AndroidManifest.xml"));
            jar.write("<manifest package=\"com.huawei.ahdp\"/>".getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        File signed = tmp.newFile();
        // The certificate path holds only the self-signed certificate.
        JarSigner signer = new JarSigner.Builder((PrivateKey) key.getPrivateKey(), CertificateFactory
                .getInstance("X.509").generateCertPath(Arrays.asList((X509Certificate) key.getCertificate()))).build();
        // JarSigner reads the unsigned zip and writes a signed copy to a second file, which is the
        // one returned.
        try (ZipFile in = new ZipFile(unsigned); OutputStream out = new FileOutputStream(signed)) {
            signer.sign(in, out);
        }
        return signed;
    }
}
