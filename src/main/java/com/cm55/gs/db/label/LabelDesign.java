/*
 * Holds one label design: a number, a title, and a text body split into a control section and a
 * template section. The body is parsed on first use by getLayout or getTemplate, and parsing fills
 * the transient fields for sections, layout and output kind. setXml clears those fields so the
 * next access parses again. The output kind from the control header picks, through the injected
 * RendererRegistry, the LabelType.Spec (general) or the Support (SBPL, ESC/POS) that builds the
 * layout, realizers and printer.
 */
package com.cm55.gs.db.label;

import com.cm55.gs.InjectorHolder;
import com.cm55.third.digester.Element2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.StringUtil;
import com.google.inject.ImplementedBy;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * ラベルデザイン
 */
@Persistent
public class LabelDesign implements Serializable, Cloneable {

  /** ロガー */
  private static final Logger LOG = LoggerFactory.getLogger(LabelDesign.class);

  private static final long serialVersionUID = 1L;

  /** 設計ごとの連番番号 */
  int number;

  {
    // Zero marks a design not yet numbered by LabelDesigns, which assigns the field directly
    // because it is package-visible.
    number = 0;
  }

  /** タイトル */
  private String title;

  {
    title = "(無題)";
  }

  /** XML */
  private String xml;

  {
    xml = "";
  }

  public String toString() {
    return number + ":" + title;
  }

  public int getNumber() {
    return number;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getXml() {
    return xml;
  }

  public void setXml(String xml) {
    this.xml = xml;
    // Drops the parsed results so the next getter parses the new text.
    reset();
  }

  @Override
  public Object clone() {
    try {
      // Makes a shallow copy, so strings and any already parsed transient fields are shared with
      // the original.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot occur, because the class implements Cloneable.
      throw new InternalError();
    }
  }

  /** リセット */
  private void reset() {
    sections = null;
    layout = null;
    kind = null;
    printContext = null;
  }

  // 以下、解析されたデータ

  /** 各種セクションの内容 */
  private transient String[] sections;

  /** レイアウト */
  private transient LabelControl layout;

  /** 出力種別 */
  private transient OutputKind kind;

  /** 印刷コンテキスト */
  private transient LabelRenderer printContext;

  /** レイアウト */
  public LabelControl getLayout() {
    parseSections();
    return layout;
  }

  /** テンプレート */
  public String getTemplate() {
    parseSections();
    return sections[Section.TEMPLATE.ordinal()];
  }

  public OutputKind getKind() {
    // Parses the body first if needed, since only parsing sets kind.
    parseSections();
    return kind;
  }

  public LabelRenderer getPrintContext() {
    if (printContext != null) return printContext;
    // Built once and kept until reset clears it.
    return printContext = new LabelRenderer(this);
  }

  public LabelPrinter getRenderer() {
    if (getKind() == OutputKind.GENERAL) return getSpec().createPrinting(getLayout(), getPrintContext());
    return getSupport().createLabelPrinter(getLayout(), getPrintContext());
  }

  /** 未解析ならセクション解析実行 */
  private void parseSections() {
    // A non-null sections array marks the body as already parsed.
    if (sections != null) return;
    try {
    sections = new String[Section.values().length];
    // This is the default kind, and only a control header that carries a kind name replaces it.
    kind = OutputKind.GENERAL;

    Section current = null;
    StringBuilder sb = null;
    // Lines starting with # are skipped, lines starting with ! open a section, and other lines go
    // to the current section; text before any header belongs to TEMPLATE. For example, "!control
    // sbpl" followed by "width=10" sets kind to SBPL and the control text to "width=10\n".
    for (String line : StringUtil.splitLines(xml, false)) {
      String trimmedLine = line.trim();
      if (trimmedLine.startsWith("#")) continue; // コメント
      if (trimmedLine.startsWith("!")) {
        Section newSection = parseSectionHeader(trimmedLine);
        if (newSection == null) throw new RuntimeException("Unknown Section Name:" + trimmedLine);
        // 既に同じセクションがあるか
        if (newSection == current || sections[newSection.ordinal()] != null)
          throw new RuntimeException("Duplicated Section:" + trimmedLine);
        // Stores the finished section before switching.
        if (current != null) sections[current.ordinal()] = sb.toString();
        current = newSection;
        sb = new StringBuilder();
        continue;
      }
      if (trimmedLine.length() == 0) {
        if (current == null) continue; // 行頭の空行は無視
        // その他のセクション中空行は行として追加
        sb.append(line + "\n");
        continue;
      }
      // 非空行の出現
      if (current == null) {
        current = Section.TEMPLATE;
        sb = new StringBuilder();
      }
      sb.append(line + "\n");
    }
    // Stores the last open section, which no header closed.
    if (current != null) sections[current.ordinal()] = sb.toString();

    // nullセクションに空文字列を設定
    for (int i = 0; i < sections.length; i++) if (sections[i] == null) sections[i] = "";

    // controlを読み出して
    Properties p = new Properties();
    StringReader sr = new StringReader(sections[Section.CONTROL.ordinal()]);
    try {
      // The control section is read as Java properties text, so key=value, key:value and line
      // continuations all apply.
      p.load(sr);
    } catch (IOException e) {
      throw new RuntimeException("Can't read property:" + e.getMessage());
    }
    sr.close();
    Map<Object, Object> map = p;
    // The raw cast copies the Properties map into a string map, which works because load stores
    // only strings.
    Map<String, String> stringMap = new HashMap<String, String>((Map)map);
    // getSpec or getSupport is picked by kind, which the control header has already set by this point.
    layout = kind == OutputKind.GENERAL ?
      getSpec().createLabelControl(stringMap) : getSupport().createLabelControl(stringMap);
    } catch (RuntimeException e) {
      reset();
      throw e;
    }
  }

  private Section parseSectionHeader(String line) {
    assert line.startsWith("!");
    OutputKind localKind = null;
    String trimmed = line.trim();
    // Removes the ! and the surrounding spaces; for example, "! control  sbpl" becomes "control
    // sbpl", which is then split on runs of whitespace.
    trimmed = trimmed.substring(1).trim();
    if (trimmed.length() == 0) throw new RuntimeException("No Section Name");
    String components[] = trimmed.split("\\s+");

    // Returns null for an unknown name, which parseSections reports.
    Section section = Section.fromMark(components[0]);
    if (section == Section.CONTROL) {
      if (components.length > 1) {
        if (components.length != 2)
          throw new RuntimeException("Unknown format " + line);
        // Only the control header may name a kind, and an unknown name gives null, which leaves
        // kind unchanged.
        localKind = OutputKind.fromName(components[1]);
      }
    } else {
      if (components.length != 1)
        throw new RuntimeException("Unknown format " + line);
    }
    if (LOG.isTraceEnabled()) LOG.trace("analyzeSection " + section + ", " + localKind);
    if (localKind != null) this.kind = localKind;
    return section;
  }

  /** セクション参照用列挙値 */
  private static enum Section {
    CONTROL("control"), //
    TEMPLATE("template");

    /** マーカー文字列 */
    private final String mark;

    private Section(String mark) {
      this.mark = mark;
    }

    private static Section fromMark(String mark) {
      for (Section section : values()) if (section.mark.equals(mark)) return section;
      return null;
    }
  }

  /** 出力種別に応じたラベル要素ツリーのルートクラス */
  public Class<? extends Element2> getRootElementClass() {
    if (getKind() == OutputKind.GENERAL) return getSpec().getRenderClass();
    return getSupport().getRootElementClass();
  }

  /** 汎用（SWT印刷）ラベルの仕様 */
  public LabelType.Spec getSpec() {
    return InjectorHolder.get(RendererRegistry.class).generalSpec;
  }

  /** プリンタ言語ラベル（SBPL、ESC/POS）の対応を取得 */
  public Support getSupport() {
    RendererRegistry procs = InjectorHolder.get(RendererRegistry.class);
    // GENERAL has no printer language support; it is handled by getSpec.
    switch (getKind()) {
    case SBPL:
      return procs.sbplSupport;
    case ESCPOS:
      return procs.escPosSupport;
    default:
      throw new RuntimeException();
    }
  }

  /** 適切なデバイスドライバを生成するレンダラを取得 */
  @SuppressWarnings("unchecked")
  public <R> R createDeviceFor() {
    // The unchecked cast lets the caller choose the target type, and a mismatch shows up as a
    // ClassCastException at the call site.
    if (getKind() == OutputKind.GENERAL) return (R)getSpec().createLabelControlSpec();
    return (R)getSupport().createRawRealizer();
  }

  /** プレビューを生成するレンダラを取得 */
  @SuppressWarnings("unchecked")
  public <R> R createPreviewFor() {
    if (getKind() == OutputKind.GENERAL) return (R)getSpec().createLabelControlSpec();
    return (R)getSupport().createGraphicsRealizer();
  }

  /** 出力種別毎の実装を保持 */
  @Singleton
  static class RendererRegistry {

    @Inject
    private LabelType.Spec generalSpec;

    @Inject
    private Support.Sbpl sbplSupport;

    @Inject
    private Support.EscPos escPosSupport;
  }

  /** ラベルの種類 */
  public static interface LabelType {

    /** 汎用（SWT印刷）ラベルの仕様 */
    @ImplementedBy(com.cm55.gs.swt.label.design.LabelDesignSpec.class)
    public static interface Spec {

      /** ラベル要素ツリーのルートクラス */
      public Class<? extends Element2> getRenderClass();

      /** ラベルレイアウトを表すオブジェクトを生成 */
      public LabelControl createLabelControl(Map<String, String> attrs);

      /** プレビューに対応しているかどうか */
      public boolean isPreviewable();

      /** 描画用リアライザを生成 */
      public LabelEngine createLabelControlSpec();

      /** プリンタの既定設定を使うかどうか */
      public boolean usesPrinterDefault();

      /** プリンタ設定 */
      public LabelEngine getPrinterSettings();

      /** 印刷を生成 */
      public LabelPrinter createPrinting(LabelControl labelControl, LabelRenderer fmGenerator);
    }
  }

  /** プリンタ言語ラベルの対応 */
  public static interface Support {

    /** ラベル要素ツリーのルートクラス */
    public Class<? extends Element2> getRootElementClass();

    /** ラベルレイアウトを表すオブジェクトを生成 */
    public LabelControl createLabelControl(Map<String, String> controlMap);

    /** プレビュー用リアライザがあるか */
    public boolean hasGraphicsRealizer();

    /** プレビュー用リアライザを生成 */
    public Object createGraphicsRealizer();

    /** デバイス用リアライザがあるか */
    public boolean hasRawRealizer();

    /** デバイス用リアライザを生成 */
    public Object createRawRealizer();

    /** 対応プリンタを生成 */
    public LabelPrinter createLabelPrinter(LabelControl labelControl, LabelRenderer fmGenerator);

    /** SBPL */
    @ImplementedBy(com.cm55.gs.dev.sbpl.SbplLabelDesign.class)
    public static interface Sbpl extends Support {
    }

    /** ESC/POS */
    @ImplementedBy(com.cm55.gs.dev.escpos.RawLabelDesign.class)
    public static interface EscPos extends Support {
    }
  }

}
