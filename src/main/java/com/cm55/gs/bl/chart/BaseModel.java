/*
 * Adds to ChartBase a Domain, asserted non-null, so models can size their columns and RangeChart
 * can check domain identity.
 */
package com.cm55.gs.bl.chart;

abstract class BaseModel<D> extends ChartBase {

  private Domain<D> domain;  
  
  protected BaseModel(String title, Domain<D> domain) {
    super(title);
    assert domain != null;
    this.domain = domain;
  }
  
  public Domain<D> getDomain() { return domain; }

}
