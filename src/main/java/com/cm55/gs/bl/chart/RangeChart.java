/*
 * Collects several ValueModels over one shared Domain, each tagged with a ChartKind, so they can
 * be drawn together. The chart becomes full as soon as any added model reports full.
 */
package com.cm55.gs.bl.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * 同一ドメインの複数のデータを保持するチャート。
 */
public class RangeChart<D> extends ChartBase {

  private Domain<D> domain;
  
  private List<Entry> dataList = new ArrayList<>();
  
  public RangeChart(String title, Domain<D> domain) {
    super(title);
    this.domain = domain;
  }
  
  public Domain<D> getDomain() { return domain; }
  
  /**
   * チャート用のデータを追加。
   */
  public void add(ValueModel<?,?> valueModel, ChartKind kind) {
    // Compares by identity, so a model built on an equal but separate Domain object is rejected.
    if (domain != valueModel.getDomain()) {
      throw new IllegalArgumentException("RangeChart of different domain");
    }
    
    dataList.add(new Entry(valueModel, kind));
    // Once raised, full stays set; later additions do not clear it.
    if (valueModel.isFull()) full = true;    
  }

  @Override
  public boolean isEmpty() {
    
    boolean dataExists = false;
    // Empty when there are no entries or when every model has no rows.
    for (Entry data: dataList) if (!data.model.isEmpty()) dataExists = true;
    return !dataExists;
  }
  
  public int entryCount() {
    return dataList.size();
  }
  
  
  public Entry getEntry(int index) {
    return dataList.get(index);
  }
  
  public class Entry {
    public final ValueModel<?,?> model;
    public final ChartKind kind;
    private Entry(ValueModel<?, ?> model, ChartKind kind) {
      this.model = model;
      this.kind = kind;
    }
  }
  
}
