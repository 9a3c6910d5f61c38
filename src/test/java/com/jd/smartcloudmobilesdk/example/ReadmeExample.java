/*
 * Runs the SDK start-up path end to end under Robolectric and prints each step instead of
 * asserting. It starts a CloudStub and gives the host package a signature read from the server.cer
 * asset. It then initialises JDSmartSDK in debug mode with an app key, parses a QR code string,
 * and creates a scene whose Reply it awaits. The printed lines show the SDK version, the app name,
 * the parsed QR map, the scene events and body, and whether the key ended up validated.
 */
package com.jd.smartcloudmobilesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.jd.smartcloudmobilesdk.confignet.ConfigNetManager;
import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.net.Reply;
import com.jd.smartcloudmobilesdk.scene.SceneManager;
import com.jd.smartcloudmobilesdk.stub.CloudStub;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: an app starts the SDK, reads a QR code and calls the cloud (here, the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        CloudStub cloud = CloudStub.start();
        System.out.println("cloud stand-in at " + cloud.baseUrl);

        // The host's part: an installed app is signed, Robolectric's host package is not. Any X.509 certificate does.
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the asset stream; the whole certificate is read with
        // readAllBytes into the package's signature array before init runs.
        try (InputStream in = app.getAssets().open("server.cer")) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[]{new Signature(in.readAllBytes())};
        }

        JDSmartSDK.getInstance().setDebug(true);
        JDSmartSDK.getInstance().init(app, "my-app-key");
        System.out.println("SDK " + JDSmartSDK.getInstance().getVersion() + " started for " + AppManager.getInstance().getAppName());

        Map<String, String> qr = ConfigNetManager.parseQRCode("b=token123--feed456");
        System.out.println("QR code b=token123--feed456 gives " + qr);

        Map<String, Object> params = new HashMap<>();
        params.put("name", "evening");
        Reply reply = new Reply();
        SceneManager.createScene(params, reply);
        // The scene's callbacks are collected in reply; waiting here means events and body are
        // filled before they are printed.
        reply.await();
        System.out.println("createScene: " + reply.events + " " + reply.body);
        System.out.println("app key validated: " + AppManager.getInstance().isValidated());
    }
}
