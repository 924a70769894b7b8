/*
 * Turns an uploaded incoming inspection data file into an UndeliveredStock model for one supplier.
 * The static load method builds an instance holding the shell, session and supplier. loadFromFile
 * then asks for the upload, parses its bytes into a SupplierQuantityList and lets a DataLoadDialog
 * produce the result. Each step returns null on cancel or failure, so callers need only one null
 * check.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.bl.supplier.incoming.UndeliveredStock;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.pot.DataLoadPanel;
import com.cm55.gs.swt.pot.FileDialogs;
import com.cm55.gs.swt.pot.SupplierQuantityList;
import com.cm55.gs.swt.pot.phl.PhlFile;
import com.cm55.grid.MessageDialogs;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

/**
 * 入荷モデルを読み込むクラス
 */
public class IncomingModelLoader {

  private static final Log log = LogFactory.getLog(IncomingModelLoader.class);

  /** 親 */
  protected Shell shell;
  /** セッション */
  protected Session session;
  /** 仕入先 */
  protected Supplier supplier;
  
  public IncomingModelLoader(Shell shell, Session session, Supplier supplier) {
    this.shell = shell;
    this.session = session;
    this.supplier = supplier;
  }

  public UndeliveredStock loadFromFile() {
    // phlファイル
    PhlFile phl = com.cm55.gs.swt.pot.FileDialogs.uploadData(shell, "入荷検品", "incoming.dat");
    // Null from the upload dialog ends the load with no message.
    if (phl == null) return null;

    // データ
    SupplierQuantityList data;
    try {
      // Parses the uploaded bytes in memory; an IOException shows a warning and returns null.
      data = new SupplierQuantityList(session, supplier,
          new ByteArrayInputStream(phl.bytes));
    } catch (IOException ex) {
      MessageDialogs.showWarning(shell, "データが読み込めません");
      return null;
    }
    // The dialog's result is returned as is and may be null.
    return new DataLoadPanel.DataLoadDialog<>(shell, "入荷検品データ", data).getResult(session);

  }

  /**
   * 入荷モデルを読み込む。
   */
  public static UndeliveredStock load(Shell shell, Session session, Supplier supplier) {
    return new IncomingModelLoader(shell, session, supplier).loadFromFile();
  }
  
}
