package com.cm55.gs.lic;

import com.cm55.gs.License;
import com.google.inject.ImplementedBy;

/**
 * ライセンスを保持するクラス。
 */
@ImplementedBy(LicenseHolderImpl.class)
public interface LicenseKeeper {
  
  /**
   * ライセンスを設定する
   */
  void setLicense(License lic);
  
  /**
   * ライセンスを取得する。
   */
  License getLicense();
}
