/*
 * Pins the server's public key and keeps the pin current. verifyServerCert runs during TLS checks.
 * If the stored need_check_cert flag is false (default true), it returns. Otherwise it finds the
 * chain certificate whose subject matches the stored or built-in subject and compares its hex
 * public key with the stored or built-in key. On a mismatch it clears the server_cert preferences,
 * starts a resync and throws. syncCertificate sends a fresh AES key wrapped with a bundled RSA
 * key. It verifies the SHA-256 signature on the reply, then stores the decrypted check flag, the
 * certificate subject and the public key in the same server_cert preferences.
 */
package com.jd.smartcloudmobilesdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.utils.AesUtil;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.HashUtil;
import com.jd.smartcloudmobilesdk.utils.HexUtil;
import com.jd.smartcloudmobilesdk.utils.PrefsHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;

public final class CertChecker {
  /**
   * Called by CertTrustManager after the platform checks pass. It returns normally when pinning is
   * off or the key matches, and throws CertificateException otherwise.
   */
  void verifyServerCert(X509Certificate[] certificates) throws CertificateException {
    // Pinning is on by default, so it stays enforced until a sync stores a false flag.
    boolean isNeedCheck = PrefsHelper.getBoolean(JDSmartSDK.getInstance().getContext(), "server_cert", "need_check_cert", true);
    if (!isNeedCheck) {
      return;
    }
    String serverPublicKey = null;
    // Only the first certificate whose subject matches is used. If none match, serverPublicKey
    // stays null and the comparison below fails.
    for (X509Certificate cert : certificates) {
      String subjectDN = cert.getSubjectDN().getName();
      String certSubjectName = PrefsHelper.getString(JDSmartSDK.getInstance().getContext(), "server_cert", "cert_subject_name", "");
      if (TextUtils.isEmpty(certSubjectName)) {
        certSubjectName = "CN=*.example,O=Example Org,L=city,ST=state,C=CN";
      }
      if (certSubjectName.equals(subjectDN)) {
        // 获取公钥并转16进制
        serverPublicKey = HexUtil.bytesToHex(cert.getPublicKey().getEncoded());
        break;
      }
    }

    // An empty store means no sync has completed since the last clear, so the bundled key hex is
    // used.
    String certPublicKey = PrefsHelper.getString(JDSmartSDK.getInstance().getContext(), "server_cert", "cert_public_key", "");
    if (TextUtils.isEmpty(certPublicKey)) {
      certPublicKey = "30820122300D06092A864886F70D01010105000382010F003082010A0282010100D09D0F2744D0478159DC771A3BCAC2F9F45069D4862DC3AB5A8D5922D56E2482DE7515B2C6DE081F79C7D3A5791F4D1E0EA76E9A817D6DD3748C166E0A5B00587EDEA35784043F99D9F19C8BA7C2D0A9C3137D85CE515297773AF0BD3C3FF836C51280420B426DA992AB8C81E2F6102990AA36F76F6969F99290FD4DD627B9583405844FE9E4967114629CBB3D411F659FC62AE5DE2980D2E4C4867895F21EB295815D519252F5BC2C7CD160BEA0CE1B496D90FAD09C2930E0ED2C6BE346A6003128F543D47C54DE1BFDB890F797BE32862F9C32E51A88DB5751E20D55537A87A7243ABEAF5D360C96FA63691B3E61FEFAB7CA22E66A8F273229E4DFF14AEEAD0203010001";
    }

    // The comparison is exact string equality, so the expected key must be in the same hex form
    // that HexUtil.bytesToHex produced above.
    certPublicKey = certPublicKey.replaceAll("\n", "");
    if (!certPublicKey.equals(serverPublicKey)) {
      // 证书校验失败，清空本地缓存证书并重新同步
      Context context = JDSmartSDK.getInstance().getContext();
      if (null != context) {
        SharedPreferences sp = context.getSharedPreferences("server_cert", Context.MODE_PRIVATE);
        if (sp != null) {
          sp.edit().clear().commit();
        }
      }
      // The resync is started before throwing so that later connections can use a fresh pin. The
      // current handshake fails either way.
      syncCertificate();

      throw new CertificateException("Certificate validation failed");
    }
  }

  /**
   * Every exception, both while building the request and while handling the reply, is caught and
   * printed rather than thrown to the caller.
   */
  public final void syncCertificate() {
    try {
      // 请求中的“version”字段
      String version = "3.0";
      String publicKeyHex = "30820122300D06092A864886F70D01010105000382010F003082010A0282010100A583415D2C3E75F81B8A05167BB8A7DD62B3DC4353C2AB92121F1E65E826F71CCCFAB16778D4658603F5DF34CE46DA2D0B54EBAE4BDDD5731B374C9C9414C98BEC4D70C82A2E266846587644FB81E62636608985DADC50199EF6F939BECD85D3E4FAB6DFDF9DF209AA6E88985CE81734EDCB923F8CA176BAB62810E9CD919C200CF1FA825B1101AE48578A797E6BEDC750F00ACFDE6453FEC90440AD4B0AEAB49816FBD27A9486B19656620A60FAEA987ACE44FB457A37A97CE9BD30E6236633AC34880A83E832B52573D009C90E4B29DF2C8C37413A55ACA889FD925A2B1D9D1F96B9EA2B3D1EA49923412D4209D1031BF8E5539E75DD7DA2AFD2EE10D9EA9D0203010001";
      // The hex is decoded into DER SubjectPublicKeyInfo bytes, the form X509EncodedKeySpec
      // expects, and loaded as an RSA key.
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(HexUtil.hexToBytes(publicKeyHex));
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PublicKey publicKey = keyFactory.generatePublic(keySpec);

      // AES 密钥
      byte[] key = AesUtil.generateAesKey();

      // AES加密
      String message = "weilian";
      String hexMessage = HexUtil.bytesToHex(AesUtil.encrypt(key, message));

      // 用RSA公钥加密AES密钥
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      // The AES key travels only in RSA-encrypted form in the secret field.
      String hexSecret = HexUtil.bytesToHex(cipher.doFinal(key));

      // SHA256 签名
      String hexSignature = HashUtil.sha256Hex(hexMessage + hexSecret);

      JSONObject json = new JSONObject();
      json.put("version", version);
      json.put("message", hexMessage);
      json.put("secret", hexSecret);
      json.put("signature", hexSignature);

      Map<String, Object> params = new HashMap<>();
      params.put("domain", "open-api.example");
      params.put("json", json.toString());


      // Passes false as the first argument, where NetManager always passes true.
      HttpApi.postWithObjectParams(false,
              ApiPaths.SYNC_CERTIFICATE,
              params,
              new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                  // Replies that CommonUtil does not accept as success are dropped, leaving stored
                  // values as they were.
                  if (!CommonUtil.isSuccess(response)) {
                    return;
                  }
                  try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject result = jsonObject.optJSONObject("result");

                    String version = result.optString("version");
                    String signature = result.optString("signature");
                    String certificateHex = result.optString("certificate");

                    String lowerHex = result.optString("lower");
                    // Checked the same way the request was signed: SHA-256 over the lower hex
                    // followed by the certificate hex. A mismatch returns before anything is
                    // stored.
                    String localSignature = HashUtil.sha256Hex(lowerHex + certificateHex);
                    if (!signature.equals(localSignature)) {
                      return;
                    }

                    // 是否需要验证证书公钥
                    byte[] lower = AesUtil.decrypt(key, HexUtil.hexToBytes(lowerHex));
                    if (lower != null) {
                      String lowerStr = new String(lower);
                      // Only the exact decrypted text "1" turns pinning on; any other value stores
                      // false.
                      boolean isCheck = "1".equals(lowerStr);

                      PrefsHelper.putBoolean(JDSmartSDK.getInstance().getContext(), "server_cert", "need_check_cert", isCheck);

                      StringBuilder stringBuilder = new StringBuilder();
                      stringBuilder.append("lower = ");
                      stringBuilder.append(lowerStr);
                      stringBuilder.append(" isCheck = ");
                      stringBuilder.append("1".equals(lowerStr));
                    }


                    // If decryption or parsing throws, the exception is caught below. By then
                    // need_check_cert may already have been updated.
                    byte[] certificate = AesUtil.decrypt(key, HexUtil.hexToBytes(certificateHex));
                    InputStream bIn = new ByteArrayInputStream(certificate);
                    CertificateFactory fact = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) fact.generateCertificate(bIn);


                    StringBuilder stringBuilder = new StringBuilder();
                    // 证书类型
                    stringBuilder.append(cert.getType());
                    stringBuilder.append("\n");

                    // X.509 版本
                    stringBuilder.append(cert.getVersion());
                    stringBuilder.append("\n");

                    // 主题
                    String subjectName = cert.getSubjectDN().getName();
                    // verifyServerCert later compares this value with getSubjectDN().getName() of
                    // each live certificate, so both sides use the same formatting.
                    PrefsHelper.putString(JDSmartSDK.getInstance().getContext(), "server_cert", "cert_subject_name", subjectName);
                    stringBuilder.append(subjectName);
                    stringBuilder.append("\n");

                    // 证书有效期
                    stringBuilder.append(cert.getNotBefore().toString());
                    stringBuilder.append("\n");
                    stringBuilder.append("截止日期:");
                    stringBuilder.append(cert.getNotAfter().getTime());

                    stringBuilder.append("\n");

                    // 序列号
                    stringBuilder.append(cert.getSerialNumber().toString(16));
                    stringBuilder.append("\n");

                    // 证书颁发者
                    stringBuilder.append(cert.getIssuerDN().getName());
                    stringBuilder.append("\n");

                    // 算法标识符
                    stringBuilder.append(cert.getSigAlgName());
                    stringBuilder.append("\n");

                    // 签名值（签名算法的结果）
                    stringBuilder.append(HexUtil.bytesToHex(cert.getSignature()));
                    stringBuilder.append("\n");


                    // 公钥算法
                    stringBuilder.append(cert.getPublicKey().getAlgorithm());
                    stringBuilder.append("\n");
                    // 公钥值
                    String certPublicKey = HexUtil.bytesToHex(cert.getPublicKey().getEncoded());
                    // Stored in the same HexUtil hex form that verifyServerCert builds from the
                    // live certificate.
                    PrefsHelper.putString(JDSmartSDK.getInstance().getContext(), "server_cert", "cert_public_key", certPublicKey);
                    stringBuilder.append(certPublicKey);

                    bIn.close();

                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }

                @Override
                public void onFailure(String failure) {

                }
              });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * This holder is public, so other classes reach the instance as
   * CertChecker.InstanceHolder.getInstance(). The instance is built when the holder class first
   * loads.
   */
  public static final class InstanceHolder {
    private static final CertChecker instance = new CertChecker();

    public static CertChecker getInstance() {
      return instance;
    }
  }

  private CertChecker() {
  }
}
