/*
 * X509TrustManager that wraps the platform's default trust manager. For servers it adds key
 * pinning: a chain must pass the default checks, have a non-null first certificate with a subject
 * principal, and then pass CertChecker.verifyServerCert. Client checks go to the default manager
 * alone. getAcceptedIssuers reports an empty array.
 */
package com.jd.smartcloudmobilesdk.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class CertTrustManager implements X509TrustManager {
  private X509TrustManager defaultTrustManager;


  CertTrustManager() {
    try {
      // Initialising with a null KeyStore makes the factory use the platform's installed trust
      // anchors.
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      TrustManager[] trustManagers = factory.getTrustManagers();
      // The first X509TrustManager found is used. If none exists, construction fails with
      // IllegalStateException, and algorithm errors are rethrown as RuntimeException.
      for (TrustManager tm : trustManagers) {
        if (tm instanceof X509TrustManager) {
          defaultTrustManager = (X509TrustManager) tm;
          break;
        }
      }
      if (defaultTrustManager == null) {
        throw new IllegalStateException("Couldn't find X509TrustManager");
      }
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
    if (null != defaultTrustManager) {
      defaultTrustManager.checkClientTrusted(x509Certificates, s);
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
          throws CertificateException {
    // A null or empty chain is rejected with IllegalArgumentException rather than
    // CertificateException.
    if (chain == null || chain.length == 0) {
      throw new IllegalArgumentException("checkServerTrusted X509Certificate is null or empty");
    }

    // 先用系统默认的信任管理器校验证书链
    if (null != defaultTrustManager) {
      // Default validation runs first, so pinning only sees chains the platform already accepts. A
      // CertificateException from this check propagates unchanged.
      defaultTrustManager.checkServerTrusted(chain, authType);
    }

    X509Certificate serverCertificate = chain[0];
    //Prevent null-pointer error
    if (serverCertificate == null) {
      throw new IllegalArgumentException("checkServerTrusted certificates is null");
    }
    Principal p = serverCertificate.getSubjectX500Principal();
    if (p == null) {
      throw new IllegalArgumentException("checkServerTrusted X500Principal is null");
    }
    // The whole chain is passed because CertChecker searches every certificate for the pinned
    // subject, not only the first.
    CertChecker.InstanceHolder.getInstance().verifyServerCert(chain);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }
}
