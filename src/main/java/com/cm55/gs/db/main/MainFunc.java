package com.cm55.gs.db.main;

/**
 * 機能の抽象クラス
 * 
 * 機能はFuncHolderオブジェクトの中に格納される。
 * 
 * @see FuncHolder
 * 
 */
public abstract class MainFunc {

  /**
   * 機能の権限を示す。
   * 
   *
   */
  public static enum Permission {
    NONE,
    REGISTER,
    ROOT;
  }

  /**
   * プログラムID
   */
  protected final String name;

  /**
   * 機能の既定タイトル
   */
  protected final String defaultTitle;

  /**
   * 機能の権限
   */
  protected final Permission permission;

  /**
   * コンストラクター
   * 
   * @param name プログラムID
   * @param defaultTitle 既定のタイトル
   * @param permission 機能の権限
   */
  public MainFunc(String name, String defaultTitle, Permission permission) {
    this.name = name;
    this.defaultTitle = defaultTitle;
    this.permission = permission;
  }

  /**
   * プログラムIDを返す
   * 
   * @return プログラムID
   */
  public String getName() {
    return name;
  }

  /**
   * 機能の既定タイトルを返す
   * 
   * @return 既定のタイトル
   */
  public String getDefaultTitle() {
    return defaultTitle;
  }

  /**
   * 機能の権限を返す
   * 
   * @return 機能の権限
   */
  public Permission getPermission() {
    return permission;
  }

  /**
   * 当該機能の有効無効を返す。
   * 
   * 既定ではtrueを返す。
   * 
   * @return 有効無効。
   */
  public boolean isEnabled() {
    return true;
  }

  /**
   * 当該機能の実処理を行う。
   */
  public abstract void execute();

}
