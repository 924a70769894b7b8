/*
 * Goods version of the clip panel: each slot holds a goods id plus the code, full name, maker name
 * and JAN copied from the goods record when the slot is created. Selecting a single row schedules
 * that goods item on the session's goods store. The info item adds a goods info button and a POT
 * load button. POT data read from an uploaded file is added to the clip through addRecords.
 */
package com.cm55.gs.swt.clip;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.clip.GoodsClip;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.pot.DataLoadPanel;
import com.cm55.gs.swt.pot.FileDialogs;
import com.cm55.gs.swt.pot.SimpleFile;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 商品クリップのパネル
 */
public class GoodsClipPanel extends RecordClipPanel<Goods, GoodsClip.Slot> {

  private static final Logger log = LoggerFactory.getLogger(GoodsClipPanel.class);

  public GoodsClipPanel() {
    super(GoodsClip.class);
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/system/Clip.html#Goods");
  }

  @Override
  protected Item createInfoItem() {
    GoodsInfoButton infoButton = new GoodsInfoButton();
    addChildren(infoButton);
    // The POT button's handler is potDataRead.
    return new FormItem(this, new ItemGroup(new Item[] { infoButton.getPanelItem(), new ButtonItem(null, "POT読込", "potDataRead") }));
  }

  @Override
  protected void onSlotSelected(GoodsClip.Slot goodsSlot) {
    // 個別の商品照会を予約する
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    goodsStore.select(null, goodsSlot.id);
  }

  /** リソースの名前設定以外は、({@link RecordClipPanel#initialize()}と同じ動作) */
  @Override
  protected void initialize() {
    // Columns are added before super.initialize sets the row count and restores the selection,
    // so the rows are filled with every column.
    recordTable
      .addColumn("時刻", 50, 0) // 時刻
      .addColumn("コード", 50, 2) // 商品コード
      .addColumn("名称", 300, 0) // 名称
      .addColumn("メーカー", 100, 0) // メーカー名
      .addColumn("JAN", 100, 2); // JAN
    super.initialize();

  }

  @Override
  protected void cacheRecords(Session session, Long[] ids) {
    // 指定したIdの商品をキャッシュする

    Goods.GoodsStore store = (Goods.GoodsStore) session.getRelated(Goods.class);
    if (log.isTraceEnabled()) log.trace("cache start " + System.currentTimeMillis());
    // The returned records are not kept here; newSlot looks each id up again with getRecord.
    store.getRecords((ProgressInfo) null, ids);
    if (log.isTraceEnabled()) log.trace("cache end " + System.currentTimeMillis());
  }

  /**
   * スロットを作成する
   */
  @Override
  protected GoodsClip.Slot newSlot(Session session, Long id) {
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    Goods goods = goodsStore.getRecord(id);
    // No record for the id means no slot, which makes addRecords show its warning.
    if (goods == null) return null;
    GoodsClip.Slot slot = new GoodsClip.Slot(id);
    slot.code = goods.gds_code;
    slot.name = goods.getFullName();
    slot.maker = goods.getMakerName();
    slot.jan = goods.getJanString();
    return slot;
  }

  /** 商品クリップ 対象のPOTデータ選択ボタンが押された場合DataLoadDialogを起動する */
  @EventHandler
  public void potDataRead(SelectionEvent e) {

    PhlFile file = FileDialogs.uploadData(getShell(), "クリップ", "clip.dat");
    // A null file means the upload dialog gave nothing, so nothing is read.
    if (file == null) return;
    SimpleFile ClipTableData;
    try {
      // Reading the stream through GoodsPotTask builds its rows; a read failure ends with a
      // warning and no dialog.
      ClipTableData = (SimpleFile) new GoodsPotTask(session).readStream(new ByteArrayInputStream(file.bytes));
    } catch(IOException ioe) {
      MessageDialogs.showWarning(getShell(), "データが読み込めません");
      return;
    }
    new DataLoadPanel.DataLoadDialog<>(getShell(), "特売商品データ", ClipTableData).getResult(session);
  }

  // 商品POT登録
  private class GoodsPotTask extends SimpleFile {

    public GoodsPotTask(Session session) { super(session); }

    /**
     * Collects goods ids from valid rows only and adds them to this panel's clip, so duplicate
     * handling follows the current radio choice; it returns no footer object.
     */
    @Override public Object getFooter() {
      List<Long> ids = new ArrayList<Long>();
      for(SimpleFile.SimpleRow row: rows) {
        // SimpleRowがinvalidの場合
        if(!row.isValid()) continue;
        ids.add(row.goods.f_id);
      }
      GoodsClipPanel.this.addRecords(session, ids.toArray(new Long[0]));
      return null;
    }

  }

}
