/*
 * Shows the price history and scheduled prices of many goods at once, backed by one PriceTable
 * model that the embedded PriceHistoryPanel also displays. Goods are added to the model from the
 * goods entry field, an extraction dialog or the goods clipboard, and the clear and export buttons
 * act on the same model. Setting captures the hide-past flag and the active price classes with
 * their tax mode. initialize restores a saved Setting, and the factory dialog saves it on close.
 * HistoryExporter turns the model into one Table2 with a row per goods and active price class and
 * a column per date.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.gs.DefaultValues;
import com.cm55.gs.bl.goodslist.PriceClassTable;
import com.cm55.gs.bl.goodslist.PriceClassTable.PriceClassFlag;
import com.cm55.gs.bl.goodslist.PriceTable;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.export2.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow.CountingDialog;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 複数の商品の価格履歴・予定を表示・出力するパネル。
 *
 */
public class GoodsPriceSchedulePanel extends BasePanel {

  /** ロガー */
  private static final Logger logger = LoggerFactory.getLogger(GoodsPriceSchedulePanel.class);

  private PriceHistoryPanel historyPanel;
  private GoodsInfoButton infoButton;
  private GoodsSelectPanel entryPanel;

  /**
   * Created in initialize, so the event handlers rely on initialize having run.
   */
  private PriceTable model;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/MultiGoodsPriceSchedule.html");
  }

  public GoodsPriceSchedulePanel() {
    addChildren(historyPanel = new PriceHistoryPanel());
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(entryPanel = new GoodsSelectPanel());
    // Bottom row: the goods info button, the goods entry field and four buttons whose last
    // argument matches a handler method below.
    Item buttonItem = new CompositeItemBuilder(infoButton.getPanelItem(), entryPanel.getPanelItem(),
      new ItemGroup(new Item[] {
          new ButtonItem(null, "商品抽出", "extract"),
          new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getClip"),
          new ButtonItem(null, "クリア", "clear"),
          new ButtonItem(null, "ｴｸｽﾎﾟｰﾄ", "export")
        })
      );
    panelItem = new FormItem(this, new ColumnLayout(
        null,
        historyPanel.getPanelItem(),
        buttonItem
        ));
  }

  @Override
  protected void initialize() {   
    model = new PriceTable(session);
    // Restores the saved view setting; when none is stored the model keeps its defaults. The
    // setting is applied before bind because bind copies the model's hide-past flag into the
    // checkbox.
    Setting setting = DbUtil.getInstance(session, Setting.class, false);
    if (setting != null) setting.applyTo(model);
    historyPanel.bind(model);
    // Registers goodsEntry by name as the listener for goods picked in the entry panel.
    entryPanel.addListener(GoodsSelectEvent.class, this, "goodsEntry");
  }

  @EventHandler public void goodsEntry(GoodsSelectEvent evt) {
    model.addGoods(evt.goods.f_id);
  }

  @EventHandler public void extract(SelectionEvent ev) {
    CountingDialog d = new CountingDialog(getShell());
    Long [] ids = d.execute(session);
    // A null result from the dialog leaves the model unchanged.
    if (ids == null) return;
    model.addGoodsList(ids);
  }

  @EventHandler public void getClip(SelectionEvent ev) {
    model.addGoodsList(GoodsClipboard.queryIds2(session));
  }

  @EventHandler public void clear(SelectionEvent ev) {
    model.clear();
  }

  @EventHandler public void export(SelectionEvent ev) {
    // Opens the export dialog with HistoryExporter as the exporter class and the current model as
    // its data.
    new ExportDialog<>(getShell(), new GoodsExportPanel<>())
        .exportData(session, HistoryExporter.class, model);
  }

  /** 現在の設定を保存する */
  public void saveSetting() {
    Setting setting = new Setting(model);
    DbUtil.setInstance(session, setting);
  }

  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Copies the model's flag slots into two parallel arrays, so index i of priceClassIds and
     * taxIncluded describes the same slot.
     */
    public Setting(PriceTable model) {
      hidePast = model.isHidePast();
      PriceClassTable pcs = model.getClassTable();
      PriceClassFlag [] actives = pcs.getFlagSlots();
      priceClassIds = new int[actives.length];
      taxIncluded = new boolean[actives.length];
      for (int i = 0; i < actives.length; i++) {
        priceClassIds[i] = actives[i].priceClass.id;
        taxIncluded[i] = actives[i].taxIncluded;
      }
    }
    public boolean hidePast = true;
    public int [] priceClassIds = new int[0];
    public boolean [] taxIncluded = new boolean[0];
    public void applyTo(PriceTable model) {
      model.setHidePast(hidePast);
      PriceClassTable pcs = model.getClassTable();
      for (int i = 0; i < priceClassIds.length; i++) {
        // Price classes saved earlier but no longer in the table give a negative index and are
        // skipped. A slot saved without tax is restored by selecting it, and a slot saved with tax
        // is restored only through setTaxIncluded.
        int index = pcs.indexOf(priceClassIds[i]);
        if (index >= 0) {
          if (!taxIncluded[i]) pcs.setSelected(index, true);
          else pcs.setTaxIncluded(index, true);
        }
      }
    }
  }

  @Persistent
  public static class HistoryExporter extends GoodsExporter<PriceTable> {
    private static final long serialVersionUID = 1L;
    @Override public String getDefaultTitle() {
      return "価格列は自動で追加されます";
    }
    @Override public Table2 [] createTables(ProgressInfo progRoot, Session session, PriceTable model) {
      if (logger.isTraceEnabled()) logger.trace("getTables " + model);
      // A null progress root is replaced by a fresh one, so the progress calls below still work.
      if (progRoot == null) progRoot = new ProgressInfo();
      ProgressInfo prog = progRoot.addChild(null, model.size());
      VarColArray vca = columns.getFirst();
      vca.setSession(session);
      Table2 table = new Table2();
      ArrayList<Column> cols = new ArrayList<>();
      for (VarColumn<?, ?> vc: vca) {
        // The variable columns come first, each with its width negated when passed to Column. A
        // price-class column and one column per model date follow.
        cols.add(new Column(vc.getTitle(), -vc.getWidth(), vc.getAlignment().ordinal()));
      }
      cols.add(new Column("価格種類", 5, 0));
      for (EDate date: model.getDates()) {
        Column col;
        // The minimum date is labelled 初期値 and the base date 本日; every other date uses its string
        // form.
        if (date.equals(DefaultValues.MIN_DATE)) col = new Column("初期値", 5, 2);
        else if (date.equals(PriceTable.baseDate)) col = new Column("本日", 5, 2);
        else col = new Column(date.toString(), 5, 2);
        cols.add(col);
      }
      table.setColumns(cols.toArray(new Column[0]));
      PriceClassTable pcs = model.getClassTable();
      PriceClassFlag [] actives = pcs.getFlagSlots();
      for (int i = 0; i < model.size(); i++) {
        PriceTable.GoodsPriceRef slot = model.getSlot(i);
        prog.inc();
        // Each goods yields one row per active price class, each row repeating the goods'
        // variable-column cells. For example, 3 goods with 2 active classes give 6 rows.
        for (int aCount = 0; aCount < actives.length; aCount++) {
          Row row = table.addRow();
          for (Object o: vca.getRowData(slot.goodsId)) row.addCell().setObject(o);
          PriceClassFlag act = actives[aCount];
          String name = act.priceClass.name;
          // （別） marks a tax-excluded price and （込） a tax-included one.
          if (!act.taxIncluded) name += "（別）";
          else name += "（込）";
          row.addCell().setObject(name);
          for (EDate date: model.getDates()) {
            PriceTable.PriceEntry ps = slot.findEntry(act.priceClass, date);
            // A date with no entry for this class gets a null cell, which keeps every row's cells
            // aligned with the date columns.
            if (ps != null) row.addCell().setObject(ps.getPrice(act.taxIncluded));
            else row.addCell().setObject(null);
          }
        }
      }
      progRoot.done();
      return new Table2 [] {table};
    }
  }

  public static class GoodsPriceSchedulePanelFactory extends AbstractPanelDialog<GoodsPriceSchedulePanel> {
    public GoodsPriceSchedulePanelFactory(Control parent) {
      super(parent, "価格履歴・予定", new GoodsPriceSchedulePanel());
    }
    /**
     * Saves the view setting before the dialog's own close handling.
     */
    @Override protected void onClose() {
      panel.saveSetting();
      super.onClose();
    }
  }

}
