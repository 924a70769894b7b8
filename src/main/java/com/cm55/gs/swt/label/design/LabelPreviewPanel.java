/*
 * Shows the result of expanding a label design in three tabs: error text, expanded data, and a
 * scaled image preview. Callers feed it through setErrorMessage or setStatus. Both store the
 * status and call updatePreview, which gives the preview host a Drawing that builds a fresh
 * preview realizer from the design each time it paints. The panel remembers the last non-error tab, so when a valid status
 * arrives after an error the view returns to that tab.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.LabelStatus;
import com.cm55.gs.swt.label.LabelPreviewHost;
import com.cm55.gs.swt.label.RulerCanvas.Drawing;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.TextItem;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;

/**
 * ラベルプレビューパネル。タブにエラーメッセージ、展開データ、プレビュー領域がある
 *
 */
public class LabelPreviewPanel extends BasePanel {

  /**
   * スケール係数と表示ラベル
   */
  public enum ScaleFactor {

    /**
     * Declaration order matters: scaleLabels and updatePreview both index values() by radio
     * position, so a new factor must be placed where its label should appear.
     */
    X1("1倍", 1.0),
    X1_5("1.5倍",1.5),
    X2("2倍", 2),
    X3("3倍", 3),
    X4("4倍", 4),
    X5("5倍", 5),
    X6("6倍", 6),
    X8("8倍", 8),
    X10("10倍", 10);

    /** 説明 */
    public final String desc;

    /** 倍率 */
    public double scale;

    ScaleFactor(String desc, double scale) {
      this.desc = desc;
      this.scale = scale;
    }

    /** スケールを表す表示文字列 */
    public static final String[] scaleLabels =
      new Converter<ScaleFactor, String>(String.class) {
        @Override
        public String convert(ScaleFactor s) {return s.desc;}
      }.toTypedArray(values());
  }

  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(LabelPreviewPanel.class);

  /** タブ。エラー、展開データ、プレビューを切り替える */
  @Bound public TabFolder tab;

  /** エラー表示用テキスト領域 */
  @Bound public TextItem errorArea;

  /** 展開データ表示用テキスト領域 */
  @Bound public TextItem expandedArea;

  /** プレイビュー表示用ホスト */
  @Bound public LabelPreviewHost previewArea;

  /** スケール選択ラジオボタン */
  @Bound public RadioGroup scalingRadios;

  /**
   * コンストラクタ
   */
  public LabelPreviewPanel() {

    // The preview host and the scale radios share one column; choosing a radio calls
    // scalingSelection, the handler named here.
    Item imageItem = new Layouts.ColumnLayout(null,
      new FieldItem("previewArea", LabelPreviewHost.class),
      new RadioOptions("scalingRadios", ScaleFactor.scaleLabels, "scalingSelection")
    );
    Item expandedItem = new Layouts.ColumnLayout(null, new FieldItem("expandedArea", TextItem.class), null);
    Item errorItem = new Layouts.ColumnLayout(null, new FieldItem("errorArea", TextItem.class), null);

    // The tab order here must match TAB_ERROR, TAB_EXPANDED and TAB_PREVIEW.
    panelItem = new FormItem(this,
      new GroupSpec("tab", "tabSelection",
        new GroupSpec.ItemDefinition(" エラー ", errorItem),
        new GroupSpec.ItemDefinition(" 展開後 ", expandedItem),
        new GroupSpec.ItemDefinition("イメージ", imageItem)
      )
    );
  }

  @Override
  protected void initialize() {
    expandedArea.setEditable(false);
    errorArea.setEditable(false);

    // Selecting radio 0 makes 1x the initial scale; the display is taken from the preview's shell
    // and later handed to every realizer.
    scalingRadios.select(0);
    tab.setSelection(0);
    display = previewArea.getShell().getDisplay();
    dpi = display.getDPI();
  }

  private static final int TAB_ERROR = 0;
  private static final int TAB_EXPANDED = 1;
  private static final int TAB_PREVIEW = 2;

  /** エラー以外で選択されたタブインデックスを一旦保存しておく */
  private int okTabIndex = TAB_PREVIEW;

  /** ディスプレイ */
  private Display display;

  /** DPI */
  private Point dpi;

  private static final int DEFAULT_MARGIN = 20;

  /**
   * タブ選択時、エラー以外のタブであればそのインデックスを保存する
   * @param e イベント
   */
  @EventHandler
  public void tabSelection(SelectionEvent e) {
    // Only the expanded and preview tabs are remembered; choosing the error tab leaves okTabIndex
    // unchanged.
    int index = tab.getSelectionIndex();
    switch(index) {
    case TAB_ERROR: // エラータブが選択された
      break;
    case TAB_EXPANDED:
    case TAB_PREVIEW:
      okTabIndex = index;
      break;
    }
  }

  @EventHandler
  public void scalingSelection(SelectionEvent e) {
    updatePreview();
  }

  /**
   * エラーを表示
   */
  public void setErrorMessage(String string) {
    // Clearing status first makes updatePreview blank the image.
    status = null;
    updatePreview();
    expandedArea.setText("");
    errorArea.setText(string);
    tab.setSelection(TAB_ERROR);
  }

  private LabelStatus status;

  /**
   * 展開後のラベルデータを指定する。
   */
  public void setStatus(LabelStatus status) {
    if (status == null) throw new NullPointerException();
    this.status = status;

    expandedArea.setText(status.getFmOutput());
    errorArea.setText(status.getErrorString());
    if (status.hasRootElement()) {
      // The view leaves the error tab only if it is currently showing, and then goes to the
      // remembered tab; a valid status never overrides a non-error tab the user picked.
      if (tab.getSelectionIndex() == TAB_ERROR) tab.setSelection(okTabIndex);
    } else {
      tab.setSelection(TAB_ERROR);
      previewArea.showDrawing((Drawing)null);
    }
    updatePreview();
  }

  private void updatePreview() {
    if (status == null || !status.hasRootElement()) {
      previewArea.showDrawing((Drawing)null);
      return;
    }
    previewArea.showDrawing(new Drawing() {

      double scale;

      {
        // The scale is read once when the Drawing is created, so each radio change needs a new
        // Drawing, which scalingSelection provides through updatePreview.
        scale = LabelPreviewPanel.ScaleFactor.values()[scalingRadios.getSelectionIndex()].scale;
      }

      @Override
      public Double getWidth() { return null; }
      @Override
      public Double getHeight() { return null;}
      @Override
      public double getScale() {
        return scale;
      }

      @Override
      public void paint(GC gc, Point offset) {
        // A new realizer is created and bound to the display, this GC and the scale on every
        // paint, because realizers keep the GC they are given and measure text with it.
        LabelRealizer r = (LabelRealizer)status.getLabelDesign().createPreviewFor();
        r.realize(display, gc, this.scale);

        r.realize(status.getRootElement())
          .draw(offset.x, offset.y, 1);
        if (r instanceof GcLabelRenderer) ((GcLabelRenderer)r).dispose();
      }
    });
  }
}
