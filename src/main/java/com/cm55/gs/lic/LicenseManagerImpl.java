/*
 * Loads, fetches and installs the application's current License, holding it in the injected
 * LicenseKeeper. At startup, loadLicenseFile prefers a fixed license file and otherwise restores
 * the DynLicense saved in the database. Server responses from injectProductId, updateDynLicense,
 * autoLicenseCheck and applyLines all go through applyResponse, which builds a DynLicense, saves
 * it and installs its License. The public methods that change the license are synchronized on this
 * singleton. Every path installs License.createInvalid() rather than null when no license is
 * available.
 */
package com.cm55.gs.lic;

import com.cm55.gs.License;
import com.cm55.gs.License.LicenseCategory;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.gs.lic.client.RequestParams;
import com.cm55.gs.lic.client.RequestProcessor;
import com.cm55.gs.lic.client.Response;
import com.cm55.gs.lic.client.RequestParams.LicenseRequest;
import com.cm55.gs.server.primary.PrimarySessionBuilder;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.google.inject.ImplementedBy;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

/**
 * ライセンス処理のメインとなるクラス。アプリ起動時、ライセンス受信時など。
 *
 */
@Singleton
public class LicenseManagerImpl implements LicenseManager { 

  private static final Logger LOG =
    LoggerFactory.getLogger(LicenseManagerImpl.class);
  
  /**
   * データベースアクセスクラス内部インターフェース
   *
   */
  @ImplementedBy(DbAccessImpl.class)
  public interface DbAccess {
    <T> void saveObject(T object);
    <T> T loadObject(Class<T> clazz, boolean throwsIt);
  }
  
  /**
   * データベースアクセスクラス具象
   *
   */
  public static class DbAccessImpl implements DbAccess {
    public <T> void saveObject(T object) {
      // Each call opens its own session on the primary database and closes it in finally, even
      // when storing fails.
      Session session = AppContext.database.createSession(new PrimarySessionBuilder());
      try {
        DbUtil.setInstance(session, object);
        session.lockTable(null);
      } finally {
        session.close();
      }
    }
    public <T> T loadObject(Class<T> clazz, boolean nullError) {
      Session session = AppContext.database.createSession(new PrimarySessionBuilder());
      try {
        return DbUtil.getInstance(session, clazz, nullError);
      } finally {
        session.close();
      }
    }
  }
  
  @Inject DbAccess dbAccess;
  @Inject LicenseKeeper licenseHolder;
  
  /**
   * ロードする。
   */
  public void loadLicenseFile(File fixedLicFile) {
    if (LOG.isTraceEnabled()) LOG.trace("loadFixedLicense");
    // Three cases fall back to the dynamic license stored in the database: a null file, a null
    // result from License.load, or an exception while reading.
    if (fixedLicFile != null) {
      try {
        License license = License.load(fixedLicFile);
        if (license != null) {
          licenseHolder.setLicense(license);
          return;
        }
      }  catch (Exception e1) {
          LOG.error("Could not read license file:" + fixedLicFile);
      }
    }
    // データベースから読み込む。
    DynLicense dynLicense = dbAccess.loadObject(DynLicense.class, false);
    // Unlike in refreshLicense, an exception from the database load is not caught here and reaches
    // the caller.
    License license = null;
    if (dynLicense != null) license = dynLicense.getLicense();
    applyLicense(license);        
  }
    
  /**
   * @see com.cm55.gs.lic.LicenseManager#injectProductId(java.lang.String, java.lang.String)
   */
  @Override
  public synchronized void injectProductId(String productId, String email)  {
    if (LOG.isTraceEnabled()) LOG.trace("injectProductId " + productId + ", " + email);
    // The result of getLicense is dereferenced, so a license must already be installed. A FIXED
    // license is refused because it needs no server license.
    if (licenseHolder.getLicense().getCategory() == LicenseCategory.FIXED) throw new RuntimeException("固定ライセンスです。ライセンス取得の必要はありません。");
    RequestProcessor proc = processorProvider.get();
    
    Response res;
    try {
      // Sends update number 0 rather than the held license's update number. Only IOException is
      // wrapped with the site name; failures inside applyResponse reach the caller unchanged.
      res = proc.sendRequest(new LicenseRequest(productId, 0));
      if (LOG.isTraceEnabled()) LOG.trace("response " + res); 
    } catch (IOException ex) {
        throw new RuntimeException(proc.getLicenseSite() + " に接続できません：" + ex.getMessage());
    }
    if (!res.isOk()) throw new RuntimeException(res.getErrorMessage());
    applyResponse(res);
  }

  /**
   * 動的ライセンスを更新する.
   * 現在のライセンスが固定ライセンスの場合、または製品IDが未定義の場合は例外を発する。
   */
  @Override
  public synchronized void updateDynLicense() {
    if (LOG.isTraceEnabled()) LOG.trace("updateDynLicense");

    // ライセンス設定を取得し、固定ライセンスの場合は例外を発する。
    License lic = licenseHolder.getLicense();
    if (lic.getCategory() == LicenseCategory.FIXED || lic.getProductId() == null) {
      throw new RuntimeException("動的ライセンスではないか、製品IDが指定されていません。");
    }

    RequestProcessor proc = processorProvider.get();
    try {
      RequestParams req = new LicenseRequest(lic.getProductId(), lic.getUpdateNo());
      Response res = proc.sendRequest(req);
      if (!res.isOk()) {
        throw new RuntimeException(res.getErrorMessage());
      }
      applyResponse(res);
    } catch (Exception ex) {
      throw new RuntimeException("ライセンスサーバに接続できません：" + ex.getMessage());
    }
  }

  /**
   * @see com.cm55.gs.lic.LicenseManager#applyLines(java.lang.String[])
   */
  @Override
  public synchronized void applyLines(String[] lines) {
    applyResponse(new Response(lines));
  }

  
  /**
   * 自動ライセンスチェックを行う。
   * @return ライセンスをチェックした場合はtrue。チェックせず、次回再度チェックすべき場合はfalse。
   */
  @Override
  public synchronized boolean autoLicenseCheck() {
    if (LOG.isTraceEnabled()) LOG.trace("autoLicenseCheck");

    // 固定ライセンス、製品IDが未定義の場合は処理なし
    License lic = licenseHolder.getLicense();
    // Returns true here so that LicenseChecker records the day as checked and does not retry.
    if (lic.getCategory() == LicenseCategory.FIXED || lic.getProductId() == null) {
      if (LOG.isTraceEnabled()) LOG.trace("Category FIXED or no ProductId");
      return true;
    }

    // ライセンスチェック処理を行う
    if (LOG.isTraceEnabled()) LOG.trace("check Dynamic License");
    RequestProcessor proc = processorProvider.get();
    try {
      RequestParams req = new LicenseRequest(lic.getProductId(), lic.getUpdateNo());
      Response res = proc.sendRequest(req);
      // Returns false, leaving the current license in place, in three cases: a non-OK response, a
      // network error, or a failure while applying, such as a bad signature. The caller then
      // retries on a later pass.
      if (!res.isOk()) return false;
      applyResponse(res);
      return true;
    } catch (Exception ex) {
      if (LOG.isTraceEnabled()) LOG.trace("Could not connect");
      return false;
    }
  }

  @Override
  public synchronized void refreshLicense() {
    
    // 現在のライセンス取得
    License oldLic = licenseHolder.getLicense();
    // 固定ライセンスは何もしない
    if (oldLic.getCategory() == LicenseCategory.FIXED) return;
        
    // 新たなライセンスを設定する。データベースにあればそれを、無ければnullをセットする。
    DynLicense dynLicense;
    try {
      dynLicense = dbAccess.loadObject(DynLicense.class, false);
    } catch (Exception e) {
      // If reading the database fails, the current license stays installed.
      return;
    }
    License newLic = null;
    if (dynLicense != null)  newLic = dynLicense.getLicense();
    applyLicense(newLic);
  }
  
  // responseをライセンスに反映させる
  private synchronized void applyResponse(Response res) {
    if (LOG.isTraceEnabled()) LOG.trace("setDynLicense " + res);
    // The DynLicense constructor checks the signature and throws before anything is saved or
    // installed, so lines that fail verification are never stored.
    DynLicense newDynLicense = new DynLicense(res);
    License newLicense = newDynLicense.getLicense();
    try {
      // A failed save is ignored. The new license is still installed in memory, but the database
      // keeps its earlier contents for later loads.
      dbAccess.saveObject(newDynLicense);
    } catch (Exception ex) {
      // 保存に失敗しても無視する
    }
    applyLicense(newLicense);
  }

  
  private void applyLicense(License license) {
    // Null becomes an invalid license, so the holder never receives null from this class.
    if (license == null) license = License.createInvalid();
    licenseHolder.setLicense(license);
  }
  
  @Inject Provider<RequestProcessor> processorProvider;
}
