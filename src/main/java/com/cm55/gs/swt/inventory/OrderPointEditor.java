/*
 * Provides two editors for an OrderPolicy record's adequate stock, order point and order unit. One
 * shows them as right-aligned labels; the other edits them in integer fields. Both render through
 * showRecord and blank every field when no record is set. The edit panel's save copies the
 * integers back into GsQuantity values, writes the record and returns a result carrying the record
 * id. The editMode flag passed to AbstractEditor is false for the label panel and true for the
 * edit panel.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

/**
 * 発注点設定パネル。
 */
public abstract class OrderPointEditor extends AbstractEditor<OrderPolicy> {

  private static final Log log = LogFactory.getLog(OrderPointEditor.class);

  /**
   * The constructor is protected, so instances come only from the two nested subclasses.
   */
  protected OrderPointEditor(boolean editMode) {
    super(OrderPolicy.class, editMode);
  }

  public static class OrderPointLabelPanel extends OrderPointEditor {

    public OrderPointLabelPanel() {
      super(false);

      // The order is adequate stock, order point, order unit; the names given here match the
      // @Bound labels.
      panelItem = new FormItem(this,
          new RowItems(new SpacerItem(null, "適正在庫数"), //
              new SpacerItem("adequateStockLabel", ""), //
              new SpacerItem(null, "発注点"), //
              new SpacerItem("orderPointLabel", ""), //
              new SpacerItem(null, "発注単位"), //
              new SpacerItem("orderUnitLabel", "")//
          ));
    }

    @Bound
    public Label orderPointLabel;

    @Bound
    public Label adequateStockLabel;

    @Bound
    public Label orderUnitLabel;

    @Override
    protected void initialize() {
      // The numbers are right-aligned in their labels.
      orderPointLabel.setAlignment(SWT.RIGHT);
      adequateStockLabel.setAlignment(SWT.RIGHT);
      orderUnitLabel.setAlignment(SWT.RIGHT);
    }

    @Override
    protected void showRecord() {
      if (record == null) {
        orderPointLabel.setText("");
        adequateStockLabel.setText("");
        orderUnitLabel.setText("");
        return;
      }
      // The goods' fractional-quantity flag decides how each of the three quantities is formatted.
      boolean fracQty = record.getGoods().gds_frac_quantity;
      orderPointLabel.setText("" + record.gop_order_point.toString(fracQty));
      adequateStockLabel.setText("" + record.gop_adequate_stock.toString(fracQty));
      orderUnitLabel.setText("" + record.gop_order_unit.toString(fracQty));
    }
  }

  public static class OrderPointEditPanel extends OrderPointEditor {

    @Bound
    public IntegerField orderPointEdit;

    @Bound
    public IntegerField adequateStockEdit;

    @Bound
    public IntegerField orderUnitEdit;

    /**
     * The three fields follow the editor's enabled flag before the base class applies its own
     * handling.
     */
    @Override
    protected void applyEnabled() {
      orderPointEdit.setEnabled(enabled);
      adequateStockEdit.setEnabled(enabled);
      orderUnitEdit.setEnabled(enabled);
      super.applyEnabled();
    }

    public OrderPointEditPanel() {
      super(true);

      panelItem = new FormItem(this,
          new RowItems(new LabelItem(null, "適正在庫数"), //
              new FieldItem("adequateStockEdit", IntegerField.class), //
              new LabelItem(null, "発注点"), //
              new FieldItem("orderPointEdit", IntegerField.class), //
              new LabelItem(null, "発注単位"), //
              new FieldItem("orderUnitEdit", IntegerField.class)//
          ));
    }

    @Override
    protected void showRecord() {
      if (record == null) {
        orderPointEdit.setText("");
        adequateStockEdit.setText("");
        orderUnitEdit.setText("");
        return;
      }
      // The fields hold integers, so each quantity goes through toInteger.
      orderPointEdit.setInt(record.gop_order_point.toInteger());
      adequateStockEdit.setInt(record.gop_adequate_stock.toInteger());
      orderUnitEdit.setInt(record.gop_order_unit.toInteger());
    }

    @Override
    public EditorResult save() {
      // save dereferences record, so it needs a record to be set. Each field's integer replaces
      // the stored quantity with a new GsQuantity.
      record.gop_order_point = new GsQuantity(orderPointEdit.getInt());
      record.gop_adequate_stock = new GsQuantity(adequateStockEdit.getInt());
      record.gop_order_unit = new GsQuantity(orderUnitEdit.getInt());
      // The editor itself is passed to write.
      record.write(this);
      if (log.isTraceEnabled()) log.trace("Editor.write " + record);
      // The result carries the written record's f_id.
      return new SaveResult(record.f_id);
    }
  }
}
