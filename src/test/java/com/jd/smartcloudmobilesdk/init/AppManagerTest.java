package com.jd.smartcloudmobilesdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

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
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(cert)};
        JDSmartSDK.getInstance().init(app, "key-j2");
        AppManager manager = AppManager.getInstance();

        assertEquals("JD Smart SDK", manager.getAppName());
        assertEquals(app.getPackageName(), manager.getPackageName());
        assertEquals(132, manager.getVersionCode());
        assertEquals("1.3.2", manager.getVersionName());
        String signature = hex("SHA-1", cert, 40).toUpperCase();
        assertEquals(signature, manager.getAppSignature());
        assertEquals(hex("MD5", (app.getPackageName() + "s1key-j2s1").getBytes(StandardCharsets.UTF_8), 32).toUpperCase(),
                manager.getAuthIdentity("s1"));
        assertEquals(hex("MD5", (signature + "s1key-j2s1").getBytes(StandardCharsets.UTF_8), 32).toUpperCase(),
                manager.getAuthSignature("s1"));
        assertTrue(manager.getDeviceUUID().contains("-") || !manager.getDeviceUUID().isEmpty());
        assertFalse(manager.getAppMD5() == null);
    }
}
