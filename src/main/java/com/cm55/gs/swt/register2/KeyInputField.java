/*
 * A text field for register input that takes over every key press and turns keys into events. The
 * escape key gives an EscapedEvent. A configured single key typed into an empty field gives a
 * SingleKeyEvent. An end key that closes a non-empty entry gives a TextEvent or a
 * TerminatedTextEvent. What is accepted depends on the current InputMode: with no mode only escape
 * works, SimpleInputMode allows only single keys, TextMode allows typed text, and NumberMode also
 * checks that the text parses as a number. keyPressed decides whether a key reaches the widget,
 * and verifyText then vets the resulting text. The Manken key fills in ten-thousand amounts, and
 * the updating and mankenCount fields keep those programmatic edits out of verifyText.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.KeyCode;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextEdit;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * バーコードや数値等を入力する機能付き。<br>
 * モード情報、シングルキー入力指定がある。
 */
public class KeyInputField extends TextEdit {
  private static final Logger logger = LoggerFactory.getLogger(KeyInputField.class);

  /**
   * ESCキーが押されたとみなされるキー。これを、{@link KeyCode}以外のキーに変更できる。
   * 未設定の場合、ESCとする。
   */
  public KeyCode escapeKey = KeyCode.ESC;
  
  /**
   * While this is null, no key triggers pressMankenKey, because keyPressed compares it by identity
   * with a decoded key that is never null at that point.
   */
  public KeyCode procedureKey = null; // Replaces Manken key.<br>マンケンキーの代替

  /** 入力モード。入力モードがセットされていない場合、入力は受け付けない */
  protected InputMode mode;
  
  public KeyInputField() {
    tabTraversal = false;
    imeMode = 0;
  }

  @Override
  public Control createControl(Composite parent) {
    Control result = super.createControl(parent);
    // Key presses on the widget are routed to keyPressed, which decides whether each key is let
    // through.
    result.addKeyListener(new KeyListener() {
      @Override public void keyReleased(KeyEvent e) {
      }
      @Override public void keyPressed(KeyEvent e) {
        KeyInputField.this.keyPressed(e);
      }
    });
    return result;
  }
  
  /** 入力モードを設定 */
  public void setMode(InputMode mode) {
    this.mode = mode;
    // Switching modes discards any half-typed text left over from the previous mode.
    mankenCount = 0;
    clearText();
  }

  /** 一時的に自動編集を行っている場合のtrue。その間はverifyTextの呼び出しを無視する */
  private boolean updating;

  /**
   * Number of digit keys still to be taken as Manken digits. pressMankenKey sets it to 4,
   * insertMankenDigit lowers it by one, and any dispatched InputEvent resets it to 0.
   */
  private int mankenCount = 0;

  @Override protected void verifyText(VerifyEvent e) {
    if (logger.isTraceEnabled()) logger.trace("verifyText "+e.character);
    // Edits made by clearText, pressMankenKey and insertMankenDigit set updating, so they bypass
    // all of these checks.
    if (updating) return;
    // While Manken digits are pending, no typed text reaches the field; digits are routed through
    // insertMankenDigit instead.
    if (mankenCount > 0) {
      if (logger.isTraceEnabled()) logger.trace("mankenChars "+mankenCount+", do nothing");
      e.doit = false;
      return;
    }
    if (logger.isTraceEnabled()) logger.trace("mode:"+mode);
    
    // テキストモードでない場合は入力を受け付けない
    if (!(mode instanceof TextMode)) {
      e.doit = false;
      return;
    }
    e.doit = true;

    // 該当のキーイベントをテキストに通した場合のテキストを得る
    String textAfter = buildInsertedText(e, (TextMode)mode);
    if (textAfter.length() == 0) return;

    // Example: with text 12 in integer mode, typing a gives 12a, which Long.parseLong rejects, so
    // the key is refused with a beep; a lone leading minus also fails to parse. Decimal mode uses
    // Double.parseDouble, so 1. is accepted.
    if (mode instanceof NumberMode) {
      if (logger.isTraceEnabled()) logger.trace("IntegerMode");
      NumberMode im = (NumberMode)mode;
      try {
        if (im.decimal) {
          double l = Double.parseDouble(textAfter);
          // Negative values are refused unless allowNegative is set.
          if (l < 0 && !im.allowNegative) {
            beep();
            e.doit = false;
          }
        } else {
          long l = Long.parseLong(textAfter);
          if (l < 0 && !im.allowNegative) {
            beep();
            e.doit = false;
          }
        }

      } catch (Exception ex) {
        beep();
        e.doit = false;
      }
    }
  }

  /**
   * Builds the text the field would hold after the edit: a selected range from start to end is
   * replaced, otherwise the character is inserted at start. Example: text 123 with start 1, end 2
   * and character 9 gives 193, while start 1 and end 1 give 1923.
   */
  protected String buildInsertedText(VerifyEvent e, TextMode textMode) {
    String text = getText();
    if (logger.isTraceEnabled()) {
      logger.trace("text ["+text+"] "+e.start+", "+e.end);
    }
    String left, right;
    if (e.start < e.end) {
      left = text.substring(0, e.start);
      right = text.substring(e.end);
    } else {
      left = text.substring(0, e.start);
      right = text.substring(e.start);
    }
    if (logger.isTraceEnabled()) logger.trace("left["+left+"], right["+right+"]");
    return left+e.character + right;
  }

  @Override protected void beep() {
    MessageDialogs.beep(control);
  }

  protected void keyPressed(KeyEvent e) {
    if (logger.isTraceEnabled()) logger.trace("keyPressed() keyCode:"+e.keyCode+", character:"+Integer.toHexString(e.character));
    
    // とりあえずキーイベントは横取りしておく
    e.doit = false;
    
    // Because doit starts out false, a key reaches the widget, and through it verifyText, only
    // when the final statement of this method re-enables it.
    KeyCode key = null;

    // A zero keyCode means only the character is known. Only the digits 0 to 9 and carriage return
    // are mapped, so any other such character ends with key null and a beep.
    if (e.keyCode == 0) {
      if (logger.isTraceEnabled()) logger.trace(" keyCode==0");
      // A character with any bit set above the low byte turns the IME off and is rejected.
      if ( (e.character & 0xff00) != 0) {
        getShell().setImeInputMode(SWT.NONE);
        beep();
        return;
      }
      switch (e.character) {
        case '0': key = KeyCode.CHAR_0; break;
        case '1': key = KeyCode.CHAR_1; break;
        case '2': key = KeyCode.CHAR_2; break;
        case '3': key = KeyCode.CHAR_3; break;
        case '4': key = KeyCode.CHAR_4; break;
        case '5': key = KeyCode.CHAR_5; break;
        case '6': key = KeyCode.CHAR_6; break;
        case '7': key = KeyCode.CHAR_7; break;
        case '8': key = KeyCode.CHAR_8; break;
        case '9': key = KeyCode.CHAR_9; break;
        case '\r': key = KeyCode.ENTER; break;
      } 
    } else {
      if (logger.isTraceEnabled()) logger.trace(" keyCode!=0");
      key = KeyCode.fromKeyCode(e.keyCode);
      if (logger.isTraceEnabled()) logger.trace(" keyCode:"+e.keyCode+", key:"+key);
    }
    if (key == null) {
      if (logger.isTraceEnabled()) logger.trace(" key is null");
      beep();
      return;
    }
    
    // ESCキーを押された場合、エスケープイベント
    if (key == escapeKey) {
      // The escape check comes before the mode check, so escape clears the field and fires
      // EscapedEvent even when no mode is set.
      clearText();
      dispatch(new EscapedEvent());
      return;
    }
    
    if (mode == null) {
      if (logger.isTraceEnabled()) logger.trace(" no mode");
      beep();
      return;
    }
    
    // 文字列入力が行われていない場合でかつ、シングルキーが押された場合には、SingleKeyEvent
    if (getText().length() == 0) {
      // Single keys fire only on an empty field; once text has been typed, the same key falls
      // through and is handled as input or as an end key.
      if (logger.isTraceEnabled()) logger.trace(" no text, try processing single key "+key);
      // シングルキーならば
      if (mode.singleKeys.contains(key)) {
        if (getText().length() > 0) {
          beep();
          clearText();
          return;
        }
        if (logger.isTraceEnabled()) logger.trace("SingleKeyEvent");
        dispatch(new SingleKeyEvent(key));
        return;
      }
    }
    
    // 以降、テキストモードのみ
    if (!(mode instanceof TextMode)) {
      // Modes other than TextMode ignore keys that are not single keys silently, without a beep.
      if (logger.isTraceEnabled()) logger.trace(" not a text mode");
      return;
    }
    
    if (logger.isTraceEnabled()) logger.trace("textMode procedure "+(procedureKey == key)+","+mankenCount);
    TextMode textMode = (TextMode)mode;

    // Every press of the procedure key goes to pressMankenKey, even while Manken digits are still
    // pending.
    if (procedureKey == key) {
      pressMankenKey();
      return;
    }
    
    // While Manken digits are pending, digit keys go to insertMankenDigit and other keys fall
    // through to the end key check.
    if (mankenCount > 0) {
      // If there is Manken key input in progress, all other character input switches to Manken key input.<br>
      // 万券キーの入力中である場合、他の一切の文字入力は万券キーの入力に切り替わる
      char ch = key.character;
      if ('0' <= ch && ch <= '9') {
        insertMankenDigit(ch);
        return;
      }
    }
    
    // 終了キーの場合
    if (textMode.endKeys.contains(key)) {
      // An end key on an empty field only beeps. Otherwise the text is captured and the field is
      // cleared before dispatch, so listeners see an empty field.
      String text = getText();
      
      // 入力が一文字も行われていない場合、終了イベントは発生しない。ビープ音を発する
      if (text.length() == 0) {
        beep();
        return;
      }
      
      // 取り敢えず、一旦クリア
      clearText();
      
      // 該当するモードがnumberであれば、まず、それが数値かどうかを確認する
      if (mode instanceof NumberMode) {
        NumberMode nm = (NumberMode)mode;
        try {
          if (nm.decimal) Double.parseDouble(text);
          else Long.parseLong(text);
          
        // ここに来るのは、数値として解析不可能な何か異常な内容が入った場合である
        } catch (Exception ex) {
          assert(false);
        }
      // 数値入力モードではない場合、TextEvent
      } else {    
        dispatch(new TextEvent(text, key));
        return;
      }
      
      // NumberMode entries are dispatched as TerminatedTextEvent and other text modes as
      // TextEvent; both carry the text and the end key that finished it.
      dispatch(new TerminatedTextEvent(text, key));
      return;
    }
    // Keys with no character, and any key while Manken digits are pending, are swallowed; all
    // other keys are allowed through and then checked by verifyText.
    if (mankenCount > 0 || key.character == 0) return;
    e.doit = true;
  }

  @Override
  public void dispatch(Object obj) {
    if (logger.isTraceEnabled()) logger.trace("dispatchEvent "+obj);
    // Any InputEvent ends a pending Manken entry, so digits typed after it are handled as normal
    // input.
    if (obj instanceof InputEvent) mankenCount = 0;
    super.dispatch(obj);
  }
  
  /** Insert Manken key text.<br>万券キーのテキスト挿入処理 */
  public void pressMankenKey() {
    if (logger.isTraceEnabled()) logger.trace("mankenKey text:"+getText()+", mankenChars:"+mankenCount);
    // Up to four digit presses may follow, and insertMankenDigit shifts each one into the last
    // four places.
    mankenCount = 4;
    updating = true;
    try {
      
      String text = getText();
      // If there is no text, insert "10000" and end<br>
      // テキストがなにもない場合、10000を挿入して終わり
      if (text.length() == 0) {
        setText("10000");
        setSelection(5);
        
      // If text exists, check<br>
      // テキストがある場合、チェック
      } else {
        // If it already is万券 text.<br>
        // 既に万券テキストである場合
        if (isMankenText(text)) {
          // Existing Manken text counts up by one: 20000 becomes 30000, and 120000 becomes 130000.
          int num = Integer.parseInt(text.substring(0, text.length() - 4));
          String newText = (num + 1) + "0000";
          setText(newText);
          setSelection(newText.length());
        // If it is not万券 text. Is it possible to parse it as a number?<br>
        // 万券テキストではない。数値として解析可能か？
        } else {
          String newText = "10000";
          try {
            // A number below 100 is taken as a count of notes, so 3 becomes 30000; text such as
            // 150, or text that is not a number, is replaced by 10000.
            int a = Integer.parseInt(text);
            if (a < 100) newText = (a + "0000"); // aが小さい場合は万券の枚数とみなす 例 1=> 10000, 5=>50000
          } catch (Exception ex) {
          }
          setText(newText);
          setSelection(newText.length());          
        }
      }
      
    } finally {
      updating = false;
    }
  }

  /**
   * True only for an all-digit string of at least five characters that ends in 0000, such as 10000
   * or 250000; 1000 and 10005 fail.
   */
  private boolean isMankenText(String text) {
    if (text.length() < 5) return false;
    char[] a = text.toCharArray();
    for (int i = 0; i < a.length; i++) if (!Character.isDigit(a[i])) return false;
    if (!text.substring(text.length() -4).equals("0000")) return false;
    return true;
  }

  private void insertMankenDigit(char ch) {
    if (logger.isTraceEnabled()) logger.trace("insertManken "+ch);
    String text = getText();
    if (logger.isTraceEnabled()) logger.trace("insertManken "+text);
    updating = true;
    try {
      // Drops the first of the last four digits and appends the new one, so digits shift in from
      // the right: with 10000, typing 5 gives 10005, and then 2 gives 10052.
      String left = text.substring(0, text.length() - 4);
      String right = text.substring(text.length() - 3);
      String newText = left + right + ch;
      setText(newText);
      setSelection(newText.length());
    } finally {
      updating = false;
    }
    mankenCount--;
  }

  /** テキストをクリア */
  protected void clearText() {
    updating = true;
    try {
      setText("");
    } finally {
      updating = false;
    }
  }

  // 以下は入力モード
  
  /** 単純な入力モード。シングルキーのみが有効で、文字列編集は行われない */
  public static class SimpleInputMode extends InputMode {
  }

  /** 入力モード抽象クラス */
  public abstract static class InputMode {
    /**
     * Gathers every single key and end key registered on this mode.
     */
    protected HashSet<KeyCode> allKeys = new HashSet<KeyCode>();

    protected HashSet<KeyCode> singleKeys = new HashSet<KeyCode>();

    /**
     * シングルキーを指定する。シングルキーを押した場合、SingleKeyEventが発行される。<br>
     * なお、たとえばテンキーの「2」、をシングルキーとした場合、文字入力としての
     * 数字の「2」は使用できなくなる点に注意。<br>
     * @param keys シングルキー様配列。すでに登録されているものは上書きされる。
     */
    public void addSingleKeys(KeyCode[] keys) {
      // Because the sets are hash sets, registering the same key twice has no effect.
      for (KeyCode key:keys) singleKeys.add(key);
      allKeys.addAll(singleKeys);
    }

  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // 各種イベント
  // ////////////////////////////////////////////////////////////////////////////////////////

  /** 入力イベント抽象クラス */
  public abstract static class InputEvent {
  }

  /** シングルキーイベント。シングルキーが押された場合に発生する */
  public static class SingleKeyEvent extends InputEvent {
    public KeyCode key;
    protected SingleKeyEvent(KeyCode key) {
      this.key = key;
    }
    @Override
    public String toString() {
      return "SingleKeyEvent "+key;
    }
  }

  /**
   * ESCキーが押された場合に発行されるイベント
   */
  public static class EscapedEvent extends InputEvent {
    public EscapedEvent() {
    }
    @Override
    public String toString() {
      return "EscapedEvent";
    }
  }

  /** テキストモード。このモードではスキャナ入力や終了キーを押下したときにTextEventが発行される */
  public static class TextMode extends InputMode {
    /**
     * Keys that end a text entry. The single key test runs first, so a key in both sets acts as a
     * single key only while the field is empty.
     */
    protected HashSet<KeyCode> endKeys = new HashSet<KeyCode>();

    /**
     * 終了キーを指定する。<br>
     * @param keys 終了キー様配列。すでに登録されているものは上書きされる。
     */
    public void addEndKeys(KeyCode[] keys) {
      for (KeyCode key:keys) endKeys.add(key);
      allKeys.addAll(endKeys);
    }

  }

  public static class TextEvent extends InputEvent {
    public String text;

    public KeyCode endKey;

    protected TextEvent(String number, KeyCode endKey) {
      this.text = number;
      this.endKey = endKey;
    }
    
    @Override
    public String toString() {return "TextEvent ["+text+"] "+endKey;}
  }

  /**
   * Sent in place of TextEvent when a NumberMode entry ends; as a subclass, it also matches
   * listeners that check for TextEvent.
   */
  public static class TerminatedTextEvent extends TextEvent {
    protected TerminatedTextEvent(String number, KeyCode endKey) {
      super(number, endKey);
    }  
  }
  
  /** 入力モードの内、数値のみ受け付けるようにするもの */
  public static class NumberMode extends TextMode {
    private boolean allowNegative;
    private boolean decimal;

    private NumberMode setAllowNegative(boolean allowNegative) {
      this.allowNegative = allowNegative;
      return this;
    }

    public NumberMode setDecimal(boolean decimal) {
      this.decimal = decimal;
      return this;
    }

  }

}
