/*
 * Defines the layout parameter constants used with placers, packing horizontal and vertical
 * settings into separate bit fields of one int.
 */
package com.cm55.ui;

/**
 * 各種Placerと使用するレイアウトパラメータ
 */
public interface Placeable extends LayoutItem {

  public static final int STATE_0 = 0;
  public static final int STATE_1 = 1;
  public static final int STATE_2 = 2;
  public static final int STATE_3 = 3;

  /** 水平方向のアラインメントのマスク */
  public static final int HORIZONTAL             = 15;

  /** 垂直方向のアラインメント指定 */
  public static final int ALIGN_DEFAULT  = 0; // Default
  /**
   * Vertical values occupy bits 4 to 7 (16, 32, 48), all inside the VERTICAL mask 240, which is
   * binary 11110000.
   */
  public static final int ALIGN_TOP         = 16; // Top
  public static final int ALIGN_CENTER          = 32; // Center
  public static final int ALIGN_BOTTOM       = 48; // Bottom
  public static final int VERTICAL             = 240;

  /** ラベルの方向に関するもの */
  public static final int SIDE_NONE = 0;
  /**
   * LEFT and RIGHT fall in the low bits and TOP and BOTTOM in bits 4 and 5, so one side from each
   * axis can be ORed together. For example, BOTTOM_LEFT = 32|1 = 33.
   */
  public static final int SIDE_LEFT = 1;
  public static final int SIDE_RIGHT = 2;
  public static final int SIDE_TOP = 1 << 4;
  public static final int SIDE_BOTTOM= 1 << 5;

  public static final int BOTTOM_LEFT = SIDE_BOTTOM | SIDE_LEFT;
  public static final int BOTTOM_RIGHT = SIDE_BOTTOM | SIDE_RIGHT;
  public static final int TOP_LEFT = SIDE_TOP | SIDE_LEFT;
  public static final int TOP_RIGHT = SIDE_TOP | SIDE_RIGHT;


}
