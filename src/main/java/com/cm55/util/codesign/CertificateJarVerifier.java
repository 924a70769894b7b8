/*
 * Loads one expected X.509 certificate, then checks that every non-directory entry of a JAR is
 * signed by a signer whose own certificate equals it. The byte-array, path and File constructors
 * all end in the stream constructor. verifyJar opens the JAR with verification on and reads each
 * entry to the end before asking for its signers. Any failure is thrown as an exception; returning
 * normally means the JAR passed.
 */
package com.cm55.util.codesign;

import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class CertificateJarVerifier {

  /** ロガー */
  private final static Logger log = LoggerFactory.getLogger(CertificateJarVerifier.class);

  /** 期待する証明書 */
  private X509Certificate certificate;

  public CertificateJarVerifier(byte[]certificate) throws Exception {
    this(new ByteArrayInputStream(certificate));
  }
  public CertificateJarVerifier(String name ) throws Exception {
    this(new File(name));
  }

  public CertificateJarVerifier(File file) throws Exception {
    this(new FileInputStream(file));
  }

  /**
   * コンストラクタ
   * @param inStream 証明書の入力ストリーム
   * @throws Exception
   */
  public CertificateJarVerifier(InputStream inStream) throws Exception {
    // 証明書、読み込み
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // The cast holds only for X.509 input; generateCertificate reads a single certificate from the
    // stream.
    try {
      certificate = (X509Certificate)cf.generateCertificate(inStream);
    } finally {
      // The stream is always closed here, so this constructor owns the streams opened by the other
      // constructors and also a caller's stream.
      inStream.close();
    }
  }

  /**
   * 検証を行う。
   * @param name 検証対象JARファイル名
   * @throws Exception
   */
  public void validate(String name) throws Exception {
    verifyJar(new File(name));
  }

  /**
   * 検証を行う。
   * @param file 検証対象JARファイル
   * @throws Exception
   */
  public void verifyJar(File file) throws Exception {
    JarFile jarFile = null;
    try {
      // The second argument turns on signature verification for entries read from this JarFile.
      jarFile = new JarFile(file, true);
      Enumeration<JarEntry> e = jarFile.entries(); // 検証をさせるには読み込みが必要、らしい
      while (e.hasMoreElements()) {
        JarEntry jarEntry = e.nextElement();
        InputStream in = null;
        try {
          in = jarFile.getInputStream(jarEntry);
          byte[] buffer = new byte[8192];
          while (in.read(buffer, 0, buffer.length) != -1);
        } finally {
          if (in != null) in.close();
        }

        // ディレクトリはスキップ
        if (jarEntry.isDirectory()) continue;

        String entryName = jarEntry.getName();
        CodeSigner[] signers = jarEntry.getCodeSigners();
        if(signers == null) {
          // このエントリにはサインがない
          if (!entryName.startsWith("META-INF/")) throw new SecurityException("No signers:"+entryName);
          continue;
        }

        boolean anyMatched = false;
        for (CodeSigner signer: signers){
          // Only the first certificate of each signer's path, the signer's own, is compared;
          // Certificate.equals compares encoded forms, so issuers up the chain play no part.
          Certificate cert = signer.getSignerCertPath().getCertificates().get(0);          
          if(cert.equals(certificate)) {
            anyMatched = true;
            break;
          }
        }
        // One matching signer among several is enough for the entry to pass.
        if (!anyMatched) {
          throw new SecurityException("No certificate on "+entryName);
        }
      }
    } finally {
      if (jarFile != null) jarFile.close();
    }
  }

}
