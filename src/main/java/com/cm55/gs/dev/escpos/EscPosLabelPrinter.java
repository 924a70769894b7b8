/*
 * Prints labels to a named printer. It converts the offsets into printer dots and gets a renderer
 * from the label design. It then takes batches from the source until it returns null, rendering
 * each model and drawing its root element. When the batches run out, it calls the finishPrint hook
 * and flushes the printer.
 */
package com.cm55.gs.dev.escpos;

import com.cm55.gs.report.Printer2;
import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelPrinter;
import com.cm55.gs.db.label.LabelStatus;
import com.cm55.gs.swt.label.design.LabelRenderer;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

/**
 * ESC/POS対応のラベルプリンタに印刷指示を行う
 */
public class EscPosLabelPrinter extends LabelPrinter {

  private static final Logger LOG = LoggerFactory.getLogger(EscPosLabelPrinter.class);


  /**
   * インスタンスを作成する
   * @param labelControl ラベル制御
   * @param fmGenerator フォーム生成
   */
  public EscPosLabelPrinter(LabelControl labelControl, com.cm55.gs.db.label.LabelRenderer fmGenerator) {
    super(labelControl, fmGenerator);
    if (LOG.isTraceEnabled()) LOG.trace("created");
  }

  @Override
  public void print(String printerName, float offsetX, float offsetY, LabelPrinter.Source source) throws Exception {

    if (LOG.isTraceEnabled()) LOG.trace("start");

    Printer2 rawPrinter = new Printer2(printerName);
    // X is measured across the paper feed and Y along it, so each offset uses its own conversion.
    int offX = rawPrinter.toCrossFeedDots(offsetX);
    int offY = rawPrinter.toFeedDots(offsetY);
    LabelRenderer realizer = renderer.getLabelDesign().createDeviceFor();
    realizer.setPrinter(rawPrinter);

    // ラベルを順次取り出す
    while (true) {
      LabelPrinter.Batch printObject = source.batch();
      if (printObject == null) break;
      // Batches asking for zero or fewer copies are skipped without rendering.
      if (printObject.copies <= 0) continue;

      LabelStatus rTree = renderer.render(printObject.model);
      if (rTree == null || !rTree.hasRootElement()) throw new RuntimeException("エラーが発生しました "+rTree);

      // Requires the control to be an EscPosLabelControl. When useCopies is true, one draw call
      // receives the whole copy count. Otherwise the label is realized and drawn once per copy
      // with a count of 1, so three copies make three draw calls.
      if (((EscPosLabelControl)control).getUseCopies()) {
        realizer.realize(rTree.getRootElement()).draw(offX, offY, printObject.copies);
      }
      else {
        for (int copy = 0; copy < printObject.copies; copy++) {
          realizer.realize(rTree.getRootElement()).draw(offX, offY, 1);
        }
      }
    }
    // Runs before flush, so output added by an override still goes out with the same flush. The
    // default does nothing.
    finishPrint(rawPrinter, offX, offY);
    rawPrinter.flush();
  }

  /**
   * 印刷終了時に呼び出される
   * @param rawPrinter
   * @param offX
   * @param offY
   */
  protected void finishPrint(Printer2 rawPrinter, int offX, int offY) throws Exception {
  }
}
