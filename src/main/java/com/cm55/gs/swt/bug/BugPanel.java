/*
 * A panel that lists bug and request titles filtered by category, kind, rank and status, shows the
 * selected title's detail text, and offers print, text export, new, edit and delete. The
 * constructor describes the layout with named items whose names match the @Bound fields, and whose
 * action strings match the names of the @EventHandler methods. initialize uses those fields,
 * creates the BugTitleCache from the session and sets up the grid. Every filter or sort handler
 * writes its choice into bugModel and calls reset. reset reloads the cache, resizes the grid,
 * selects the last row and refreshes title, detail and buttons. Grid columns, print and export all
 * read titles from bugModel by row index.
 */
package com.cm55.gs.swt.bug;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.TextItem;
import com.cm55.grid.GridControl;
import com.cm55.gs.db.bug.BugDetail;
import com.cm55.gs.db.bug.BugKind;
import com.cm55.gs.db.bug.BugRank;
import com.cm55.gs.db.bug.BugStatus;
import com.cm55.gs.db.bug.BugTitle;
import com.cm55.gs.db.bug.BugTitleCache;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.bug.BugEditor.BugEditorFactory;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * バグ要望のメイン
 */
public class BugPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(BugPanel.class);

  // 子パネル
  protected CategoryPanel categoryPanel;
  
  /**
   * Each radio group has an extra first option meaning all, so radio index 0 is no filter and
   * index i+1 is the enum constant with ordinal i.
   */
  @Bound public RadioGroup statusRadios;
  
  @Bound public RadioGroup kindRadios;
  
  @Bound public RadioGroup rankRadios;

  // リスト
  @Bound public Grid listGrid;

  @Bound public Label countLabel;
  
  @Bound public Label titleLabel;
  
  @Bound public TextItem detailArea;
  
  @Bound public Button sortButton;
  
  @Bound public Button editButton;
  
  @Bound public Button deleteButton;
  
  /** ロジック的なものを担当する  */
  protected BugTitleCache bugModel;
  
  public BugPanel() {
    // 先ず子パネルを作成
    addChildren(categoryPanel = new CategoryPanel());
    
    // 次にレイアウトを記述
    Item catItem = new LabeledItem(null, "カテゴリ", categoryPanel.getPanelItem());
    // Each option list is built by withAllOption, which puts "すべて" at index 0 ahead of the enum
    // descriptions.
    Item controlItem = new ItemGroup(new Item[] {
        new LabeledItem(null, "種類選択", new RadioOptions("kindRadios", withAllOption(BugKind.descriptions), "kindSelection")),
        new LabeledItem(null, "ランク選択", new RadioOptions("rankRadios", withAllOption(BugRank.descriptions), "rankSelection")),
        new LabeledItem(null, "状態選択", new RadioOptions("statusRadios", withAllOption(BugStatus.descriptions), "statusSelection"))
        });
    // The count label sits under the grid and is rewritten by reset.
    Item listItem = new LabeledItem(null,"バグ・要望一覧", new Layouts.ColumnLayout(null, 
        new FieldItem("listGrid", Grid.class), 
        new SpacerItem("countLabel", "")));
    Item detailItem = new LabeledItem(null,"詳細", new Layouts.ColumnLayout(new SpacerItem("titleLabel", ""),
        new FieldItem("detailArea", TextItem.class), null));
    
    Item buttonsItem = new Layouts.CompositeItemBuilder(
        // ２個
        new ItemGroup(new Item[] {
            new ButtonItem(null, "印刷", "print"),
            new ButtonItem(null, "ｴｸｽﾎﾟｰﾄ", "export")
        }),
        // １個
        new ButtonItem2("sortButton", "カテゴリ別ソート", "sortChanged"),
        // ３個
        new ItemGroup(new Item[] {
            new ButtonItem(null, "新規", "newBug"),
            new ButtonItem("editButton", "編集", "editBug"),
            new ButtonItem("deleteButton", "削除", "deleteBug")
        })
    );
    
    // The list and detail areas share the middle half and half, with the button row below them.
    Item bodyItem = new Layouts.ColumnLayout(null, new GridItem(new Item[]{listItem, detailItem}, new int[] {50,50}), buttonsItem);

    // The category tree takes 20 percent of the width and the filters plus the body take the other
    // 80.
    panelItem = new FormItem(this, 
        new HorizontalLayout(new Item[] {catItem, new Layouts.ColumnLayout(controlItem, bodyItem, null)}, new int[] {20, 80})
      );    
  }
  
  @Override
  protected void initialize() {
    // The cache has to exist before the radio selections and reset below read from it.
    bugModel = new BugTitleCache(session);
    
    categoryPanel.addListener(CategoryPanel.SelectedCategory.class, this, "catSelection");
    // Radios start from the cache's current filters; a null filter selects the all option.
    setRadioSelection(statusRadios, bugModel.getStatus());
    setRadioSelection(kindRadios, bugModel.getKind());
    setRadioSelection(rankRadios, bugModel.getRank());
    
    listGrid.setRowSelect(true);
    // Column order here must match the anonymous column fields below, each of which reads
    // bugModel.getTitle(row) for the grid row it is asked to draw.
    listGrid.setColumns(new GridControl.Column[] {
        categoryColumn,
        kindColumn,
        startDateColumn,
        endDateColumn,
        titleColumn,
        rankColumn,
        statusColumn
    });
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    
    // The detail area only displays text; changes go through the editor dialog.
    detailArea.setEditable(false);
    
    // Both buttons stay off until gridSelection finds a selected row.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    
    reset();
  }

  /** Gridを更新する */
  protected void reset() {
    bugModel.reset();
    // After the reload the grid is sized to the filtered count and the last row is selected; with
    // an empty cache the requested row is -1.
    listGrid.setRowCount(bugModel.size());
    // 最後の行を選択させる
    listGrid.setSelection(bugModel.size() - 1, 0);
    
    // Passed null because gridSelection reads the selection from the grid and never uses its
    // argument; this brings title, detail and buttons in line with the new selection.
    gridSelection(null);
    countLabel.setText(bugModel.size() + " 件");
  }
  
  /**
   * 
   * @param event nullの場合あり
   */
  @EventHandler 
  public void gridSelection(GridEvents.GridSelectionEvent event) {
    int row = listGrid.getSelectedRow();
    // With no selection the title and detail are cleared and edit and delete are disabled, so
    // those handlers normally see a row.
    if (row < 0) {
      titleLabel.setText("");
      detailArea.setText("");

      editButton.setEnabled(false);
      deleteButton.setEnabled(false);
      return;
    }

    editButton.setEnabled(true);
    deleteButton.setEnabled(true);
    
    // 選択された行のタイトルと詳細を取得
    BugTitle title = bugModel.getTitle(row);
    // The detail text is looked up by the title's id each time the selection changes, not kept in
    // the cache.
    BugDetail.BugDetailHome detailStore = (BugDetail.BugDetailHome)session.getStore(BugDetail.class);
    BugDetail detail = detailStore.findByTitleId(title.f_id);
    
    titleLabel.setText(title.bgt_title);
    detailArea.setText(detail.bgd_detail);        
  }
  
  @SuppressWarnings("unused")
  private final void unused() {}
  /**
   * カテゴリリストイベント
   */
  @EventHandler 
  public void catSelection(CategoryPanel.SelectedCategory event) {
    // Changing the category filters the cache, and reset reloads it.
    bugModel.setCategory(event.category);
    reset();
  }

  @EventHandler 
  public void sortChanged(SelectionEvent event) {
    // The toggle button's pressed state switches the cache to sorting by category.
    bugModel.setByCategory(sortButton.getSelection());
    reset();
  }
  
  /**
   * Maps an enum filter to a radio index: null gives 0, and for example ordinal 2 gives index 3,
   * one past the all option.
   */
  protected void setRadioSelection(RadioGroup radio, Enum<?> value) {
    if (value == null) radio.select(0);
    else radio.select(value.ordinal() + 1);
  }
  
  @EventHandler 
  public void statusSelection(SelectionEvent event) {
    bugModel.setStatus(enumForSelection(BugStatus.class, statusRadios.getSelectionIndex()));
    reset();
  }
  
  @EventHandler 
  public void kindSelection(SelectionEvent event) {
    bugModel.setKind(enumForSelection(BugKind.class, kindRadios.getSelectionIndex()));
    reset();
  }
  
  @EventHandler 
  public void rankSelection(SelectionEvent event) {
    bugModel.setRank(enumForSelection(BugRank.class, rankRadios.getSelectionIndex()));
    reset();
  }
  
  /**
   * ラジオの選択を列挙値に変換する
   */
  protected <T extends Enum> T enumForSelection(Class<? extends Enum> enumClass, int selection) {
    // Inverse of setRadioSelection: index 0 gives null, and index 3 returns values()[2], read
    // through the enum's static values method by reflection; any reflective failure becomes an
    // InternalError.
    if (selection == 0) return null;

    try {
      Method method = enumClass.getMethod("values");
      Enum<?> values[] = (Enum<?>[])method.invoke(null);
      return (T)values[selection - 1];
    } catch (Exception ex) {
      throw new InternalError();
    }
  }
  
  // カテゴリは、category.nameを表示
  private GridControl.Column categoryColumn = new GridControl.Column("カテゴリ", "カテゴリカテゴリカテゴリ") {
    @Override
    public String getText(int row) {
      return bugModel.getTitle(row).getCategory().bgc_name;
    }
  };

  // 種類
  private GridControl.Column kindColumn = new GridControl.Column("種類", "種類種類") {
    @Override
    public String getText(int row) {
      return bugModel.getTitle(row).getKind().desc;
    }    
  };
  
  // 開始日
  private GridControl.Column startDateColumn = new GridControl.Column("開始", "1111/11/11*") {
    @Override
    public String getText(int row) {
      return bugModel.getTitle(row).bgt_start_date.toString();
    }
  };

  // 終了日
  private GridControl.Column endDateColumn = new GridControl.Column("終了", "1111/11/11*") {
    @Override
    public String getText(int row) {
      // Titles without an end date show an empty cell.
      EDate date = bugModel.getTitle(row).bgt_end_date;
      if (date == null) return "";
      return date.toString();
    }
  };
  
  // タイトル
  private GridControl.Column titleColumn = new GridControl.Column("タイトル", null) {
    @Override
    public String getText(int row) {
      return bugModel.getTitle(row).bgt_title;
    }    
  };
  
  // ランク
  private GridControl.Column rankColumn = new GridControl.Column("ランク", "ランク＊") {
    @Override
    public int getAlignment(int row) { return 1; }
    @Override
    public String getText(int row) {
      // The rank is stored as an int and used as an index into BugRank.values(), so stored value 0
      // shows the first constant's description.
      return BugRank.values()[bugModel.getTitle(row).bgt_rank].desc;
    }
  };
  
  // 状態
  private GridControl.Column statusColumn = new GridControl.Column("状態", "状態状態") {
    @Override
    public String getText(int row) {
      // Status is decoded the same way, by index into BugStatus.values().
      return BugStatus.values()[bugModel.getTitle(row).bgt_status].desc;
    }
  };

  // 新規
  @EventHandler 
  public void newBug(SelectionEvent event) {
    // カテゴリが選択されていないのは変だ
    if (bugModel.getCategory() == null) {
      // A new title is saved under the currently selected category, so one must be chosen first.
      MessageDialogs.showInfo(getShell(), "カテゴリを選択してください");
      return;
    }
    
    // バグエディタを表示、カテゴリ固定
    Long result = new BugEditorFactory(getShell()).saveWithCategory(session, null, bugModel.getCategory());
    // A null result from the editor leaves the list untouched; otherwise reset reloads it so the
    // saved title appears.
    if (result == null) return;
    
    // 更新
    reset();
  }
  
  // 編集
  @EventHandler 
  public void editBug(SelectionEvent event) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    
    // 選択行のレコードを取得する
    BugTitle rec = bugModel.getTitle(row);
    // The record is probed with a trial update; a database error is reported as in use on another
    // terminal and the editor is not opened.
    if (!RecordUpdateChecker.isUpdatable(rec)) {
      MessageDialogs.showInfo(getShell(), "他の端末で使用中です");
      return;
    }
    
    // バグエディタを表示
    Long result = new BugEditorFactory(getShell()).saveWithCategory(session, rec.f_id, bugModel.getCategory());
    // A null result skips the reload, as in newBug.
    if (result == null) return;
    
    // 更新
    reset();
  }

  // 削除
  @EventHandler 
  public void deleteBug(SelectionEvent event) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    // 選択行のレコードを取得する
    BugTitle rec = bugModel.getTitle(row);
    // 変更可能か
    if (!RecordUpdateChecker.isUpdatable(rec)) {
      // Uses the same trial update check as editBug before asking for confirmation.
      MessageDialogs.showInfo(getShell(), "他の端末で使用中です");
      return;
    }
    
    boolean res = MessageDialogs.askConfirm(getShell(), "削除します");
    // Only a confirmed request calls deleteDetails on the record and reloads the list.
    if (res == false) return;
    
    // レコードを削除する
    rec.deleteDetails();
    
    // 更新
    reset();
  }
  
  // 印刷
  @EventHandler 
  public void print(SelectionEvent event) {
    
    // Table2にデータを格納する
    Table2 prTable = new Table2();
    prTable.setTitle("バグ・要望リスト");
    
    // The header names only the filters that are set, each prefixed by a full-width space; with no
    // filters it is empty.
    StringBuilder s = new StringBuilder();
    if (bugModel.getCategory() != null) s.append("　カテゴリ：" + bugModel.getCategory().bgc_name);
    if (bugModel.getStatus() != null) s.append("　状態：" + bugModel.getStatus().desc);
    if (bugModel.getKind() != null) s.append("　種類：" + bugModel.getKind().desc);
    if (bugModel.getRank() != null)  s.append("　ランク：" + bugModel.getRank().desc);
    prTable.addHeader(s.toString(), 3f, 2);
    
    // カラムを指定
    prTable.setColumns(new Column[] { 
        new Column("カテゴリ", 10, 0),
        new Column("種類", 3, 0),
        new Column("開始", 5, 2),
        new Column("終了", 5, 2),
        new Column("タイトル", -100, 0),
        new Column("ﾗﾝｸ", 2, 0),
        new Column("状態", 3, 0)
    });
    
    // Rows follow the cache's current order and filters, with the same fields as the grid and an
    // empty cell for a missing end date.
    for (int i = 0; i < bugModel.size(); i++) {
      BugTitle title = bugModel.getTitle(i);
      Row row = prTable.addRow();
      row.addTextCell(title.getCategory().bgc_name);
      row.addTextCell(title.getKind().desc);
      row.addTextCell(title.bgt_start_date.toString());
      EDate endDate = title.bgt_end_date;
      if (endDate == null) row.addTextCell(""); 
      else row.addTextCell(endDate.toString());
      row.addTextCell(title.bgt_title);
      row.addTextCell(title.getRank().desc);
      row.addTextCell(title.getStatus().desc);
    }
    
    // The print dialog receives a single table.
    PrintDialogs.printTables(getShell(), "バグ・要望リスト", new Table2[] {prTable});
  }
  
  /**
   * エクスポート
   */
  @EventHandler 
  public void export(SelectionEvent event) {
    // A null file means the dialog was cancelled, so nothing is written.
    File file = FileDialogs.saveFileInDir(getShell(), "エクスポート先ファイルの指定", "txt", null, true);
    if (file == null) return;

    
    try {
      // Opening the writer can throw FileNotFoundException, which the IOException handler below
      // reports; the inner finally closes the writer if a later step throws.
      PrintWriter writer = new PrintWriter(file);
      try {
        for (int i = 0; i < bugModel.size(); i++) {
          // Each title is written as a dashed line, a one-line summary, another dashed line, its
          // detail text and two blank lines.
          writer.println("-------------------------------------------------------------------------------");
          BugTitle title = bugModel.getTitle(i);
          StringBuilder buf = new StringBuilder();
          buf.append(title.getCategory().bgc_name + " " + title.getKind().desc + " " + title.bgt_start_date.toString() + " ");
          EDate endDate = title.bgt_end_date;
          // A missing end date is written as "----" so the summary keeps its field count.
          if (endDate == null) buf.append("---- ");
          else buf.append(endDate.toString() + " ");
          buf.append(title.bgt_title + " " + title.getRank().desc + " " + title.getStatus().desc);
          writer.println(buf.toString());
          writer.println("-------------------------------------------------------------------------------");
          
          // 詳細を取って来る        
          BugDetail.BugDetailHome detailStore = (BugDetail.BugDetailHome)session.getStore(BugDetail.class);
          // The detail is fetched from the session's store once per exported title.
          BugDetail detail = detailStore.findByTitleId(title.f_id);
          
          writer.println(detail.bgd_detail);
          
          writer.println("");
          writer.println("");
        }
      } finally {
        writer.close();
      }
    } catch (IOException ex) {
      // The stack trace goes to standard error and the message is also shown to the user.
      ex.printStackTrace();
      MessageDialogs.showInfo(getShell(), "書き込みできません：" + ex.getMessage());
    }
    
  }
  
  // 「すべて」option付きの配列にして返す
  protected String[] withAllOption(String[] descs) {
    // For descriptions {"A","B"} the result is {"すべて","A","B"}, which is why radio index and enum
    // ordinal differ by one.
    String[] array = new String[descs.length + 1];
    array[0] = "すべて";
    System.arraycopy(descs, 0, array, 1, descs.length);
    return array;
  }

  /**
   * Opens a new BugPanel inside a dialog titled "バグ・要望一覧" attached to the given parent control.
   */
  public static class BugPanelHolder extends BasePanel.AbstractPanelDialog<BugPanel> {
    public BugPanelHolder(Control parentControl) {
      super(parentControl, "バグ・要望一覧", new BugPanel());
    }
  }
}
