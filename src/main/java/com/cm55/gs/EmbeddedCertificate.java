/*
 * Gives the X.509 certificate whose public key checks license signatures. The certificate is read
 * once from the resource EmbeddedCertificate.cer beside this class; when the program carries no
 * such resource, getCertificate throws and every signature check fails.
 */
package com.cm55.gs;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class EmbeddedCertificate {

  private static final String RESOURCE = "EmbeddedCertificate.cer";

  private static X509Certificate certificate;

  /** 埋め込まれた証明書を取得する */
  public static synchronized X509Certificate getCertificate() throws Exception {
    if (certificate != null) return certificate;
    InputStream in = EmbeddedCertificate.class.getResourceAsStream(RESOURCE);
    if (in == null) throw new IOException("No embedded certificate");
    try {
      certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
    } finally {
      in.close();
    }
    return certificate;
  }
}
