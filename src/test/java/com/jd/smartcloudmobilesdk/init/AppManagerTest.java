/*
 * Checks the identity values AppManager reports after the SDK starts: app name, package, version,
 * signing-certificate SHA-1, the two MD5 auth strings, the APK's MD5 and the stored device id. The
 * test first shapes the host package, then clears DeviceInfo's static caches, starts the stub
 * cloud and the SDK, and compares each getter with a value it computes itself from the same
 * inputs. It then changes the package label and clears the cached name to show that a plain-text
 * label is picked up.
 */
package com.jd.smartcloudmobilesdk.init;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;

import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.stub.CloudStub;
import com.jd.smartcloudmobilesdk.utils.DeviceInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /**
     * Reads the digest as an unsigned number and zero-pads it to width hex digits, so leading zero
     * bytes survive: 40 for SHA-1's 20 bytes, 32 for MD5's 16.
     */
    private static String hex(String algorithm, byte[] data, int width) throws Exception {
        return String.format("%0" + width + "x", new BigInteger(1, MessageDigest.getInstance(algorithm).digest(data)));
    }

    @Test
    public void identityComesFromTheHostPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] cert;
        try (InputStream in = app.getAssets().open("server.cer")) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
        }
        // The mutable PackageInfo lets the test change what the PackageManager reports for this
        // package, including its signatures.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Signing with the certificate from the assets makes the expected signature the SHA-1 of
        // these exact encoded bytes.
        info.signatures = new Signature[]{new Signature(cert)};
        // The platform requires READ_PHONE_STATE to read the device id, so it is granted before
        // the id is set.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("86000001");
        // These statics hold values computed earlier; clearing them before the SDK starts forces
        // recomputation from the signature and device id set above.
        for (String cached : new String[]{"deviceUuid", "certSha1", "apkMd5"}) {
            Field field = DeviceInfo.class.getDeclaredField(cached);
            field.setAccessible(true);
            field.set(null, null);
        }
        CloudStub.start();
        // Validation is marked as passed before start, so the SDK runs behind the app-key check.
        AppManager.getInstance().setValidated(true);
        Reply.startSdk("key-j2");
        AppManager manager = AppManager.getInstance();

        assertEquals("Smart Home SDK", manager.getAppName());
        assertEquals(app.getPackageName(), manager.getPackageName());
        assertEquals(132, manager.getVersionCode());
        assertEquals("1.3.2", manager.getVersionName());
        String signature = hex("SHA-1", cert, 40).toUpperCase();
        assertEquals(signature, manager.getAppSignature());
        // Hashed text is the package name, the salt, the app key and the salt again; for salt "s1"
        // and key "key-j2" that is package + "s1key-j2s1", uppercased.
        assertEquals(hex("MD5", (app.getPackageName() + "s1key-j2s1").getBytes(StandardCharsets.UTF_8), 32).toUpperCase(),
                manager.getAuthIdentity("s1"));
        // Same layout as the auth identity, with the uppercase certificate SHA-1 in place of the
        // package name.
        assertEquals(hex("MD5", (signature + "s1key-j2s1").getBytes(StandardCharsets.UTF_8), 32).toUpperCase(),
                manager.getAuthSignature("s1"));
        byte[] apk = Files.readAllBytes(Paths.get(app.getPackageResourcePath()));
        // Comparing as numbers ignores letter case and leading zeros in the returned hex.
        assertEquals(new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)), new BigInteger(manager.getAppMD5(), 16));
        // IMEI and Wi-Fi MAC make the device id, kept once it has both parts.
        assertEquals("86000001-020000000000", manager.getDeviceUUID());
        // The id is also persisted, in the "jdsmart_sdk" preferences under "device_uuid".
        assertEquals("86000001-020000000000", app.getSharedPreferences("jdsmart_sdk", 0).getString("device_uuid", null));

        // a label given as plain text has no resource id
        info.applicationInfo.labelRes = 0;
        info.applicationInfo.nonLocalizedLabel = "Lamp Control";
        // The name is cached separately, so it must be cleared for the new label to be read.
        Field appName = DeviceInfo.class.getDeclaredField("cachedAppName");
        appName.setAccessible(true);
        appName.set(null, null);
        assertEquals("Lamp Control", manager.getAppName());
        // Leaves the name cache empty so the test label does not carry over.
        appName.set(null, null);
    }
}
