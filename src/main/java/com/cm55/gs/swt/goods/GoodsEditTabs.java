/*
 * Base for the goods record window, which shows one Goods across seven tabs: basic data,
 * inventory, prices, image, user columns, remarks and totals. The constructor first calls the
 * abstract create(), where an edit or view subclass fills the seven tab fields, and only then
 * builds the tab folder from their tab items, so create() must assign every one of them. load
 * passes each accepted record on to every tab. The selected tab index is kept in a Setting object:
 * initialize loads it and selects that tab, tabChanged updates it, and the window factories call
 * saveSetting to store it.
 */
package com.cm55.gs.swt.goods;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.GroupSpec;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.inventory.GoodsInventoryEditor;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.pricing.GoodsPricePanel;
import com.cm55.gs.swt.sum.CountingSpanSumPanel;
import com.cm55.gs.swt.usercolumn.ColumnValueGrid;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;

/**
 * 商品の編集を行うパネルの親。
 *
 */
public abstract class GoodsEditTabs extends AbstractEditor<Goods> {

  protected GoodsEditTabs(boolean editorMode) {
    super(Goods.class, editorMode);

    // create() runs inside this superclass constructor, before any subclass field initializers, so
    // implementations should only assign the inherited tab fields here.
    create();

    // タブフォルダと中のパネルを作成
    panelItem = new FormItem(this,
      new GroupSpec("tabFolder",
        new String[] {
          "基本情報","在庫情報","価格情報",
          "商品画像",
          "ユーザ列",
          "備　　考", "集計値"
        },
        "tabChanged", new Item[] {
          basicTab.getPanelItem(),
          stockTab.getPanelItem(),
          priceTab.getPanelItem(),
          imageTab.getPanelItem(),
          userColumnTab.getPanelItem(),
          remarkTab.getPanelItem(),
          summaryTab.getPanelItem(),
        }
      )
    );
  }

  /** 各種の「パネル」インスタンスを作成する
   * 編集モードか閲覧モードかによって、異なるクラスが生成される
   */
  protected abstract void create();

  @Override
  protected void initialize() {
    // Setting is read from SettingsStore by its class. A negative stored tabIndex is raised to 0,
    // and the value is capped at the folder's item count before the tab is selected.
    setting  = SettingsStore.getByClass(session, Setting.class);
    int index = Math.max(0, setting.tabIndex);
    index = Math.min(tabFolder.getItemCount(), index);
    tabFolder.setSelection(index);
  }

  @Override
  public boolean load(Goods rec) {
    // If the base editor does not accept the record, no tab is touched and false is returned.
    // Otherwise all seven tabs receive the same record.
    if (!super.load(rec)) return false;
    basicTab.setRecord(rec);
    stockTab.setRecord(rec);
    priceTab.setRecord(rec);
    imageTab.setRecord(rec);
    userColumnTab.setRecord(rec);
    remarkTab.setRecord(rec);
    summaryTab.setRecord(rec);
    return true;
  }

  @Override
  protected void afterShow() {
  }

  @Bound
  public TabFolder tabFolder;

  protected GoodsBasicPanel basicTab;
  protected GoodsInventoryEditor stockTab;
  protected GoodsPricePanel priceTab;
  protected GoodsImagePanel imageTab;
  protected ColumnValueGrid userColumnTab;
  protected GoodsRemarksPanel2 remarkTab;
  protected CountingSpanSumPanel summaryTab;

  /** 最終選択タブを記録する */
  @EventHandler
  public void tabChanged(SelectionEvent e) {
    // Only the in-memory Setting changes here; nothing is stored until saveSetting is called.
    setting.tabIndex = tabFolder.getSelectionIndex();
  }

  private Setting setting;

  /** 設定を保存する */
  public void saveSetting() {
    SettingsStore.putObject(session, setting);
  }

  @Persistent
  static public class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    public int tabIndex;
  }

  public static class ViewWindow extends AbstractEditor.EditorDialog<Goods> {
    public ViewWindow(Control parentControl) {
      this(parentControl, false);
    }

    public ViewWindow(Control parentControl, boolean escapeClosable) {
      super(parentControl, "商品情報", new GoodsEditTabsView());
      setEscapeClosable(escapeClosable);
    }

    @Override
    protected void onClose() {
      ((GoodsEditTabs)panel).saveSetting();
      super.onClose();
    }
  }

  public static class GoodsEditTabsEdit extends GoodsEditTabs {
    public GoodsEditTabsEdit() {
      super(true);
    }

    @Override
    protected HelpLauncher getHelp() {
      return new HelpLauncher("window/common/GoodsEdit.html");
    }

    @Override
    protected void create() {
      // Each panel is made editable, and the result of setEditable is cast back to the field's
      // type before it is kept and registered with addPanel.
      addChildren(basicTab = (GoodsBasicPanel) new GoodsBasicPanel.EditPanel().setEditable(true));
      addChildren(stockTab = (GoodsInventoryEditor) new GoodsInventoryEditor.EditableInventoryEditor().setEditable(true));
      addChildren(priceTab = (GoodsPricePanel) new GoodsPricePanel.EditModePriceEditor().setEditable(true));
      addChildren(imageTab = (GoodsImagePanel) new GoodsImagePanel.EditableImagePanel().setEditable(true));
      addChildren(userColumnTab = (ColumnValueGrid) new UserColumnPanels.GoodsRecordListSource().setEditable(true));
      addChildren(remarkTab = (GoodsRemarksPanel2) new GoodsRemarksPanel2.EditableRemarksPanel().setEditable(true));
      addChildren(summaryTab = (CountingSpanSumPanel)new CountingSpanSumPanel().setEditable(true));
    }

    @Override
    public EditorResult save() {
      // Prepares every tab for saving in a fixed order, with the image saved last. It then reports
      // the result together with the id of the current record.
      basicTab.save();
      stockTab.save();
      priceTab.save();
      userColumnTab.save();
      remarkTab.save();
      imageTab.save();
      return new SaveResult(record.f_id);
    }
  }

  public static class GoodsEditTabsView extends GoodsEditTabs {
    public GoodsEditTabsView() {
      super(false);
    }

    @Override
    protected void create() {
      // Read-only counterparts of the edit panels. They are added without any setEditable call.
      addChildren(basicTab = new GoodsBasicPanel.ReadOnlyPanel());
      addChildren(stockTab = new GoodsInventoryEditor.InventoryViewer());
      addChildren(priceTab = new GoodsPricePanel.PriceEditor());
      addChildren(imageTab = new GoodsImagePanel.RecordWatchingImagePanel());
      addChildren(userColumnTab = new UserColumnPanels.GoodsRecordSource());
      addChildren(remarkTab = new GoodsRemarksPanel2.ReadOnlyRemarksPanel());
      addChildren(summaryTab = new CountingSpanSumPanel());
    }
  }

  public static class EditWindow extends AbstractEditor.EditorFactory<GoodsEditTabsEdit> {
    public EditWindow(Control parentControl) {
      super(parentControl, "商品編集", new GoodsEditTabsEdit());
    }

    @Override
    protected void onClose() {
      // 親パネルの設定を保存する
      panel.saveSetting();
      super.onClose();
    }
  }
}
