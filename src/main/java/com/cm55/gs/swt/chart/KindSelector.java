/*
 * A list panel showing the names of a ValueModel's ValueDefs. A list selection change calls
 * onKindChanged, which does nothing here and is meant to be overridden.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.ValueDefSet;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ListView;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class KindSelector extends BasePanel {

	private static final Logger log = LoggerFactory.getLogger(KindSelector.class);
	
  public KindSelector() {
    panelItem = new FormItem(this, new FieldItem("kindList", ListView.class));
  }

  @Override
  protected void initialize() {
    kindList.addListener(ListView.ListSelectionEvent.class, new Object() {
      @EventHandler
      public void processEvent() {
        onKindChanged();
      }
    });
  }

  public void setModel(ValueModel<?, ?> m) {
  	
    if (m == null) {
      // A null model leaves the list empty, so getIndex reports no selection.
      kindList.setItems(new String[0]);
      return;
    }
  	
  	ValueDefSet vds = m.getValueDefs();
  	
    // A missing selection (-1) becomes 0, so the first kind is selected after a refill.
    int old = Math.max(kindList.getSelectionIndex(), 0);
    String[] kindNames = vds.getNames();
    
    if (log.isTraceEnabled()) log.trace("setModel "+kindNames.length+","+old);
    
    
    kindList.setItems(kindNames);
    // Keeps the previous position when it still fits, e.g. 4 with 2 names selects index 1; no
    // names gives -1.
    old = Math.min(old, kindNames.length - 1);
    kindList.select(old);
  }

  @Bound
  public ListView kindList;

  public int getIndex() {
    // StackedChartView treats a negative value here as having nothing to draw.
    return kindList.getSelectionIndex();
  }

  protected void onKindChanged() {}
}
