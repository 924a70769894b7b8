/*
 * Shows a select button and a label for choosing a PayCause. A click opens a PayCauseChooser below
 * the button, and a non-null pick is stored, shown and announced to listeners as a CauseEvent.
 * setCause sets the value with no event, for loading an existing record.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.gs.db.pay.PayCause;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class CauseSelectPanel extends BasePanel {

  private final static Log log = LogFactory.getLog(CauseSelectPanel.class);

  @Bound public Button selectButton;

  @Bound public Label2 causeLabel;


  protected PayCauseChooser causeChooser;

  protected PayCause cause;

  public CauseSelectPanel() {
    panelItem =
        new FormItem(this,
        new CompositeItemBuilder(
        new ButtonItem("selectButton", "選択", "selection"),
        new LabelItem("causeLabel", ""),
        null
      )
    );
  }

  @Override
  protected void initialize() {
  }

  private final void reset() {
  }

  @EventHandler
  public void selection(SelectionEvent event) {
    // The chooser is built on the first click and reused on later ones.
    if (causeChooser == null)causeChooser = new PayCauseChooser(getShell(), session);
    causeChooser.show(selectButton,  SWT.BOTTOM,
        new SelectionCallback<PayCause>() {
          @Override
          public void accept(PayCause value) {
            // A null result means nothing was picked, so the previous cause and label are kept and
            // no event is sent.
            if (value == null) return;
            cause = value;
            causeLabel.setText(cause.toString());
            dispatch(new CauseEvent());
          }
        }
    );
  }

  public PayCause getCause() {
    return cause;
  }
  /**
   * Unlike a pick, this dispatches no CauseEvent; the value must be non-null, because its text
   * goes straight into the label.
   */
  public void setCause(PayCause value) {
    this.cause = value;
    causeLabel.setText(cause.toString());
  }

  public class CauseEvent {
    /**
     * The field initializer copies the panel's cause when the event is built, so each event
     * carries the cause current at dispatch.
     */
    public PayCause cause = CauseSelectPanel.this.cause;

    private CauseEvent() {
    }
  }
}
