/*
 * Holds a fixed grid of plot points, one row per sample and one column per aspect, each point
 * carrying X, Y and Z values. Aspect gives a view of one column along with value bounds across all
 * samples. SamplePoint is a single cell whose name comes from the chart's sample names. The grid
 * is fully populated at construction, so cell lookups within bounds never return null.
 */
package com.cm55.gs.bl.chart;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class Chart {

  private static final Logger LOG = LoggerFactory.getLogger(Chart.class);
  
  public final String title;
  public final String xTitle;
  public final String yTitle;
    
  public final String sampleNames[];
  public final String aspectNames[];
  /**
   * Indexed [sample][aspect]; the length of the aspect-name array fixes the column count.
   */
  public final SamplePoint[][] cells;
  
  public Chart(String title, String xTitle, String yTitle, String sampleNames[], String aspectNames[]) {
    this.title = title;
    this.xTitle = xTitle;
    this.yTitle = yTitle;
    this.sampleNames = sampleNames;
    this.aspectNames = aspectNames;
    // Every cell starts as a point with X, Y and Z all 0.0.
    cells = new SamplePoint[sampleNames.length][];
    for (int sampleNumber = 0; sampleNumber < sampleNames.length; sampleNumber++) {
      cells[sampleNumber] = new SamplePoint[aspectNames.length];
      for (int col = 0; col < aspectNames.length; col++){
        cells[sampleNumber][col] = new SamplePoint(sampleNumber);
      }
    }
  }
  
  public boolean isLogX() { return false; }
  public boolean isLogY() { return false; }
  
  public int getSampleCount() {
    return cells.length;
  }
  
  public String[] getSampleNames() {
    return sampleNames;
  }
  
  public int getAspectCount() {
    return aspectNames.length;
  }
  
  public String[] getAspectNames() {
    return aspectNames;
  }
  
  /**
   * Returns a new view object on each call; it holds only the column index and reads the live cell
   * values.
   */
  public Aspect aspect(int aspectIndex) {
    return new Aspect(aspectIndex);
  }
  
  public SamplePoint cell(int sampleNumber, int aspectIndex) {
    return cells[sampleNumber][aspectIndex];
  }
  
  public class Aspect {
    protected int aspectIndex;
    
    protected Aspect(int aspectIndex) {
      this.aspectIndex = aspectIndex;
    }
    
    public SamplePoint sample(int sampleNumber) {
      return cell(sampleNumber, aspectIndex);
    }
    
    /**
     * Coordinates are addressed by position (0 is X, 1 is Y, 2 is Z), matching SamplePoint's
     * accessors.
     */
    public double getMinX() {
      return minOf(0);
    }
    
    public double getMaxX() {
      return maxOf(0);
    }
    
    public double getMinY() {
      return minOf(1);
    }
    
    public double getMaxY() {
      return maxOf(1);
    }
    
    public double getMinZ() {
      return minOf(2);
    }
    
    public double getMaxZ() {
      return maxOf(2);
    }
   
    public double minOf(int index) {
      // With no samples, this starting value is returned unchanged.
      double min = Double.MAX_VALUE;
      for (int sampleNumber = 0; sampleNumber < getSampleCount(); sampleNumber++) {
        min = Math.min(min, cells[sampleNumber][aspectIndex].values[index]);
      }
      return min;
    }

    public double maxOf(int index) {
      double max = -Double.MAX_VALUE;
      for (int sampleNumber = 0; sampleNumber < getSampleCount(); sampleNumber++) {
        max = Math.max(max, cells[sampleNumber][aspectIndex].values[index]);
      }
      return max;
    }
    
  }

  public class SamplePoint {
    
    private int sampleNumber;    
    /**
     * Public and mutable; X, Y and Z live at slots 0, 1 and 2, which minOf and maxOf read
     * directly.
     */
    public double[] values;
    
    private SamplePoint(int sampleNumber) {
      this.sampleNumber = sampleNumber;
      this.values = new double[3];
    }
    
    public String getName() {
      return sampleNames[sampleNumber];
    }
    
    public double getX() {
      return values[0];
    }
    
    public void setX(double x) {
      values[0] = x;
    }
    
    public double getY() {
      return values[1];
    }
    
    public void setY(double y) {
      values[1] = y;
    }
    
    public double getZ() {
      return values[2];
    }
    
    public void setZ(double z) {
      values[2] = z;
    }
    
    public String toString() {
      return new StringBuilder()
          .append(getName()).append(", ").append(getX()).append(", ").append(getY()).append(", ")
          .append(getZ())
          .toString();
    }
    
    
  }
  
}
