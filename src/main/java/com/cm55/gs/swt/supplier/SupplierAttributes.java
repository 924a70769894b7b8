/*
 * A supplier's attributes as one part of the supplier detail: the closing and payment dates and the
 * order mail setting, each its own panel, in a read-only viewer and an editor. The parts show and
 * write the same record the detail panel holds; save hands it to each part, and the detail panel
 * writes the record afterwards.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.panel.AbstractEditor;

/**
 * 仕入先の属性（締日・支払日、発注書メール）
 */
public abstract class SupplierAttributes extends AbstractEditor<Supplier> {

  protected ClosePayDatePanel closePayDatePart;
  protected OrderMailPanel orderMailPart;

  protected SupplierAttributes(boolean editMode, ClosePayDatePanel closePayDate, OrderMailPanel orderMail) {
    super(Supplier.class, editMode);
    addChildren(closePayDatePart = closePayDate, orderMailPart = orderMail);
    panelItem = new FormItem(this, new ItemList(new Item[] {
      closePayDatePart.getPanelItem(),
      orderMailPart.getPanelItem()
    }));
  }

  @Override
  protected void loadEntity() {
    closePayDatePart.load(record);
    orderMailPart.load(record);
  }

  @Override
  public EditorResult save() {
    closePayDatePart.save();
    orderMailPart.save();
    return new SaveResult(record.f_id);
  }

  /** 表示のみ */
  public static class Viewer extends SupplierAttributes {
    public Viewer() {
      super(false, new ClosePayDatePanel.ClosePayDateViewer(), new OrderMailPanel.OrderMailViewer());
    }
  }

  /** 編集 */
  public static class Editor extends SupplierAttributes {
    public Editor() {
      super(true, new ClosePayDatePanel.ClosePayDateEditor(), new OrderMailPanel.OrderMailEditor());
    }
  }
}
