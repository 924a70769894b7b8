/*
 * Operations for loading, fetching, applying and periodically checking the application's license.
 * Guice binds the interface to LicenseManagerImpl through @ImplementedBy, so injecting
 * LicenseManager yields that singleton.
 */
package com.cm55.gs.lic;

import com.google.inject.ImplementedBy;

@ImplementedBy(LicenseManagerImpl.class)
public interface LicenseManager {

  void loadLicenseFile(java.io.File fixedLicFile);

  /**
   * 製品IDを設定する. 
   * @param productId プロダクトID
   * @throws RuntimeException
   */
  void injectProductId(String productId, String unlockingKey) throws RuntimeException;

  /**
   * 動的ライセンスをサーバから更新して適用する。まだ動的ライセンスがない場合、ライセンスがない場合、ネットワークエラーなどの場合、例外が発せられる。
   */
  void updateDynLicense();

  /**
   * サーバーからのレスポンスを適用する。
   */
  void applyLines(String[] lines);

  /**
   * ライセンスを自動的にチェックする。
   */
  boolean autoLicenseCheck();

  void refreshLicense();

}
