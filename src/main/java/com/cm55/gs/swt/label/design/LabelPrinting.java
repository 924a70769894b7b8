/*
 * Prints labels on an SWT printer. Each batch's model is rendered into a tree, realized against
 * the printer's GC, and placed by a LabelPage, which opens and closes printer pages
 * through its hooks. Offsets given in millimetres become device pixels using the printer DPI.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelRenderer;
import com.cm55.gs.db.label.LabelPage;
import com.cm55.gs.db.label.LabelPrinter;
import com.cm55.gs.db.label.LabelStatus;
import com.cm55.gs.db.label.RepeatLabel;
import com.cm55.gs.dev.PrinterUtils;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * SWTのプリンタを用いたラベル印刷。
 * 
 *
 */
public class LabelPrinting extends LabelPrinter {

  private static final Logger log = LoggerFactory.getLogger(LabelPrinting.class);

  public LabelPrinting(LabelControl labelControl, LabelRenderer fmGenerator) {
    super(labelControl, fmGenerator);
    // Checked here so the cast to GeneralLabelControl in print cannot fail.
    if (!(labelControl instanceof GeneralLabelControl)) throw new IllegalArgumentException();
  }

  private static final float MM_PER_INCH = 25.4f;
  
  @Override
  public void print(String printerName, float offsetXMm, float offsetYMm, Source source) {

    // プリンターデータを取得する
    PrinterData printerData = PrinterUtils.findPrinter(printerName);
    Printer device = new Printer(printerData);
    Point dpi = device.getDPI();
    
    // ここでDeviceとGCを作成する。
    // これらはリアライズ時に必要となる
    GC gc = new GC(device);
    
    // Converts millimetres to pixels: at 300 dpi, a 2.54 mm offset gives 300*2.54/25.4, about
    // 30.0, which rounds to 30.
    int offX = Math.round(dpi.x*offsetXMm/MM_PER_INCH);
    int offY = Math.round(dpi.y*offsetYMm/MM_PER_INCH);
    
    device.startJob("ラベル印刷");
    try {
      GeneralLabelControl lc = (GeneralLabelControl)control;
      RepeatLabel repeat = lc.getRepeat();
      // ツリーを具体化する
      
      LabelRealizer realizer = (LabelRealizer)renderer.getLabelDesign().getSpec().createLabelControlSpec();
      // Must run before realize(Element2) below; it binds the realizer to this printer and GC at scale
      // 1.0.
      realizer.realize(device, gc, 1.0);
      
      LabelPage processor = new LabelPage(offX, offY, repeat, dpi.x, dpi.y) {

        @Override
        protected void startPage() {
          device.startPage();
        }
        @Override
        protected void endPage() {
          device.endPage();
        }
      };

      while (true) {
        Batch printObject = source.batch();
        // A null from the source ends the loop; any other object is printed.
        if (printObject == null) break;

        // Each model is generated once, and the same tree is placed count times, each in a new
        // label slot; a count of zero places nothing.
        LabelStatus renderingTree = renderer.render(printObject.model);
        for (int i=0; i<printObject.copies; i++) {
          processor.draw(realizer.realize(renderingTree.getRootElement()));
        }
      }
      // Emits any labels the processor still holds before the job is ended.
      processor.flush();
      device.endJob();
    } finally {
      // エラー時に作成されたページの印刷をキャンセルする
      device.cancelJob();
      // The GC and printer are disposed whether printing finished or threw.
      gc.dispose();
      device.dispose();
    }
  }

}
