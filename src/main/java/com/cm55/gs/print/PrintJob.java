/*
 * Holds a named job's page size and its ReportPages in the order they were added. The preview and
 * the printer paint each page by mapping width and height onto their output area.
 */
package com.cm55.gs.print;

import java.util.ArrayList;

/***
 * 印刷ジョブ
 *
 */

public class PrintJob {

  protected String jobName;
  protected float width;
  protected float height;

  protected ArrayList<ReportPage> pages = new ArrayList<>();

  public PrintJob(String jobName, float width, float height) {
    this.jobName = jobName;
    this.width = width;
    this.height = height;
  }

  public String getJobName() {
    return jobName;
  }

  public float getWidth() {
    return width;
  }

  public float getHeight() {
    return height;
  }

  public int getCount() {
    return pages.size();
  }

  public ReportPage getPage(int index) {
    return pages.get(index);
  }

  public void addPage(ReportPage page) {
    pages.add(page);
  }

}
