/*
 * Shows one radio button per RoundingType description and dispatches a SelectedTaxType event
 * carrying the chosen type whenever the selection changes. Button index and enum ordinal are used
 * as the same number, so the descriptions must follow values() order.
 */
package com.cm55.gs.swt.tax;

import com.cm55.grid.FormItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.gs.db.tax.RoundingType;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;

public class TaxTypePanel extends BasePanel {

  /** 税タイプを選択するためのラジオボタン */
  @Bound public RadioGroup radioButtons;
  public TaxTypePanel() {
    panelItem=
      new FormItem(this, new RadioOptions("radioButtons", RoundingType.getDescriptions(), "changed"));
  }
  /** {@inheritDoc} */
  @Override
  protected void initialize() {
  }

  private final void refresh() {}

  @EventHandler public void changed(SelectionEvent e) {
    dispatch(new SelectedTaxType());
  }

  public RoundingType getSelectedType() {
    int index=radioButtons.getSelectionIndex();
    // No button selected gives -1, which is returned as null.
    if (index<0) return null;
    return RoundingType.values()[index];
  }
  
  public void setSelectedType(RoundingType roundingType) {
    radioButtons.select(roundingType.ordinal());
  }
  
  public class SelectedTaxType {
    public RoundingType taxType;
    SelectedTaxType() {
      // Reads the selection when the event is built, which is inside the change handler just after
      // a button is picked.
      taxType=RoundingType.values()[radioButtons.getSelectionIndex()];
    }
  }
}
