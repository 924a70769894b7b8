package com.cm55.gs.swt.export3;

/**
 * 出力される帳票の用紙設定を保持するインタフェース。
 */
public interface PaperLayout {

  /** 左マージン */
  public static final float MARGIN_LEFT = 20f;

  /** 上マージン */
  public static final float MARGIN_TOP = 10f;

  /** 右マージン */
  public static final float MARGIN_RIGHT = 10f;

  /** 下マージン */
  public static final float MARGIN_BOTTOM = 10f;

  /** 用紙横サイズ（mm） */
  public static final float PAGE_WIDTH = 210f;

  /** 用紙縦サイズ（mm） */
  public static final float PAGE_HEIGHT = 297f;

  /** ヘッダ上端とデータ上端との間隔(mm) */
  public static final float HEADER_SPACING = 3f;

  /** データ下端とフッタ上端との間隔(mm) */
  public static final float FOOTER_SPACING = 5f;

}
