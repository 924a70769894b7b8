/*
 * Extends Chart so that each point's Z is read as an error margin around X and Y. aspect() returns
 * an ErrorAspect whose bounds widen by that margin. The plain bounds remain available through the
 * inherited minOf and maxOf.
 */
package com.cm55.gs.bl.chart;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 要素値をX,Y，エラー値を表すZとで表したチャート。
 *
 */
public class ErrorChart extends Chart {

  private static final Logger LOG = LoggerFactory.getLogger(ErrorChart.class);

  public ErrorChart(String title, String xTitle, String yTitle, String sampleNames[], String aspectNames[]) {
    super(title, xTitle, yTitle, sampleNames, aspectNames);
  }

  /**
   * A covariant override, so callers on an ErrorChart get the error-aware bounds without casting.
   */
  @Override public ErrorAspect aspect(int aspectIndex) {
    return new ErrorAspect(aspectIndex);
  }
  
  public class ErrorAspect extends Aspect {
    
    protected ErrorAspect(int aspectIndex) {
      super(aspectIndex);
    }

    public double minXWithError() {
      double min = Double.MAX_VALUE;
      for (int sampleNumber = 0; sampleNumber < getSampleCount(); sampleNumber++) {
        // Negative Z is clamped to zero, so a point with X of 5 and Z of 2 reaches down to 3,
        // while a Z of -1 leaves it at 5.
        min = Math.min(min, cells[sampleNumber][aspectIndex].getX() - Math.max(0, cells[sampleNumber][aspectIndex].getZ()));
      }
      return min;
    }
    
    public double maxXWithError() {
      double max = -Double.MAX_VALUE;
      for (int sampleNumber = 0; sampleNumber < getSampleCount(); sampleNumber++) {
        // Mirrors the minimum: X of 5 with Z of 2 reaches up to 7.
        max = Math.max(max, cells[sampleNumber][aspectIndex].getX() + Math.max(0, cells[sampleNumber][aspectIndex].getZ()));
      }
      return max;
    }
    
    public double minYWithError() {
      double min = Double.MAX_VALUE;
      for (int sampleNumber = 0; sampleNumber < getSampleCount(); sampleNumber++) {
        // Applies the same clamped Z margin to Y.
        min = Math.min(min, cells[sampleNumber][aspectIndex].getY() - Math.max(0, cells[sampleNumber][aspectIndex].getZ()));
      }
      return min;
    }
    
    public double maxYWithError() {
      double max = -Double.MAX_VALUE;
      for (int sampleNumber = 0; sampleNumber < getSampleCount(); sampleNumber++) {
        max = Math.max(max, cells[sampleNumber][aspectIndex].getY() + Math.max(0, cells[sampleNumber][aspectIndex].getZ()));
      }
      return max;
    }
    
    public String toString() {
      StringBuilder buf = new StringBuilder();
      // Writes one summary line of both error-widened ranges, followed by one line per sample in
      // sample order.
      buf.append(new StringBuilder().append("X range ").append(minXWithError()).append("-").append(maxXWithError()).append(", Y range:")
        .append(minYWithError()).append(", ").append(maxYWithError()).append("\n").toString());
      for (int sampleNumber = 0; sampleNumber < getSampleCount(); sampleNumber++) {
        buf.append(new StringBuilder().append(sample(sampleNumber).toString()).append("\n").toString());        
      }
      return buf.toString();
    }    
    
  }

}
