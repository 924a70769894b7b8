/*
 * Lists image formats, each with a file extension and a leading byte signature; detect tries the
 * constants in declaration order and returns the first whose signature is a prefix of the given
 * bytes, or null.
 */
package com.cm55.gs.db.util;

/**
 * 画像種別。各種について先頭数バイトからの判断が可能。
 */
public enum ImageType {
  /** jpg */
  JPG("jpg", new byte[] {}), 
  /** png */
  PNG("png", new byte[] {}),
  /** gif */
  GIF("gif", new byte[] {}),
  ;
  
  /** 拡張子 */
  public final String extension;
  
  /** 署名 */
  public final byte[] signature;
  
  /** コンストラクタ */
  private ImageType(String extension, byte[] signature) {
    this.extension = extension;
    this.signature = signature;
  }
  
  /** 指定されたバイトがこの種別ならtrue */
  public boolean matches(byte[] bytes) {
    final int length = signature.length;
    // Null input, or input shorter than the signature, never matches, which also keeps the loop
    // within bounds.
    if (bytes == null || bytes.length < length) return false;
    for (int i = 0;i < length; i++) {
      if (signature[i] != bytes[i]) return false;
    }
    return true;
  }
  
  /** 指定された画像種別を判断。不明なら null */
  public static ImageType detect(byte[] bytes) {
    for (ImageType type: values()) {
      if (type.matches(bytes)) return type;
    }
    return null;
  }
}
