/*
 * Holds persistable receipt header and footer text and prints it through a ReceiptWriter. The text
 * is read line by line. Lines starting with # are directives: they change the font or alignment,
 * print one of two stored images, or print a fixed promotional block. Other lines print with the
 * current alignment, and empty lines feed one line. hasPrDirective scans both texts for
 * promotional directives without printing anything.
 */
package com.cm55.gs.dev.rp;

import com.cm55.util.Persistent;
import com.cm55.util.StringUtil;

import java.io.Serializable;

/**
 * 領収書のヘッダ/フッタを格納するためのクラス
 */
@Persistent
public class ReceiptHeadFoot implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Default header: tall font, centred, one title line.
   */
  public String head = 
      "#tall" + "\n" +
      "#center" + "\n" +
      "領収書" + "\n";
  public String foot =
      "#normal" + "\n" +
      "#left" + "\n" +
      "ありがとうございました。" + "\n" +
      "又のご利用よろしくお願いいたします。" + "\n";
  
  /**
   * Raw image data printed by the #imagea and #imageb directives. When the array is null, that
   * directive prints nothing.
   */
  public byte [] imageA;

  public byte [] imageB;

  /**
   * Names are compared with the lowercased text after #, so the names declared here must stay
   * lowercase.
   */
  private enum Directive {
    // ボディ用
    NORMAL("normal"),       // 標準のフォント
    TALL("tall"),           // 縦長のフォント
    WIDE("wide"),           // 横長のフォント
    BIG("big"),             // 大きなフォント
    LEFT("left"),           // 左詰め
    CENTER("center"),       // 中央
    RIGHT("right"),         // 右詰め
    IMAGE_A("imagea"),      // 画像A
    IMAGE_B("imageb"),      // 画像B

    // プロモーション用
    PR1("pr1", true),
    PR2("pr2", true),
    PR3("pr3", true);

    private final String name;
    private final boolean isPr;

    Directive(String name) {
      this(name, false);
    }

    Directive(String name, boolean isPR) {
      this.name = name;
      this.isPr = isPR;
    }

    /**
     * Linear search that returns null for an unknown name, and callers skip null. A misspelled
     * directive, or one with trailing spaces such as "center ", is ignored without error.
     */
    static private Directive fromName(String name) {
      for (Directive value : values()) {
        if (value.name.equals(name)) return value;
      }
      return null;
    }

  }

  public ReceiptHeadFoot() {
  }

  /**
   * ヘッダを出力する
   */
  public void printHead(ReceiptWriter rp) {
    printText(rp, head);
  }

  /**
   * フッタを出力する
   */
  public void printFoot(ReceiptWriter rp) {
    printText(rp, foot);
  }
  
  /**
   * テキストを出力する
   */
  public void printText(ReceiptWriter rp, String string) {
    // Alignment starts at left and the font is reset to NORMAL on every call, so settings never
    // carry over from head to foot.
    int align = 0;  // 0:左    1:中央   2:右
    rp.setSize(TextSize.NORMAL);
    for (String line: StringUtil.splitLines(string, false)) {
      if (!line.startsWith("#")) {
        // ディレクティブでないテキストライン
        if (line.length() == 0) { // 空ラインの場合行フィード
          rp.feed();
        } else {
          // Right alignment is done with printPair and an empty left string.
          switch(align) {
            case 0:
              rp.println(line);
              break;
            case 1:
              rp.printCentered(line);
              break;
            default:
              rp.printPair("", line);
              break;
          }
        }
        continue;
      }
      // ディレクティブを処理。ディレクティブの場合先頭の#を削除し、小文字に変換
      line = line.substring(1);
      line = line.toLowerCase();
      Directive directive = Directive.fromName(line);
      if (directive == null)
        continue;
      switch (directive) {
        case NORMAL:
          rp.setSize(TextSize.NORMAL);
          break;
        case TALL:
          rp.setSize(TextSize.TALL);
          break;
        case WIDE:
          rp.setSize(TextSize.WIDE);
          break;
        case BIG:
          rp.setSize(TextSize.BIG);
          break;
        case LEFT:
          align = 0;
          break;
        case CENTER:
          align = 1;
          break;
        case RIGHT:
          align = 2;
          break;
        case IMAGE_A: {
          if (imageA == null) break;
          // The image receives the current alignment code: 0 for left, 1 for centre, 2 for right.
          rp.printImage(imageA, align);
          break;
        }
        case IMAGE_B: {
          if (imageB == null) break;
          rp.printImage(imageB, align);
          break;
        }
        case PR1:
        case PR2:
        case PR3: {
          // The promotional block switches to NORMAL, and that font stays in effect for the lines
          // after it; alignment is unchanged.
          rp.setSize(TextSize.NORMAL);
          rp.printCentered("========= System PR =========");
          switch(directive) {
          case PR1:
            rp.printCentered("無料パソコンPOSレジ＆販売管理");
            break;
          case PR2:
            rp.printCentered("エッ？パソコンがPOSレジに？");
            break;
          case PR3:
            rp.printCentered("パソコンがレジになる！低価格！");
            break;
          default:
            break;
          }
          rp.printCentered("商品スタッフII http://vendor.example");
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Uses the same case-insensitive matching as printText, so its answer agrees with what printing
   * would output.
   */
  public boolean hasPrDirective() {
    if (containsPrDirective(head) || containsPrDirective(foot)) return true;
    return false;
  }

  private boolean containsPrDirective(String string) {
    for (String line: StringUtil.splitLines(string, false)) {
      if (!line.startsWith("#")) continue;
      line = line.substring(1).toLowerCase();
      Directive directive = Directive.fromName(line);
      if (directive == null) continue;
      if (directive.isPr) return true;
    }
    return false;
  }


}
