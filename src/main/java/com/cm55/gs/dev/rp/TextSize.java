/*
 * Character sizes of receipt text: normal, double width, double height, and both doubled.
 */
package com.cm55.gs.dev.rp;

/**
 * レシート文字サイズ
 */
public enum TextSize {
  /** 標準 */
  NORMAL,
  /** 横倍角 */
  WIDE,
  /** 縦倍角 */
  TALL,
  /** 縦横倍角 */
  BIG;
}
