/*
 * Lists every JAN code registered to any maker, one grid row per maker/code pair, sortable by
 * maker or by code, with edit and print actions. initialize builds a map from maker id to its
 * position in a query ordered by group reading, which is used for maker order. reset loads all
 * barcodes, flattens them into the slots array, sorts it according to the selected radio and
 * refreshes the grid and count label. Renderers and handlers index slots by grid row, so every
 * reorder is done in place on that array and followed by a redraw.
 */
package com.cm55.gs.swt.maker;

import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.db.maker.GsMakerBarcodes;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * メーカーJANコード一覧
 */
public class MakerCodeList extends BasePanel {
  private static final Log log = LogFactory.getLog(MakerCodeList.class);

  @Override 
  protected HelpLauncher getHelp() { return new HelpLauncher("window/customer/MakerCodeList.html"); }

  @Bound public Grid codeGrid;
  @Bound public RadioGroup sortRadios;
  @Bound public Label2 countLabel;
  @Bound public Button editButton;
  
  protected GsMakerBarcodes barcodes;
  protected Maker.MakerStore makerStore;
  /**
   * Maker id to its 0-based position in the group-reading query; built once in initialize and read
   * by the maker-order comparator.
   */
  protected Map<Long, Integer> makerOrder;
  /**
   * One entry per maker/code pair, replaced by each reset; grid row i always shows slots[i].
   */
  protected MakerCodeSlot[] slots;

  public MakerCodeList() {

    panelItem = new FormItem(this, new LabeledItem(null, "ﾒｰｶｰJANｺｰﾄﾞ一覧",
        
        new Layouts.ColumnLayout(null,
            new FieldItem("codeGrid", Grid.class),
            new Layouts.CompositeItemBuilder(
                new RadioOptions("sortRadios", new String[] {"メーカー順", "JANコード順"}, "sortChanged"), 
                new LabelItem("countLabel", ""), 
                new ItemGroup(new Item[] {
                    new ButtonItem("editButton", "編集", "edit"),
                    new ButtonItem(null, "印刷", "print")
                    })
                )
           )
        ));
  }

  @Override
  protected void initialize() {
    
    codeGrid.setColumns(new Column[] {
        makerColumn, typeColumn, janColumn 
    });

    // 複数選択可能にする
    codeGrid.setRowSelect(true);

    codeGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    // Stays disabled until gridSelection reports a row.
    editButton.setEnabled(false);

    // Must be set before reset, because reset calls sortChanged, which switches on this index.
    sortRadios.select(0);

    
    countLabel.setAlignment(SWT.RIGHT);

    // メーカー順のためのマップを作成
    List<Long> makerIds = new ArrayList<Long>();
    // The left outer join keeps makers whose group row is missing, so they still get an order
    // position.
    QueryResult result = session.queryResult("select M.f_id from gs_maker M left outer join br_group G on G.f_id=M.mkr_group_id order by G.grp_yomi");
    makerOrder = new HashMap<Long, Integer>();
    try {
      // Positions count up from 0 in query order; e.g. the third maker returned gets 2.
      int order = 0;
      while (result.next()) {
        Long id = (Long)result.getObject(0);
        makerOrder.put(id, order++);
      }
    } finally {
      result.close();
    }
    
    // Used by MakerCodeSlot to look up names and readings each time a slot is rendered or
    // compared.
    makerStore = (Maker.MakerStore)session.getRelated(Maker.class);

    reset();
  }

  protected void reset() {
    // Reloads all barcodes from the session, so reset also picks up changes saved by the editor.
    barcodes = GsMakerBarcodes.load(session);
    Map<Long, GsMakerBarcodes.Code[]> data = barcodes.getCodesByMaker();
    ArrayList<MakerCodeSlot> slotList = new ArrayList<MakerCodeSlot>();
    // Flattens the map; a maker with three codes yields three slots that share one makerId.
    for (Long makerId: data.keySet()) {
      GsMakerBarcodes.Code[] codes = data.get(makerId);
      for (GsMakerBarcodes.Code code: codes) {
        slotList.add(new MakerCodeSlot(makerId, code));
      }
    }
    slots = slotList.toArray(new MakerCodeSlot[0]);
    // Sorts the new array according to the current radio before the row count and label are
    // updated; the handler ignores its event argument, so null is passed.
    sortChanged(null);

    codeGrid.setRowCount(slots.length);
    codeGrid.redraw();

    countLabel.setText("全 " + slots.length + " 件");
  }

  private final Column makerColumn = new Column("メーカー", null) {
    @Override public String getText(int row) {
      // A row whose maker id matches the row above shows a ditto mark instead of the name; e.g.
      // three consecutive codes of one maker show name, 〃, 〃. This is most useful in maker order,
      // which groups a maker's codes together.
      if (row > 0 && (slots[row-1].makerId == slots[row].makerId)) {
        return "　　〃";
      }
      return slots[row].getMakerName();
    }
  };

  private final Column typeColumn = new Column("タイプ", "**********") {
    @Override public String getText(int row) {
      return slots[row].code.getType().toString();
    }
  };

  private final Column janColumn = new Column("JANコード", "123456789012345") {
    @Override public String getText(int row) {
      return slots[row].code.getHead();
    }
  };

  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // Relies on the selection event's row being negative when nothing is selected.
    editButton.setEnabled(e.row >= 0);
  }

  @EventHandler
  public void sortChanged(SelectionEvent e) {
    // Index 0 is "メーカー順" and 1 is "JANコード順", in the order given to RadioOptions in the
    // constructor.
    switch (sortRadios.getSelectionIndex()) {
    case 0:
      sortByMaker();
      break;
    case 1:
      sortByCode();
      break;
    default:
      assert(false);
    }
    // Sorting only reorders slots, so the row count stays the same and a redraw is enough.
    codeGrid.redraw();
  }

  /**
   * メーカー順にソートする
   */
  protected void sortByMaker() {
    Arrays.sort(slots, new Comparator<MakerCodeSlot>() {

      public int compare(MakerCodeSlot o1, MakerCodeSlot o2) {
        // Orders by the maker's position in the group-reading query; both positions are small
        // non-negative ints, so the subtraction cannot overflow.
        int result = 
            makerOrder.get(o1.makerId) - 
            makerOrder.get(o2.makerId);
        if (result != 0) return result;

        // Within one maker, codes are ordered by type ordinal and then by the code's own
        // compareTo.
        result = o1.code.getType().ordinal() - o2.code.getType().ordinal();
        if (result != 0) return result;

        return o1.code.compareTo(o2.code);
      }
    });
  }

  /**
   * コード順にソートする
   */
  protected void sortByCode() {
    Arrays.sort(slots, new Comparator<MakerCodeSlot>() {

      public int compare(MakerCodeSlot o1, MakerCodeSlot o2) {
        // Type comes first, so all codes of one type precede the next type, then the code itself,
        // and the maker reading only breaks ties.
        int result = o1.code.getType().ordinal() - o2.code.getType().ordinal();
        if (result != 0) return result;

        result = o1.code.compareTo(o2.code);
        if (result != 0) return result;

        return o1.getMakerYomi().compareTo(o2.getMakerYomi());
      }
    });
  }



  @EventHandler
  public void edit(SelectionEvent e) {
    int row = codeGrid.getSelectedRow();
    if (row < 0) return;
    // Only a non-null result from the editor triggers a reload, so cancelling leaves the list and
    // its sort unchanged.
    Long makerId = new MakerEditor.MakerEditorDialog(getShell()).executeWith(session, slots[row].makerId);
    if (makerId == null) return;
    reset();
  }


  @EventHandler
  public void print(SelectionEvent e) {

    Table2 table = new Table2();
    table.setTitle("ﾒｰｶｰJANｺｰﾄﾞ表");
    table.setColumns(new com.cm55.gs.print.Column[] {
        new com.cm55.gs.print.Column("メーカー", -100, 0), 
        new com.cm55.gs.print.Column("種類", 5, 0), 
        new com.cm55.gs.print.Column("JANｺｰﾄﾞ", 8, 0)
    });

    // Shows a wait cursor while the rows are built; the finally block disposes of it even if
    // building fails.
    WaitCursor wc = new WaitCursor(getShell());
    try {
      for (int i = 0; i < slots.length; i++) {
        MakerCodeSlot slot = slots[i];
        Row row = table.addRow();
        // Applies the same ditto rule as the grid's maker column, so the printout follows the
        // on-screen order and grouping.
        if (i > 0 && (slots[i-1].makerId == slot.makerId)) {
          row.addTextCell("　　〃");
        } else {
          row.addTextCell(slot.getMakerName());
        }
        row.addTextCell(slot.code.getType()+"");
        row.addTextCell(slot.code.getHead());
      }
    } finally {
      wc.dispose();
    }

    PrintDialogs.printTables(getShell(), "ﾒｰｶｰJANｺｰﾄﾞ一覧", new Table2[]  {table});
  }

  /**
   * Pairs one maker id with one of its codes; name and reading are looked up from makerStore on
   * each call rather than stored.
   */
  protected class MakerCodeSlot {

    Long makerId;
    GsMakerBarcodes.Code code;

    private MakerCodeSlot(Long makerId, GsMakerBarcodes.Code code) {
      this.makerId = makerId;
      this.code = code;
    }

    String getMakerYomi() {
      return makerStore.getRecord(makerId).getYomi();
    }
    String getMakerName() {
      return makerStore.getRecord(makerId).getName();
    }
  }

  public static class MakerCodeListDialog extends BasePanel.AbstractPanelDialog<MakerCodeList> {

    public MakerCodeListDialog(Control parentControl) {
      super(parentControl, "ﾒｰｶｰJANｺｰﾄﾞ一覧", new MakerCodeList());
    }
  }
}
