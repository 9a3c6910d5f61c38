/*
 * Builds an Apache HttpClient SSL socket factory whose TLS context trusts only the X.509
 * certificate read from the app asset "server.cer". create opens the asset, and
 * loadCertificateStore parses it into a fresh in-memory key store under the alias "ca". The
 * private constructor gives that store both to the parent factory and to a TrustManagerFactory,
 * which initialises the sslContext field. Plain sockets from createSocket then come from that
 * context.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

final class CertificateSocketFactory extends SSLSocketFactory {


    /**
     * Created during construction, after the super call and before the constructor body, so it
     * exists when init runs. A missing "TLS" provider surfaces as the constructor's
     * NoSuchAlgorithmException.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * Any failure is swallowed and reported as null, including a missing asset or an error while
     * building the factory, so callers must check the result.
     */
    public static SSLSocketFactory create(Context context) {
        try {
            KeyStore trustStore = loadCertificateStore(context.getAssets().open("server.cer"));
            return new CertificateSocketFactory(trustStore);
        } catch (Exception e) {
            return null;
        }
    }

    private CertificateSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // trust only the certificates in the bundled store
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(truststore);
        // No key managers and the default random source are passed, so this context presents no
        // client certificate.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    }

    @Override
    public final Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * Parse and close errors are only printed, and the certificate then stays null. The stream
     * passed in is closed here through its buffered wrapper. The result is null only when
     * KeyStore.getInstance fails.
     */
    private static KeyStore loadCertificateStore(InputStream cerStream) {
        KeyStore keyStore = null;

        Certificate certificate = null;
        InputStream certificateInputStream = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            certificateInputStream = new BufferedInputStream(cerStream);
            certificate = certificateFactory.generateCertificate(certificateInputStream);
        } catch (CertificateException e) {
            e.printStackTrace();
        } finally {
            try {
                if (certificateInputStream != null)
                    certificateInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String keyStoreType = KeyStore.getDefaultType();
        try {
            keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty store, which must happen before any
            // entry can be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyStore;
    }
}
