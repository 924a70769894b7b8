/*
 * A panel for building a PHL master: a GoodsExtractWindow picks goods by conditions, and a title
 * field names the result. After initialize, a listener updates the count of picked goods whenever
 * the result changes. The host dialog asks buildResult for the output. buildResult returns the
 * title with the set of picked goods ids, or shows a warning and returns null.
 */
package com.cm55.gs.swt.pot;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

public class PhlMasterDialog extends BasePanel {

  /**
   * The host gets its output from buildResult, which is null when no goods are picked or the title
   * is blank.
   */
  static public class PhlMasterDialogHost extends AbstractOutputDialog< PhlMasterDialog, PhlMasterResult > {
    public PhlMasterDialogHost(Control parentControl) {
      super(parentControl, "PHLマスタ作成", new PhlMasterDialog());
    }
    @Override
    protected PhlMasterResult getOutput() {
      return panel.buildResult();
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(PhlMasterDialog.class);

  /** 商品抽出部分      */
  private GoodsExtractWindow goodsCounter;

  /** 抽出件数表示エリア */
  @Bound public Label2 stateLabel;

  /** 表題領域 */
  @Bound public CategoryNameInput titleEdit;

  public PhlMasterDialog() {

    // 子を追加
    addChildren(goodsCounter = new GoodsExtractWindow());

    // The ids "stateLabel" and "titleEdit" match the @Bound fields above.
    Item masterItem = new LabeledItem(null, "PHL用マスタ", new ItemGroup(new Item[] {
      new LabelItem("stateLabel", "") //
      , new Layouts.CompositeItemBuilder(new LabelItem(null, "表題："), new FieldItem("titleEdit", CategoryNameInput.class), null)
    }));


    panelItem = new FormItem(this, new Layouts.ColumnLayout(null
      , goodsCounter.getPanelItem()
      , masterItem
    ));
  }

  @Override
  protected void initialize() {
    // Events whose result did not change are ignored. Otherwise the label shows the number of
    // valid ids in the event's list.
    goodsCounter.getBizModel().addListener(ConditionItemList.ItemEvent.class, new Object() {
      @EventHandler
      public void processEvent(ConditionItemList.ItemEvent e) {
        if (!e.resultChanged) return;
        Long[] goodsIds = e.getList().getValidIds();
        stateLabel.setText("抽出商品数：" + goodsIds.length);
      }
    });
  }

  private final void doNothing() {}

  /**
   * Goods are checked before the title, so with both missing only the goods warning appears.
   * blankToNull is applied to the title, and a title that gives null is rejected. The ids go into
   * a HashSet, so duplicates collapse, for example [5, 5, 7] becomes {5, 7}.
   */
  public PhlMasterResult buildResult() {
    Long[] goodsIds = goodsCounter.getBizModel().getValidIds();
    if (goodsIds.length == 0) {
      MessageDialogs.showWarning(getShell(), "商品がありません");
      return null;
    }

    // 表題の欄は空ではならず
    String title = StringUtil.blankToNull(titleEdit.getText());
    if (title == null) {
      MessageDialogs.showWarning(getShell(), "表題を入力してください");
      return null;
    }

    return new PhlMasterResult(title, new HashSet<Long>(Arrays.asList(goodsIds)));
  }

  /**
   * Its constructor is private, so instances come only from buildResult. Both fields are final.
   */
  public class PhlMasterResult {
    public final String title;
    public final Set<Long> goodIds;

    private PhlMasterResult(String title, Set<Long> goodsIds) {
      this.title = title;
      this.goodIds = goodsIds;
    }
  }
}
