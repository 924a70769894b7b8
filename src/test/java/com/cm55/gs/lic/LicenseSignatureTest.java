/*
 * The licence signature check: a licence text without exactly one signature line, or with a
 * signature that its embedded certificate does not confirm, is refused.
 */
package com.cm55.gs.lic;

import static org.junit.Assert.*;

import com.cm55.gs.License;
import com.cm55.gs.lic.client.Response;
import com.cm55.util.ByteCodec;

import java.util.Arrays;

import org.junit.Test;

/**
 * Checks the signature rule from two sides: the line count, and whether the signature is
 * confirmed.
 */
public class LicenseSignatureTest {

  /**
   * The licence fields with no signature line, so each test chooses how many signature lines to
   * add.
   */
  private static final String[] LINES = {
    "status:OK", "productId:P-0001", "name:Shop", "address:Tokyo", "expireDate:2099/12/31", "updateNo:3"
  };

  @Test
  public void signatureLineMustBeThereOnce() throws Exception {
    // These fields alone have no signature line, so verify must refuse them with
    // IllegalArgumentException.
    try {
      LicenseSignature.verify(Arrays.asList(LINES));
      fail();
    } catch (IllegalArgumentException expected) {}
    // Two signature lines are refused even though their values are the same, so the number of
    // lines is checked, not only that one exists.
    try {
      LicenseSignature.verify(Arrays.asList("name:Shop", "signature:AAAA", "signature:AAAA"));
      fail();
    } catch (IllegalArgumentException expected) {}
  }

  @Test
  public void unconfirmedSignatureIsRefused() {
    // Adds exactly one signature line, 64 zero bytes in Base64, so the line count passes and the
    // refusal has to come from the signature check, as the message shows.
    String[] lines = Arrays.copyOf(LINES, LINES.length + 1);
    lines[LINES.length] = "signature:" + Base64Codec.encodeBase64(new byte[64]);
    try {
      new DynLicense(new Response(lines));
      fail();
    } catch (IllegalArgumentException expected) {
      assertEquals("署名検証エラーです", expected.getMessage());
    }

    // The serialized Holder path: a 64-zero-byte signature over three licence bytes must also
    // fail, and any exception from fromBytes is accepted.
    License.Holder holder = new License.Holder();
    holder.license = new byte[] {1, 2, 3};
    holder.signature = new byte[64];
    try {
      License.fromBytes(ByteCodec.serialize(holder));
      fail();
    } catch (Exception expected) {}
  }
}
