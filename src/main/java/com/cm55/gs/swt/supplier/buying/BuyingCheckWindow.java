/*
 * Builds the purchase check-list screen: the user picks a date mode and a date, narrows the list
 * to one supplier or all suppliers, then selects purchase slips to preview or print as a check
 * sheet. BuyingCheckModel holds the chosen date, date type and supplier index, and supplies the
 * supplier and slip arrays. Every handler that changes a choice writes it to the model and then
 * calls reset, which resizes the supplier grid and the slip table from the model. Both lists are
 * filled by row index through supplierColumn and fillItem, so they read the model's current
 * arrays. Selected table rows are mapped back to slips and passed to CheckSheet.printSheet.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.grid.FieldItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.LabelItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Label2;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridEvents;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.bl.supplier.BuyingCheckModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.supplier.PurchaseDateType;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.supplier.buying.print.CheckSheet;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Bound;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class BuyingCheckWindow extends BasePanel {

    private static final Logger log = LoggerFactory.getLogger(BuyingCheckWindow.class);

    @Bound public RadioGroup dateRadios;
    @Bound public Label2 dateLabel;
    @Bound public Button allButton;
    
    // ここをGridで構成する
    @Bound public GridEvents supplierGrid;
    
    @Bound public FillableTablePanel groupTable;
    
    /**
     * Created in initialize from the session and null before that, so supplierColumn and fillItem
     * dereference it only after initialize.
     */
    private BuyingCheckModel buyingModel;
    private Supplier supplierService;

    @Override
    protected HelpLauncher getHelp() {
        return new HelpLauncher("window/buying/BuyingCheck.html");
    }

    public BuyingCheckWindow() {
        
        // The first string of each item is a @Bound field name or null, and the last string of
        // each button or radio set is the name of an @EventHandler method of this class.
        Item dateItem = new LabeledItem(null, "日付指定", new Layouts.CompositeItemBuilder(
                    new RadioOptions("dateRadios", PurchaseDateType.descriptions, "dateTypeChanged"),
                    new Layouts.CompositeItemBuilder(new ButtonItem(null, "日選択", "dateSelection"),
                            new LabelItem("dateLabel", "　　　　　　　　　　　　"), null),
                    null));
        
        Item supplierItem = new LabeledItem(null, "仕入先", new Layouts.ColumnLayout(new ButtonItem2(
                "allButton", "全仕入先", "selectAllSupplier"), new FieldItem("supplierGrid", GridEvents.class),
                null));

        Item groupItem = new LabeledItem(null, "仕入伝票", new Layouts.ColumnLayout(null, new FieldItem("groupTable",
                FillableTablePanel.class), null));

        Item supplierGroupItem = new HorizontalLayout(new Item[] { supplierItem, groupItem }, new int[] { 20, 80 });

        Item buttonsItem = new ItemGroup(new Item[] {
                new ButtonItem(null, "全選択", "selectAll"),
                new ButtonItem(null, "ﾌﾟﾚﾋﾞｭｰ", "preview"),
                new ButtonItem(null, "印刷", "print") });

        Item countItem = new LabeledItem(null, "件数", new Layouts.CompositeItemBuilder(null, null, buttonsItem));

        panelItem = new FormItem(this, new Layouts.ColumnLayout(dateItem, supplierGroupItem, countItem));
    }

    @Override
    protected void initialize() {
        
        buyingModel = new BuyingCheckModel(session);
        
        // The label and radio start from the model's values. The radio index is the enum ordinal,
        // so PurchaseDateType.descriptions must list entries in the same order as
        // PurchaseDateType.values().
        dateLabel.setText(buyingModel.getDate().toString());
        dateRadios.select(buyingModel.getDateType().ordinal());
        
        allButton.setSelection(true);
        supplierGrid.setColumns(new Column[] {supplierColumn});
        supplierGrid.addListener(GridEvents.GridSelectionEvent.class, this, "supplierSelection");

        // Seven columns, whose order must match the seven texts that fillItem builds for each row.
        groupTable.addColumn("仕入先", 100, 0);
        groupTable.addColumn("納品日", 80, 0);
        groupTable.addColumn("納品番号", 60, 2);
        groupTable.addColumn("処理日時", 150, 0);
        groupTable.addColumn("仕入番号", 60, 2);
        groupTable.addColumn("仕入スタッフ", 130, 0);
        groupTable.addColumn("計上日", 80, 0);

        groupTable.addListener(FillItemEvent.class, this, "fillItem");
        groupTable.setHeaderVisible(true);
        
        reset();
    }

    private final void doNothing() {}

    /*==============================================================================
     * 日
     ==============================================================================*/
    @EventHandler
    public void dateTypeChanged(SelectionEvent e) {
        // The radio index is used as an ordinal, so the second radio selects
        // PurchaseDateType.values()[1].
        buyingModel.setDateType(PurchaseDateType.values()[dateRadios.getSelectionIndex()]);
        reset();
    }
    
    @EventHandler
    public void dateSelection(SelectionEvent e) {
        EDate newDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
        // A null result means no date was picked, so the model and the lists stay unchanged.
        if (newDate == null) return;
        
        buyingModel.setDate(newDate);
        dateLabel.setText(buyingModel.getDate().toString());
        reset();
    }
    
    protected void reset() {
        // The all-suppliers button is selected exactly when the model's supplier index is
        // negative.
        allButton.setSelection(buyingModel.getSupplierIndex() < 0);
        supplierGrid.setRowCount(buyingModel.getSuppliers().length);
        supplierGrid.setSelection(buyingModel.getSupplierIndex(), 0);
        groupTable.setItemCount(buyingModel.getGroups().length);
        groupTable.redraw();
        // The selection is cleared after the count changes because preview and print read selected
        // indices as positions in the model's current slip array, and old positions could now
        // point at different slips.
        groupTable.clearSelection();
    }
    
    
    
    /*
     * グループテーブルの１アイテム。
     */
    @EventHandler
    public void fillItem(FillItemEvent e) {
        // e.index is the row's position in the model's slip array. The processing column joins the
        // trace's date and time with a space.
        BuyingGroup group = buyingModel.getGroups()[e.index];
        Trace trace = group.getTrace();
        e.item.setText(new String[] {
                group.getSupplier().getName(),
                group.sbp_delivery_date.toString(),
                group.sbp_delivery_number, 
                trace.trc_date + " " + trace.trc_time,
                String.valueOf(group.sbp_serial),
                trace.getStaff().getName(),
                group.sbp_charged_date.toString()
        });
    }
    
    @EventHandler
    public void selectAllSupplier(SelectionEvent e) {
        // -1 stands for all suppliers, and reset then shows the all button as selected.
        buyingModel.setSupplierIndex(-1);
        reset();
    }
    
    
    @EventHandler
    public void supplierSelection(GridEvents.GridSelectionEvent e) {
        int row = supplierGrid.getSelectedRow();
        // A negative row means nothing is selected and is ignored, so the current filter stays.
        if (row < 0) return;
        
        buyingModel.setSupplierIndex(row);
        reset();
    }
    
    /*------------------------------------------------------------------------------
     * 全選択ボタン
     ------------------------------------------------------------------------------*/
    @EventHandler
    public void selectAll(SelectionEvent e) {
        groupTable.selectAll();
    }
    
    /*------------------------------------------------------------------------------
     * プレビュー＆印刷
     ------------------------------------------------------------------------------*/
    @EventHandler
    public void preview(SelectionEvent e) {
        int[] indices = groupTable.getSelectionIndices();

        // An empty selection only shows a notice and prints nothing.
        if (indices == null || indices.length == 0) {
            MessageDialogs.showInfo(getShell(), "印刷対象が選択されていません");
            return;
        }
        
        BuyingGroup[] extracted = buyingModel.getGroups();
        ArrayList<BuyingGroup> selections = new ArrayList<BuyingGroup>();
        for (int index: indices) {
            selections.add(extracted[index]);
        }
        // true opens a preview, whereas print passes false to send the sheet to the printer. An
        // empty title is passed in both cases.
        CheckSheet.printSheet(getShell(), session, selections.toArray(new BuyingGroup[0]), "", true);
    }
    
    @EventHandler
    public void print(SelectionEvent e) {
        int[] indices = groupTable.getSelectionIndices();

        if (indices == null || indices.length == 0) {
            MessageDialogs.showInfo(getShell(), "印刷対象が選択されていません");
            return;
        }
        
        BuyingGroup[] extracted = buyingModel.getGroups();
        ArrayList<BuyingGroup> selections = new ArrayList<BuyingGroup>();
        for (int index: indices) {
            selections.add(extracted[index]);
        }
        CheckSheet.printSheet(getShell(), session, selections.toArray(new BuyingGroup[0]), "", false);
    }
    
    /**
     * Gives the grid the supplier name at the same row of the model's supplier array.
     */
    private Column supplierColumn = new Column("仕入先", null) {
        @Override
        public String getText(int row) {
            return buyingModel.getSuppliers()[row].getName();
        }
    };
    
    public static class BuyingCheckWindowFactory extends BasePanel.AbstractPanelDialog<BuyingCheckWindow> {
        
        public BuyingCheckWindowFactory(Control parentControl) {
            
            super(parentControl, "仕入チェックリスト", 
                    new BuyingCheckWindow());
        }
    }
}
