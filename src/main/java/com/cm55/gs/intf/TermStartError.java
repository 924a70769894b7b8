/*
 * Fixed set of reasons a terminal could not start, each with a display message and a fatal flag.
 * The constructors are private, so only the six constants declared here are created in this code.
 */
package com.cm55.gs.intf;

import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * 端末が開始できなかったエラー情報。
 *
 */
@Persistent
public class TermStartError implements Serializable {

  private static final long serialVersionUID = 1L;

  // 致命的エラーであることを示す値
  private static final boolean ALWAYS_FATAL = true;
  
  /**
   * The one-argument constructor sets fatal to false, so ALREADY_ONLINE and IDENT_MISMATCH are the
   * non-fatal ones; the other four pass ALWAYS_FATAL.
   */
  public static final TermStartError PROGRAM_BUG = new TermStartError("呼び出し順序違いなどのプログラムバグです", ALWAYS_FATAL); 
  public static final TermStartError ALREADY_ONLINE = new TermStartError("この端末は既にオンラインです（二重起動の可能性）");
  public static final TermStartError IDENT_MISMATCH = new TermStartError("端末識別子不一致です（別パソコンでインストール操作された可能性）");
  public static final TermStartError TERMINAL_LICENSE_SHORTAGE = new TermStartError("拠点の端末ライセンス数不足です", ALWAYS_FATAL);
  public static final TermStartError IP_PATTERN_MISMATCH = new TermStartError("ライセンスされた拠点IPパターンと一致しません", ALWAYS_FATAL);
  public static final TermStartError NO_SITE_LICENSE = new TermStartError("拠点ライセンスがありません", ALWAYS_FATAL);
  
  
  private final String message;
  public final boolean fatal; 

  private TermStartError(String message) {
    this(message, false);
  }
  
  private TermStartError(String message, boolean fatal) {
    this.message = message;
    this.fatal = fatal;
  }
  
  @Override
  public String toString() {
    // Only the message is shown; the fatal flag is read directly from the public field.
    return message;
  }
}
