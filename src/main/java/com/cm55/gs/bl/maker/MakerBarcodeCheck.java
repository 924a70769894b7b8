/*
 * Compares the maker stored on each goods record with the maker GsMakerBarcodes derives from its
 * JAN code, and logs mismatches at trace level without changing any data.
 */
package com.cm55.gs.bl.maker;

import com.cm55.gs.db.maker.GsMakerBarcodes;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ObjectUtil;

/**
 * バーコードからメーカーを再検出する。
 */

public class MakerBarcodeCheck {
  
  private static final Logger LOG = LoggerFactory.getLogger(MakerBarcodeCheck.class);
  
  public MakerBarcodeCheck(Session session) {
    this.session=session;
    barcodes = GsMakerBarcodes.load(session);
  }
  
  private Session session;
  private GsMakerBarcodes barcodes;
  
  public void checkJanCodes(ProgressInfo progRoot) {
    if (progRoot == null) progRoot=new ProgressInfo();
    
    QueryResult qr = session.queryResult(
       "select gds_jan_code,gds_maker_id from gs_goods where gds_jan_code > 0 and gds_maker_id is not null"
    );
    try {
      while (qr.next()) {
        // The numeric code is turned into decimal text and its first character is dropped before
        // lookup; for example, a stored 123456 is looked up as "23456".
        String janCode = ""+qr.getLong(0);
        janCode = janCode.substring(1);
        Long makerId = (Long)qr.getLong(1);
        Long calcMaker = barcodes.findMakerId(janCode);
        if (!ObjectUtil.equals(makerId, calcMaker)) {
          if (LOG.isTraceEnabled()) LOG.trace(" "+janCode+", "+makerId+", "+calcMaker);
        }
      }
    } finally {
      qr.close();
    }
    
    // Progress is only marked done at the end, with no per-row increments.
    progRoot.done();    
  }  
}
