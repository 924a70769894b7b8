/*
 * Builds a panel where the user collects goods into an EzsManager list and exports that list with
 * saved folder, master number, master name and image-only options. The constructor lays out the
 * controls. initialize must run before any handler, because it creates the manager, loads the
 * settings and binds the grid columns to the manager's slots by row. The add and delete handlers
 * change the manager and then resize and reselect the grid to match. ExportOutputTask opens the
 * panel in an output dialog whose result is doExport's return value: true after an export, null
 * when nothing was exported.
 */
package com.cm55.gs.swt.export;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow.CountingDialog;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Invoker.Callback;
import com.cm55.third.export.EzsManager;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.text.StringConverter;
import com.cm55.util.text.StringNormalizer;

import java.io.IOException;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Spinner;

/** Ｅｚｓ出力 */
public class EzsExportPanel extends BasePanel {

  /**
   * Wraps a new EzsExportPanel in an output dialog. getOutput delegates to doExport, so the
   * dialog's output is either true or null.
   */
  static public class ExportOutputTask  extends BasePanel.AbstractOutputDialog<EzsExportPanel,Boolean> {
    public ExportOutputTask(Control parent) {
      super(parent, "イージーシェルフ用エクスポート",new EzsExportPanel());
    }
    @Override
    protected Boolean getOutput() {
      return panel.doExport();
    }
  }

  /**
   * ロガーを取得する
   */
  private static final Logger logger = LoggerFactory.getLogger(EzsExportPanel.class);

  /** 商品情報ボタン */
  private GoodsInfoButton infoButton;
  /** 商品選択パネル */
  private GoodsSelectPanel selectPanel;

  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/EZS.html");
  }

  @Bound public Grid goodsGrid;
  @Bound public Button deleteButton;

  @Bound public Label2 topLabel;
  @Bound public Spinner numberSpinner;
  @Bound public CategoryNameInput titleEdit;
  @Bound public Button hasImageOnlyCheck;

  /** エクスポート設定 */
  private EzsManager.Setting setting;

  /** エクスポートマネージャ */
  private EzsManager ezsManager;

  /**
   * コンストラクタ
   */
  public EzsExportPanel() {
    // Each child is assigned while it is being added, so its panel item can be placed in the goods
    // layout built on the next statement.
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(selectPanel = new GoodsSelectPanel());
    Item goodsItem = new LabeledItem(null, "商品",new Layouts.ColumnLayout(null,
        new FieldItem("goodsGrid", Grid.class),
        new Layouts.CompositeItemBuilder(infoButton.getPanelItem(), selectPanel.getPanelItem(), new ItemGroup(new Item[] {
          new ButtonItem(null, "抽出","extract"),
          new ButtonItem(null, "ｸﾘｯﾌﾟ取得","getClip"),
          new ButtonItem(null, "ｸﾘｯﾌﾟヘ","toClip"),
          new ButtonItem("deleteButton", "行削除","delete")
          }))
        )
    );

    // The int array has four entries, one for each of the four labeled items in this row.
    Item exportItem = new HorizontalLayout(new Item[] {
      new LabeledItem(null, "トップフォルダ指定", new Layouts.CompositeItemBuilder(
        new ButtonItem(null, "選択","changeTop"),
        new LabelItem("topLabel",""),null
      )),
      new LabeledItem(null, "マスタ番号(0～999)",new SpinnerItem("numberSpinner", null)),
      new LabeledItem(null, "マスタ名称",new FieldItem("titleEdit", CategoryNameInput.class)),
      new LabeledItem(null, "オプション",new ButtonItem2("hasImageOnlyCheck", "画像のあるもののみ",null))
    }, new int[] {40,20,20,20});

    panelItem = new FormItem(this, new Layouts.ColumnLayout(null, goodsItem,exportItem));
  }

  @Override protected void initialize() {
    // エクスポートマネージャを生成、コンバータを設定
    ezsManager = new EzsManager(session);
    // Each string sent to the manager is normalized first, and the normalized text is then
    // converted.
    ezsManager.setConverter(new EzsManager.EzsConverter() {
      public String convert(String s) {
        return StringConverter.convert(StringNormalizer.convert(s));
      }
    });
    // 設定を取得
    setting = SettingsStore.getByClass(session, EzsManager.Setting.class);

    goodsGrid.setRowSelect(true);
    // Every column reads the manager's slot at the row index when drawn, and no row data is
    // copied. The grid row count therefore has to be reset to ezsManager.size() after every change
    // to the manager, which each add and delete handler does.
    goodsGrid.setColumns(new Column[] {
        new NumberColumn("コード","1234567890") {
          @Override
          protected Number getNumber(int row) {return ezsManager.getSlot(row).getGoods().gds_code;}},
        new Column("名称", null) {
          @Override
          protected String getText(int row) {return ezsManager.getSlot(row).getGoods().getFullName();}},
        new RightTextColumn("JAN", "123456789012345") {
          @Override
          protected String getText(int row) {return ezsManager.getSlot(row).getGoods().getJanString();}
        },
        new NumberColumn("高さ","奥行き  ") {
          @Override
          protected Number getNumber(int row) {return ezsManager.getSlot(row).getGoods().gds_height;}
        },
        new NumberColumn("幅","奥行き  ") {
          @Override
          protected Number getNumber(int row) {return ezsManager.getSlot(row).getGoods().gds_width;}
        },
        new NumberColumn("奥行き","奥行き  ") {
          @Override
          protected Number getNumber(int row) {return ezsManager.getSlot(row).getGoods().gds_depth;}
        },
        new TextColumn("画像","画像　") {
          @Override
          protected String getText(int row) {return ezsManager.getSlot(row).hasImage ? "○" : "";}
        },
        new TextColumn("ｴｸｽﾎﾟｰﾄ可","ｴｸｽﾎﾟｰﾄ可　") {
          @Override
          protected String getText(int row) {return ezsManager.getSlot(row).isExportable() ? "○" : "";}
        }
    });
    // The handlers are bound by method name, so renaming goodsSelection or goodsEntry would break
    // these bindings.
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
    selectPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class,this,"goodsEntry");
    deleteButton.setEnabled(false);

    numberSpinner.setMinimum(0);
    numberSpinner.setMaximum(999);
    topLabel.setText(setting.homeDir);
    numberSpinner.setSelection(setting.masterNumber);
    titleEdit.setText(setting.masterTitle);
    hasImageOnlyCheck.setSelection(setting.hasImageOnly);
  }

  @EventHandler
  public void goodsSelection(GridSelectionEvent e) {
    // The selected row is negative when nothing is selected. In that case delete is disabled.
    // Otherwise the selected goods is passed to the goods store with this panel as the source.
    var row = goodsGrid.getSelectedRow();
    deleteButton.setEnabled(row >= 0);
    if (row < 0) return;
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    goodsStore.select(this, ezsManager.getSlot(row).getGoods());
  }

  @EventHandler
  public void goodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
    // Appends one goods id, then selects the last row (size - 1) so the new entry is highlighted.
    ezsManager.addGoods(new Long[]{e.goods.f_id});
    goodsGrid.setRowCount(ezsManager.size());
    goodsGrid.setSelection(ezsManager.size()-1,0);
  }

  @EventHandler
  public void extract(SelectionEvent e) {
    var cod = new CountingDialog(getShell());
    Long[] goodsIds = cod.open(session);
    // A null result means the dialog was closed without choosing any goods.
    if (goodsIds == null) return;
    ezsManager.addGoods(goodsIds);
    goodsGrid.setRowCount(ezsManager.size());
    goodsGrid.setSelection(ezsManager.size()-1,0);
  }

  @EventHandler
  public void getClip(SelectionEvent e) {
    // Maps the clipboard's goods to their f_id values and adds them all in one call.
    ezsManager.addGoods(new Converter<Goods,Long>(Long.class) {
      @Override
      public Long convert(Goods goods) {return goods.f_id;}
    }.toTypedArray(GoodsClipboard.loadGoods(session)));
    goodsGrid.setRowCount(ezsManager.size());
    goodsGrid.setSelection(ezsManager.size()-1,0);
  }

  @EventHandler
  public void toClip(SelectionEvent e) {
    // Copies every goods id in the manager onto the clipboard. The list itself is left unchanged.
    GoodsClipboard.getInstance().addRecords(session, ezsManager.getGoodsIds());
  }

  @EventHandler
  public void delete(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;

    ezsManager.removeSlot(row);

    // Keeps a valid selection after removal. For example, deleting row 2 of 3 leaves size 2, so
    // the selection moves to row 1. Deleting the only row gives row -1.
    if (row >= ezsManager.size()) row--;

    goodsGrid.setRowCount(ezsManager.size());
    goodsGrid.setSelection(row,0);
  }

  @EventHandler
  public void changeTop(SelectionEvent e) {
    var dlg = new DirectoryDialog(getShell());
    dlg.setMessage("イージーシェルフのトップフォルダを指定してください");
    var dir = dlg.open();
    // Null means the directory dialog was cancelled. The chosen folder is kept only in memory
    // until doExport saves the setting.
    if (dir == null) return;
    setting.homeDir = dir;
    topLabel.setText(dir);
  }

  public Boolean doExport() {

    // The control values are stored and handed to the manager before counting, so the count and
    // the export both use the current options.
    setting.masterNumber = numberSpinner.getSelection();
    setting.masterTitle = titleEdit.getText();
    setting.hasImageOnly = hasImageOnlyCheck.getSelection();
    SettingsStore.putObject(session,setting);
    ezsManager.setSetting(setting);

    int targetCount;
    // With the image-only option on, only goods with images are counted. For example, with 10
    // exportable goods of which 4 have images, the target count is 4 with the option on and 10
    // with it off.
    if (setting.hasImageOnly){
      targetCount = ezsManager.countWithImage();
    } else {
      targetCount = ezsManager.countExportable();
    }
    if (targetCount == 0) {
      MessageDialogs.showError(getShell(), "エクスポート可能な商品がありません");
      return null;
    }
    boolean yes = MessageDialogs.askConfirm(getShell(), targetCount + " 件の商品を出力します。\n" +
      "※うち画像を持つもの " + ezsManager.countWithImage() + " 件");
    if (!yes) return null;

    try {

      // プログレス状況付きのタスクを実行する
      new ProgressDialog(getShell(), "エクスポート中").run(new Callback<Object>() {
        public Object execute(ProgressInfo progressInfo) {
          try { ezsManager.export(progressInfo); } catch (IOException ex) {
            throw new RuntimeException(ex);
          }
          return null;
        }
      });
    } catch (RuntimeException ex) {
      MessageDialogs.showError(getShell(), "エクスポートできませんでした：" + ex);
      return null;
    }

    // Reached only after the export finished without an exception.
    return true;
  }

}
