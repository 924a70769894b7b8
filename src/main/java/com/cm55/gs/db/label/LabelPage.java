/*
 * Places labels one after another onto pages. Each draw starts a page if needed, converts the grid
 * position from RepeatLabel into device units using the dpi, draws at that point plus the offset,
 * and ends the page once every grid cell is used. Subclasses supply startPage and endPage. Callers
 * use flush at the end to emit a partly filled page.
 */
package com.cm55.gs.db.label;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * １ページ分のラベルを生成するための抽象クラス。
 * <p>
 * 縦横に印刷可能枚数が取られており、それを越えると次の枚に印刷される
 * 
 */
public abstract class LabelPage {
  private static final Logger log = LoggerFactory.getLogger(LabelPage.class);

  /**
   * Positions are converted by dpi times position divided by this value.
   */
  static private final float UNIT_MM = 25.4f;

  /** 原点x座標 */
  private int offX;

  /** 原点y座標 */
  private int offY;

  /**
   * 繰り返しラベル定義
   */
  private RepeatLabel repeat;

  /**
   * 印刷用紙のDpi(x)
   */
  private int dpiX;

  /**
   * 印刷用紙のDpi(y)
   */
  private int dpiY;

  /**
   * ページ開始処理を行ったかどうか
   */
  private boolean pageStarted;

  /**
   * 現在印刷すべきラベルのインデックス
   */
  private int currentIndex;

  /**
   * コンストラクタ
   */
  public LabelPage(int offX, int offY, RepeatLabel repeat, int dpiX, int dpiY) {
    this.offX = offX;
    this.offY = offY;
    this.repeat = repeat;
    this.dpiX = dpiX;
    this.dpiY = dpiY;
    if (log.isTraceEnabled()) log.trace("Created " + offX + ", " + offY + ", " + repeat + ", " + dpiX + ", " + dpiY);
  }

  /**
   * 描画
   * 
   * @param drawer ラベル描画インターフェイス。
   */
  public void draw(Drawer drawer) {
    if (log.isTraceEnabled()) {
      log.trace("push " + drawer);
    }
    ensurePageStarted();
    // Without a repeat layout, every label is drawn at the raw offset on a page of its own.
    if (repeat == null) { // １ラベルのとき
      drawer.draw(offX, offY, 1);
      endPage(); // １ラベルなのでendPage
      pageStarted = false; // 次のときにstartPageが走る
      return;
    }

    // Example: dpiX 300 and xOf 50.0 give 300*50/25.4, about 590.55, which rounds to 591.
    int x = (int) Math.round(dpiX * repeat.xOf(currentIndex) / UNIT_MM);
    int y = (int) Math.round(dpiY * repeat.yOf(currentIndex) / UNIT_MM);

    if (log.isTraceEnabled()) { // TRACEであれば座標表示
      log.trace("  " + currentIndex + ", " + (offX + x) + ", " + (offY + y));
    }

    // 描画する
    drawer.draw(offX + x, offY + y, 1);

    currentIndex++; // 現在のインデックスを＋

    // After the last grid cell, the page is ended and the index is reset, so the next draw starts
    // a new page at cell 0.
    if (currentIndex >= repeat.count()) { // 現在のページ分のラベルが終了したら
      endPage(); // ページ終了
      pageStarted = false; // 次のときにstartPageが走る
      if (log.isTraceEnabled()) log.trace("endPage");
      currentIndex = 0; // 現在インデックスをクリアする。
    }
  }

  /**
   * ページ印刷する
   */
  public void flush() {
    // ページ開始していないときは何もしない。
    if (!pageStarted) return;
    // ページ終了の指示を出す。
    endPage();
  }


  /**
   * ページが開始されていなければ開始する。
   */
  public void ensurePageStarted() {
    if (!pageStarted) {
      startPage();
      pageStarted = true;
      if (log.isTraceEnabled()) log.trace("startPage");
    }
  }

  /**
   * ページを開始する
   */
  protected abstract void startPage();

  /**
   * 現在のページ印刷処理
   */
  protected abstract void endPage();
}
