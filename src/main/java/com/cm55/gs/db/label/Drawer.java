/*
 * Base for label drawing elements that each carry a position and a size and draw at a given
 * offset. CompositeDrawer groups children and widens its own bounds each time a child is added, so
 * they cover the children seen so far. Drawing a composite passes the same offset to each child.
 */
package com.cm55.gs.db.label;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 描画を行う抽象クラス。
 * 位置・サイズを保持する。
 */
public abstract class Drawer {

  /** ロガー */
  private static final Logger LOG = LoggerFactory.getLogger(Drawer.class);

  /** X座標 */
  protected int posX;

  /** Y座標 */
  protected int posY;

  /** 幅 */
  protected int drawWidth;

  /** 高さ */
  protected int drawHeight;

  public int getX() {
    return posX;
  }

  public int getY() {
    return posY;
  }

  public int getWidth() {
    return drawWidth;
  }

  public int getHeight() {
    return drawHeight;
  }
  
  public void move(int xx, int yy) {
    // Shifts the position by a relative amount and leaves the size unchanged.
    posX += xx;
    posY += yy;
  }

  public Drawer() {
  }

  public Drawer(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  public Drawer(int x, int y, int w, int h) {
    this(x, y);
    this.drawWidth = w;
    this.drawHeight = h;
  }

  /**
   * 描画
   * 
   * @param x 描画位置X
   * @param y 描画位置Y
   * @param number 印刷枚数。実装で用いない場合あり。
   */
  public abstract void draw(int x, int y, int number);

  public String toString() {
    return "Drawer " + posX + ", " + posY + ", " + drawWidth + ", " + drawHeight;
  }

  /** 何も描画しないDrawer */
  public static final Drawer NONE = new Drawer() {
    // Shared instance that has zero bounds and draws nothing.
    public void draw(int x, int y, int number) {
    }
  };

  /** 複合的な描画。複数のDrawerを保持し、その領域を合成する */
  public static class CompositeDrawer extends Drawer {

    private List<Drawer> children = new ArrayList<Drawer>();

    /**
     * このコンテナにDrawerを追加。位置や大きさの情報はこのたびに更新。
     * 
     * @param drawer 追加するDrawer
     */
    public void add(Drawer drawer) {
      if (LOG.isTraceEnabled()) LOG.trace("add " + drawer);

      // コンテナ領域を計算
      if (children.size() == 0) {
        // The first child sets the bounds outright, so the default zeros do not stretch them.
        this.posX = drawer.posX;
        this.posY = drawer.posY;
        this.drawWidth = drawer.drawWidth;
        this.drawHeight = drawer.drawHeight;
      } else {
        int endX = Math.max(this.posX + drawWidth, drawer.posX + drawer.drawWidth);
        int endY = Math.max(this.posY + drawHeight, drawer.posY + drawer.drawHeight);

        // Each later child can only move the origin up or left, never down or right.
        this.posX = Math.min(this.posX, drawer.posX);
        this.posY = Math.min(this.posY, drawer.posY);
        this.drawWidth = endX - this.posX;
        this.drawHeight = endY - this.posY;
      }
      children.add(drawer);
      if (LOG.isTraceEnabled()) LOG.trace(" ... " + this);
    }

    public void draw(int x, int y, int number) {
      // Each child gets the same offset and a count of 1, whatever number is passed in, so the
      // children's own positions carry the layout.
      for (Drawer p : children) p.draw(x, y, 1);
    }
  }
}
