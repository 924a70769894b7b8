package com.cm55.gs.dev.escpos;

import com.cm55.gs.report.Printer2;
import com.cm55.gs.db.label.FormGenerator;
import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelPrinter;
import com.cm55.gs.db.label.RealizeTree;
import com.cm55.gs.swt.label.realize.LabelRealizer;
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
  public EscPosLabelPrinter(LabelControl labelControl, FormGenerator fmGenerator) {
    super(labelControl, fmGenerator);
    if (LOG.isTraceEnabled()) LOG.trace("created");
  }

  @Override
  public void printLabels(String printerName, float offsetX, float offsetY, LabelPrinter.Fetcher fetcher) throws Exception {

    if (LOG.isTraceEnabled()) LOG.trace("start");

    Printer2 rawPrinter = new Printer2(printerName);
    int offX = rawPrinter.toCrossFeedDots(offsetX);
    int offY = rawPrinter.toFeedDots(offsetY);
    LabelRealizer realizer = (LabelRealizer)formGenerator.getRealizerFactory().createRealizer();
    realizer.setRawPrinter(rawPrinter);

    // ラベルを順次取り出す
    while (true) {
      LabelPrinter.PrintObject printObject = fetcher.fetch();
      if (printObject == null) break;
      if (printObject.copies <= 0) continue;

      RealizeTree rTree = formGenerator.generate(printObject.format);
      if (rTree == null || !rTree.isValid()) throw new RuntimeException("エラーが発生しました "+rTree);

      if (((EscPosLabelControl)labelControl).getUseCopies()) {
        realizer.realize(rTree.getRoot()).print(offX, offY, printObject.copies);
      }
      else {
        for (int copy = 0; copy < printObject.copies; copy++) {
          realizer.realize(rTree.getRoot()).print(offX, offY, 1);
        }
      }
    }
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
