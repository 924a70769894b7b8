/*
 * Common title and sticky full flag for charts and models; subclasses decide what counts as empty
 * and when to set full.
 */
package com.cm55.gs.bl.chart;

abstract class ChartBase  {
  
  private String title;
  
  /** この構造が満杯か */
  protected boolean full;
  
  protected ChartBase(String title) {
    this.title = title;
  }
  
  public String getTitle() { return title; }
  
  public boolean isFull() { return full; }
  
  public abstract boolean isEmpty();
  
 

}
