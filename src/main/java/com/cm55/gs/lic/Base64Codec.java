/*
 * Converts between bytes and Base64 text using java.util.Base64 in its MIME form (lines of 76 characters).
 */
package com.cm55.gs.lic;

import java.io.IOException;
import java.util.Base64;

public class Base64Codec {

  public static byte[] decodeBase64(String str) throws IOException{
    return Base64.getMimeDecoder().decode(str);  
  }
  
  public static String encodeBase64(byte[] src) {
    return Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(src);
  }

}
