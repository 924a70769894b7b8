/*
 * Converts between bytes and Base64 text using the JDK's sun.misc encoder and decoder.
 */
package com.cm55.gs.lic;

import java.io.IOException;

public class Base64Codec {

  public static byte[] decodeBase64(String str) throws IOException{
    return (new sun.misc.BASE64Decoder()).decodeBuffer(str);  
  }
  
  public static String encodeBase64(byte[] src) {
    return new sun.misc.BASE64Encoder().encode(src);
  }

}
