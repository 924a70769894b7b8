/*
 * Groups the application's fixed identification constants with a small serializable holder of the
 * database version. The static constants are compile-time values, so classes that use them get the
 * values copied in when they are compiled. A deserialized Version instance, by contrast, keeps the
 * databaseVersion it was written with, not the current constant.
 */
package com.cm55.gs;

import com.cm55.util.Bound;
import com.cm55.util.Persistent;

import java.io.Serializable;

/**  全システムで共通のバージョン情報。
 * PROTOCOL_VERSION...プロトコルが変化したら更新
 * DATABASE_VERSION...データベースが変化したら更新
 * SYSTEM_VERSION...その他の部分が変化したら更新
*/
@Persistent
final public class Version implements Serializable {
  
  //////////////////////////////////////////////////////////////////////
  //
  // クラスメソッドでアクセスする定数値
  //
  //////////////////////////////////////////////////////////////////////
  
  /** アプリケーション名称 */
  @Bound
  public static final String APPLICATION_NAME = "商品スタッフII";
  
  /** システムバージョン...3つの値を.で区切ったもの */
  @Bound
  public static final String SYSTEM_VERSION = "1.40.14";


  /** データベースバージョン */
  @Bound
  public static final int DATABASE_VERSION = 542;

  /** プロトコルバージョン */
  @Bound
  public static final int PROTOCOL_VERSION = 107;

  /** クライアントで必要とするJavaのバージョン */
  @Bound
  public static final String REQUIRED_JAVA_VERSION = "1.5";

  /** ベンダ名称 */
  @Bound
  public static final String VENDOR_NAME = "Example Vendor Inc.";

  //////////////////////////////////////////////////////////////////////
  //
  // インスタンスメソッドを使用する場合
  //
  //////////////////////////////////////////////////////////////////////
  
  private static final long serialVersionUID = 1L;

  /** 
   * データベースバージョン。
   */
  public int databaseVersion = DATABASE_VERSION;


  /**
   * Reports only databaseVersion, the sole instance field, so two instances that print the same
   * may still differ from the running constant.
   */
  public String toString() {
    return
      "databaseVersion:"      + databaseVersion;
  }



}
