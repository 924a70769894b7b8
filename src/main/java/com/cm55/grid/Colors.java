/*
 * Caches SWT colors by RGB triple, so each distinct triple creates one Color, and the fixed colors
 * below are built through that cache when the class loads. System colors come from a display set
 * by setDisplay, which must run before getSystemColor.
 */
package com.cm55.grid;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class Colors {

  /**
   * Entries are never removed, so cached colors stay for the life of the program.
   */
  static final Map<RgbKey, Color> colorCache = new HashMap<RgbKey, Color>();

  public final static Color
    COLOR_YELLOW = rgb(255, 255, 0),
    COLOR_LIGHT_YELLOW = rgb(255, 255, 204),
    COLOR_WHITE = rgb(255, 255, 255),
    COLOR_BLACK = rgb(0, 0, 0),
    COLOR_RED = rgb(255, 0, 0),
    COLOR_LIGHT_CYAN = rgb(221, 255, 255),
    COLOR_PINK = rgb(255, 204, 255),
    COLOR_LIGHT_GREEN = rgb(144, 238, 144),
    COLOR_GREEN = rgb(0, 128, 0),
    COLOR_GRAY = rgb(128, 128, 128),
    // 用途別の色
    GAP = COLOR_GRAY,                          // グリッドのセル間
    EDITABLE_BORDER = rgb(0, 0, 255),          // 編集可能セルの枠
    ARROW = COLOR_BLACK,                       // ソート矢印
    HIGHLIGHT = rgb(255, 128, 0),              // 強調する文字・セルの背景（白地の文字にも黒字の背景にも読める橙）
    RETURNED_BACKGROUND = COLOR_PINK,
    ALERT = COLOR_RED,
    WARNING = COLOR_RED,
    ERROR = COLOR_RED,
    CAUTION = COLOR_RED,
    NEGATIVE = COLOR_RED,                      // 負・赤伝の文字
    REVERSE_FOREGROUND = COLOR_RED,
    RETURNED_FOREGROUND = COLOR_RED,
    AMOUNT_FOREGROUND = rgb(0, 0, 160),
    STATUS_TEXT = COLOR_GREEN
    ;

  /** 交互の行の背景色 */
  public final static Color[] ROW_COLORS = { COLOR_WHITE, COLOR_LIGHT_CYAN };

  public static Color rgb(int red, int green, int blue) {

    RgbKey key = new RgbKey(red, green, blue);
    Color color = colorCache.get(key);
    // A repeated triple returns the same Color instance.
    if (color != null) return color;

    color = new Color(null, red, green, blue);
    colorCache.put(key, color);
    return color;
  }

  private static class RgbKey {

    int red, green, blue;

    private RgbKey(int r, int g, int b) {
      this.red = r;
      this.green = g;
      this.blue = b;
    }

    @Override public int hashCode() {
      // The sum collides often: (255,0,0) and (0,255,0) both hash to 255. equals still tells them
      // apart.
      return red + green + blue;
    }

    @Override public boolean equals(Object o) {
      if (!(o instanceof RgbKey)) return false;
      RgbKey that = (RgbKey) o;
      if (this.red == that.red && this.green == that.green && this.blue == that.blue) return true;
      return false;
    }

  }
  private static Display display;


  /**
   * Display指定
   */
  public static void setDisplay(Display display) {
    Colors.display = display;
  }

  /**
   * システム色を得る。RGBではなく、システム色SWT.COLOR_XXXXで。
   * @param colorCode システム色コード。SWT.COLOR_RED等。
   */
  public static Color getSystemColor(int colorCode) {
    // display must have been set through setDisplay first.
    return display.getSystemColor(colorCode);
  }
}
