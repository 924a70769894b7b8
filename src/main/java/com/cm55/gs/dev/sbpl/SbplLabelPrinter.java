/*
 * Prints SBPL labels to a named printer. It pulls batches from a Source until the source returns
 * null, renders each batch's model into an element tree and draws that tree through the design's
 * raw realizer. Offsets are converted to dots once up front and passed to every draw. After the
 * last batch the printTrailer hook runs, and then the printer is flushed.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelPrinter;
import com.cm55.gs.db.label.LabelStatus;
import com.cm55.gs.report.Printer2;
import com.cm55.gs.swt.label.design.LabelRenderer;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class SbplLabelPrinter extends LabelPrinter {

  private static final Logger log = LoggerFactory.getLogger(SbplLabelPrinter.class);

  public SbplLabelPrinter(LabelControl labelControl, com.cm55.gs.db.label.LabelRenderer fmGenerator) {
    super(labelControl, fmGenerator);
    if (log.isTraceEnabled())
      log.trace("created");
  }

  @Override
  public void print(String printerName, float _offX, float _offY, Source source) throws Exception {
    if (log.isTraceEnabled())
      log.trace("start");

    // オフセットを取得
    Printer2 rawPrinter = new Printer2(printerName);
    int offX = rawPrinter.toCrossFeedDots(_offX);
    int offY = rawPrinter.toFeedDots(_offY);

    // The design's raw realizer is cast to LabelRenderer and bound to this printer before any
    // realize call.
    LabelRenderer realizer = (LabelRenderer) renderer.getLabelDesign().getSupport().createRawRealizer();
    realizer.setPrinter(rawPrinter);

    while (true) {

      Batch printObject = source.batch();

      if (printObject == null)
        break;

      // A batch with zero or negative copies produces no output.
      if (printObject.copies <= 0)
        continue;

      // ここで現在のラベルデータから、各部位を取得
      LabelStatus rTree = renderer.render(printObject.model);
      if (rTree == null || !rTree.hasRootElement())
        throw new RuntimeException("エラーが発生しました " + rTree);

      // デザインから内容を作成
      if (((SbplLabelControl) control).getUseCopies()) {
        // With useCopies, one drawer prints the label and passes the count on as a Q command;
        // otherwise each copy is its own begin/end block, so 3 copies send three blocks.
        Drawer drawer = realizer.realize(rTree.getRootElement());
        drawer.draw(offX, offY, printObject.copies);
      } else {
        // 個数ごと印刷
        for (int n = 0; n < printObject.copies; n++) {
          Drawer x = realizer.realize(rTree.getRootElement());
          x.draw(offX, offY, 1);
        }
      }

    }
    // Runs before flush; SbplLabelDesign overrides it to add eject cut and debug dumping.
    printTrailer(rawPrinter, offX, offY);
    rawPrinter.flush();

  }

  protected void printTrailer(Printer2 rawPrinter, int offX, int offY) throws Exception {

  }

}
