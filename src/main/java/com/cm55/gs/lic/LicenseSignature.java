/*
 * Signs and verifies license text sent as lines, with the signature carried as one extra line of
 * the form "signature:" followed by Base64. Both directions build the same message bytes with
 * buildMessage, which drops signature lines and all spaces, tabs and line breaks, so formatting
 * changes do not affect verification. Verification uses the public key of the embedded
 * certificate.
 */
package com.cm55.gs.lic;

import com.cm55.gs.EmbeddedCertificate;
import com.cm55.util.StringUtil;
import com.cm55.util.codesign.Signer;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.List;

public class LicenseSignature { 

  private static final String ENCODING = "Windows-31J";
  
  /**
   * 署名の処理
   * @param sendList 送信文字列リスト。
   * @param privateKey　秘密鍵
   * @throws Exception
   */
  public static void sign(List<String> sendList, PrivateKey privateKey) throws Exception {
    // シグネチャーが無いこと
    for (String s: sendList) {
      // sign appends to sendList, so the list must be mutable and must not already contain a
      // signature line.
      int size = signaturePrefixLength(s);
      if (size > 0) throw new IllegalArgumentException("signatureが既に存在します");
    }
    byte[] sigData = Signer.sign(buildMessage(sendList), privateKey);
    String sigStr = Base64Codec.encodeBase64(sigData);
    sendList.add(LicenseConstants.SIGNATURE_KEY + ":" + sigStr);
  }

  /**
   * 文字列を署名チェック
   */
  public static boolean verifyText(String text) throws Exception {
    String[] lines = StringUtil.splitLines(text, false);
    return verify(Arrays.asList(lines));
  }
  
  /**
   * リストを署名チェック。
   * @param recList 取得文字列リスト。
   * @return 署名が正しい場合はtrue
   * @throws Exception
   */
  public static boolean verify(List<String> recList) throws Exception {
    String sigStr = null;
    for (String s: recList) {
      int startSize = signaturePrefixLength(s);
      if (startSize < 0) continue;
      // Exactly one signature line is accepted. Having none or several throws instead of returning
      // false.
      if (sigStr != null) throw new IllegalArgumentException("signatureが複数存在します");
      sigStr = s.substring(startSize);
    }
    if (sigStr == null) throw new IllegalArgumentException("signatureがありません");

    byte[] signature = Base64Codec.decodeBase64(sigStr);
    return Signer.verify(buildMessage(recList), signature, EmbeddedCertificate.getCertificate().getPublicKey());
  }
  
  /**
   * signatureから始まる場合、その長さを返す。始まらない場合は-1を返す。
   */
  private static int signaturePrefixLength(String s) {
    if (!s.startsWith(LicenseConstants.SIGNATURE_KEY + ":")) return -1;
    return (LicenseConstants.SIGNATURE_KEY + ":").length();
  }

  /**
   * signatureで始まる行を除いたメッセージを作る。
   * 行は改行とスペースが全て取り除かれる。
   * @param list 文字列リスト
   * @return　signatureで始まる行を除いたメッセージのバイト列。
   */
  private static byte[] buildMessage(List<String> list) {
    StringBuilder sb = new StringBuilder();
    for (String s: list) {
      // Skips every line beginning with the key, with or without the colon. Because whitespace is
      // removed, "a b" and "ab" produce identical message bytes.
      if (s.startsWith(LicenseConstants.SIGNATURE_KEY)) continue;
      // tab、space、改行を除く
      for (char c: s.toCharArray()) {
        if (c == ' ') continue;
        if (c == '\t') continue;
        if (c == '\r') continue;
        if (c == '\n') continue;
        sb.append(c);
      }
    }
    try {
      // Both signer and verifier encode the message in Windows-31J, so they work on the same
      // bytes. An unsupported encoding becomes an InternalError.
      return sb.toString().getBytes(ENCODING);
    } catch (Exception ex) {
      throw new InternalError();
    }
  }
}
