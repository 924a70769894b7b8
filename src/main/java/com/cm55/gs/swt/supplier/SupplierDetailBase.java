/*
 * Shows and edits a supplier's detail pane: the order-sheet line count, a supplier-attribute part
 * and a notification-mail part on the left (80%), and the supplier's maker list on the right
 * (20%). Each subclass constructor creates the child panels and assigns makerSelector. The base
 * loadEntity loads the maker list by supplier id. Subclasses call it first and then pass the same
 * record to the other two parts. The editor's save lets each part write into that record before
 * persisting it once.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.grid.Layouts;
import com.cm55.grid.ItemList;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public abstract class SupplierDetailBase extends AbstractEditor<Supplier> {

  /**
   * This is assigned by each subclass constructor, and the base loadEntity depends on it being set
   * before any load.
   */
  protected MakerListPanel makerSelector;

  protected SupplierDetailBase(boolean editMode) {
    super(Supplier.class, editMode);
  }
  
  @Override
  protected void loadEntity() {
    // A null record also clears the maker list, through loadById(null).
    if (record == null) {
      makerSelector.loadById(null);
      return;
    };
    makerSelector.loadById(record.f_id);
  }
  
  public static class SupplierDetailViewer extends SupplierDetailBase {

    private SupplierAttributes attributePart;
    private NotifyMailBase notifyMailPart;
    
    public SupplierDetailViewer() {
      super(false);
      addChildren(attributePart = new SupplierAttributes.Viewer());
      addChildren(makerSelector = new MakerListPanel.MakerListViewer());
      addChildren(notifyMailPart = new NotifyMailBase.NotifyMailViewer());
      Item item;
      
      // The label's id "orderSheetLinesLabel" binds it to the @Bound field below. The attribute
      // and mail parts supply their own layout items.
      item = new ItemList(new Item[] {
        new SpacerItem("orderSheetLinesLabel", ""),
        attributePart.getPanelItem(),
        notifyMailPart.getPanelItem()
      });
      item = new HorizontalLayout(
        new Item[] {
          item, 
          new LabeledItem("取引メーカー", makerSelector.getPanelItem())
        }, new int[] { 80, 20 });
      panelItem = new FormItem(this,item);
    }
    
    @Bound
    public Label orderSheetLinesLabel;
    
    @Override
    protected void loadEntity() {
      super.loadEntity();
      if (record == null) {
        orderSheetLinesLabel.setText("");        
      } else {
        // For example, with sup_order_sheet_lines at 30 the label reads "発注伝票行数：30".
        orderSheetLinesLabel.setText("発注伝票行数：" + record.sup_order_sheet_lines);
      }
      attributePart.load(record);
      notifyMailPart.load(record);
    }
    
  }
  
  public static class SupplierDetailDialog extends EditorDialog<Supplier> {
    public SupplierDetailDialog(Control parent) {
      super(parent, "仕入先", new SupplierDetailViewer());
    }
    
  }
  
  public static class SupplierDetailEditor extends SupplierDetailBase {

    private SupplierAttributes attributePart;
    private NotifyMailBase notifyMailPart;
    
    public SupplierDetailEditor() {
      super(true);
      addChildren(makerSelector = new MakerListPanel.MakerListEditor());
      addChildren(attributePart = new SupplierAttributes.Editor());
      addChildren(notifyMailPart = new NotifyMailBase.NotifyMailEditor());
      Item item;
      
      item = new ItemList(new Item[] {
          new Layouts.CompositeItemBuilder(
              new SpacerItem(null, "発注伝票行数："),
              new SpinnerItem("orderSheetLinesSpinner", null),
              null
          ),
          attributePart.getPanelItem(),
          notifyMailPart.getPanelItem()
        });
        item = new HorizontalLayout(
          new Item[] {
            item, 
            new LabeledItem("取引メーカー", makerSelector.getPanelItem())
          }, new int[] { 80, 20 });
      panelItem = new FormItem(this,item);
    }
    
    @Bound
    public Spinner orderSheetLinesSpinner;

    @Override
    protected void loadEntity() {
      super.loadEntity();
      // This reads the record with no null test, so a record is expected to be loaded before the
      // editor is shown.
      orderSheetLinesSpinner.setSelection(record.sup_order_sheet_lines);
      attributePart.load(record);
      notifyMailPart.load(record);
    }
    
    @Override
    public EditorResult save() {
      // The parts save first, writing into the shared record, and then the spinner value is
      // copied. A single record.write persists all of it, and the result carries the supplier id.
      attributePart.save();
      notifyMailPart.save();
      record.sup_order_sheet_lines = orderSheetLinesSpinner.getSelection();
      record.write(this);
      return new SaveResult(record.f_id);
    }
    
  }

  
}
