/*
 * Signs bytes with a private key and checks a signature against the matching public key, using
 * SHA-256 with the key's own algorithm (RSA, DSA or EC).
 */
package com.cm55.util.codesign;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

public class Signer {

  /** 秘密鍵で署名する */
  public static byte[] sign(byte[] data, PrivateKey privateKey) throws Exception {
    Signature signature = Signature.getInstance(algorithmOf(privateKey));
    signature.initSign(privateKey);
    signature.update(data);
    return signature.sign();
  }

  /** 公開鍵で署名を検証する。一致すればtrue */
  public static boolean verify(byte[] data, byte[] sig, PublicKey publicKey) throws Exception {
    Signature signature = Signature.getInstance(algorithmOf(publicKey));
    signature.initVerify(publicKey);
    signature.update(data);
    return signature.verify(sig);
  }

  private static String algorithmOf(Key key) {
    String alg = key.getAlgorithm();
    if (alg.equals("EC")) alg = "ECDSA";
    return "SHA256with" + alg;
  }
}
