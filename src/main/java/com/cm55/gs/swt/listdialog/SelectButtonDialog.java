/*
 * A table dialog that places a kana selector panel in the middle slot of its button column. A
 * press on one of the kana buttons is traced and handed to the subclass as an index through
 * onSelect.
 */
package com.cm55.gs.swt.listdialog;

import com.cm55.grid.FieldItem;
import com.cm55.grid.Item;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.kana.KanaSelectorPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

/**
 * A list table dialog with kana buttons for selecting a position in the list.
 *
 *
 */
public abstract class SelectButtonDialog extends TableDialog {
  private static final Log log = LogFactory.getLog(SelectButtonDialog.class);

  /** The list of kana buttons. */
  
  public KanaSelectorPanel akasatanaButtons;

  /**
   * Constructor.
   * @param parentControl [Parent control]
   * @param title [Title]
   */
  public SelectButtonDialog(Control parentControl, String title) {
    super(parentControl,title);
    // Must come after super: the base constructor builds the layout from createButtons, and that
    // layout is what names this field.
    akasatanaButtons.addListener(KanaSelectorPanel.ButtonSelection.class, this,"akasatanaSelected");
  }

  @Override
  public Item createButtons() {
    // Overrides the base's empty middle slot with the kana panel, bound to the akasatanaButtons
    // field by name.
    return new FieldItem("akasatanaButtons",KanaSelectorPanel.class);
  }

  /**
   * The callback from the kana button group.
   */
  public void akasatanaSelected(KanaSelectorPanel.ButtonSelection e) {
    if (log.isTraceEnabled()) {
      log.trace("akasatanaButtons selected "+ e);
    }
    // The event's index is passed on unchanged; subclasses decide which list position it maps to.
    onSelect(e.index);
  }

  /**
   * Called when a kana button is selected.
   * @param index index
   */
  protected abstract void onSelect(int index);

  public void showTable(TradeGridModel tableData, String[] width) {
    super.showTable(tableData, width);
  }
}
