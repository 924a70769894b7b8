/*
 * Maps barcode symbologies to printer values in two sets: 0–6 with group false, and 0x41–0x49 with
 * group true, where the second set adds CODE93 and CODE128.
 */
package com.cm55.escpos;

public enum BarcodeType {
  
  A_UPC_A(0, false),
  A_UPC_E(1, false),
  A_JAN13(2, false),
  A_JAN8(3, false),
  A_CODE39(4, false),
  A_ITF(5, false),
  A_CODABAR(6, false),
  B_UPC_A(0x41, true),
  B_UPC_E(0x42, true),
  B_JAN13(0x43, true),
  B_JAN8(0x44, true),
  B_CODE39(0x45, true),
  B_ITF(0x46, true),
  B_CODABAR(0x47, true),
  B_CODE93(0x48, true),
  B_CODE128(0x49, true),
  ;
  
  public final int value; 
  public final boolean group;
  
  BarcodeType(int value, boolean group) {
    this.value = value;
    this.group = group;
  }
  
  public static BarcodeType fromValue(int value) {
    // Example: 0x43 returns B_JAN13, while an unlisted value such as 7 returns null.
    for (BarcodeType kind: values()) {
      if (kind.value == value) return kind;
    }
    return null;
  }
  
}
