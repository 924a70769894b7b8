/*
 * A chooser for a loss reason that offers every stored LossReason in a popup menu. initialize
 * loads all reasons once and builds a matching array of their texts. promptValue shows those texts
 * below the select button and maps the chosen index back to the reason at that position. toLabel
 * shows the same reason text as the current value.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.chooser.ObjectSelector;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import org.eclipse.swt.SWT;

public class LossReasonSelector extends ObjectSelector<LossReason> {
  
  private static final Logger log = LoggerFactory.getLogger(LossReasonSelector.class);
  
  /**
   * Parallel to names: names[i] is the text of reasons[i].
   */
  private LossReason[] reasons;

  private String[] names;

  /**
   * Delegates with true as the first superclass flag.
   */
  public LossReasonSelector(String title) {
    this(true, title);
  }

  public LossReasonSelector(boolean none, String title) {
    super(none, title);
  }

  @Override
  protected void initialize() {
    super.initialize();
    LossReason.LossReasonStore store = (LossReason.LossReasonStore) session.getStore(LossReason.class);
    reasons = store.getAll(null);
    names = new Converter<LossReason, String>(String.class) {
      @Override
      public String convert(LossReason reason) {
        return reason.lsr_reason;
      }
    }.toTypedArray(reasons);
  }

  @Override
  protected void promptValue() {
    PopupMenu popupMenu = new PopupMenu(getShell(), names);
    // 1024 = SWT.BOTTOM
    popupMenu.show(selectButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      @Override
      public void accept(Integer value) {
        // The menu index is used directly as an index into reasons, which relies on the menu
        // listing names in array order.
        updateValue(reasons[value], true);
      }
    });
  }

  @Override
  protected String toLabel(LossReason obj) {
    return obj.lsr_reason;
  }

}
