/*
 * Groups the maker's barcode panel and supplier panel under labelled headings and forwards the
 * maker id to both. setTarget stores the record, then passes its f_id to the supplier panel and,
 * when one exists, to the barcode panel. The editor variant finishes both children before running
 * its own finishEditing.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;

public abstract class MakerTabPanel extends AbstractEditor<Maker> {

  protected MakerBarcodePanel barcodePanel;
  protected SupplierPanel supplierPanel;
  
  protected MakerTabPanel(boolean editorMode) {
    super(Maker.class, editorMode);
  }

  @Override public boolean setTarget(Maker rec) {
    this.record = rec;
    showRecord();
    supplierPanel.setTargetId(record.f_id);
    // The null check lets a subclass leave out the barcode panel; both subclasses shown create
    // one.
    if (barcodePanel != null) barcodePanel.setTargetId(record.f_id);
    showRecord();
    return true;
  }
    
  @Override protected void showRecord() {
  }
  
  public static class MakerTabPanelViewer extends MakerTabPanel {
    public MakerTabPanelViewer() {
      super(false);

      // Both children must exist before the layout below reads their panel items.
      addChildren(barcodePanel = new MakerBarcodePanel.MakerBarcodePanelViewer());
      addChildren(supplierPanel = new SupplierPanel.SupplierPanelViewer());

      panelItem = new FormItem(this, 
        new ItemGroup(
          new LabeledItem("ﾒｰｶｰJANｺｰﾄﾞ", barcodePanel.getPanelItem()),
          new LabeledItem("取引仕入先", supplierPanel.getPanelItem())
        )
      );
    }
  }
  

  public static class MakerTabPanelEditor extends MakerTabPanel {
    public MakerTabPanelEditor() {
      super(true);
      
      addChildren(barcodePanel = new MakerBarcodePanel.MakerBarcodePanelEditor());
      addChildren(supplierPanel = new SupplierPanel.SupplierPanelEditor());
      
      panelItem = new FormItem(this,
          new ItemGroup(
            new LabeledItem("ﾒｰｶｰJANｺｰﾄﾞ", barcodePanel.getPanelItem()),
            new LabeledItem("取引仕入先", supplierPanel.getPanelItem())
          )
      );
    }
    
    @Override public EditorResult save() {
      // Children finish before the base class does, and their results are closed without being
      // used.
      barcodePanel.save().close();
      supplierPanel.save().close();
      return super.save();
    }
  }
}
