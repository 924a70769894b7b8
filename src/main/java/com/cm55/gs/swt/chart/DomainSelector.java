/*
 * A panel holding a single list of a Domain's names, optionally including a total entry. When the
 * list selection changes it calls onDomainChanged, which does nothing here and is meant to be
 * overridden.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ListView;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

/**
 * Domain の選択パネル
 */
public class DomainSelector extends BasePanel {

  // ===========================================================================

  private boolean withTotal;

  public DomainSelector(boolean withTotal) {
    this.withTotal = withTotal;
    panelItem = new FormItem(this, new FieldItem("domainList", ListView.class));
  }

  @Override
  protected void initialize() {
    domainList.addListener(ListView.ListSelectionEvent.class, new Object() {
      @EventHandler
      public void processEvent() {
        onDomainChanged();
      }
    });
  }

  public void setDomain(Domain<?> d) {

    // With no selection (-1) this becomes 0, so the first item is selected after a refill.
    int old = Math.max(domainList.getSelectionIndex(), 0);

    String[] items;
    if (withTotal) {
      items = d.getNamesWithTotal();
    } else {
      items = d.getNames();
    }
    domainList.setItems(items);
    // Clamps the old index to the new list, e.g. old 5 with 3 items selects index 2; an empty list
    // gives -1.
    old = Math.min(old, items.length - 1);
    domainList.select(old);
  }

  // ===========================================================================

  @Bound
  public ListView domainList;

  /**
   * 選択されている Index を取得する
   * 
   * @return 選択されている Index を返す。 選択されていない場合には -1 を返す。
   */
  public int getIndex() {
    return domainList.getSelectionIndex();
  }

  protected void onDomainChanged() {}
}
