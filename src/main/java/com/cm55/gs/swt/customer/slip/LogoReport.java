/*
 * Fills the logo.jrxml report with the company logo, decoded from the image bytes stored in
 * CompanyData.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Printable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * ロゴ
 */
@Printable public class LogoReport extends com.cm55.gs.swt.report.ReportPanel {
  
  private static final Logger log = LoggerFactory.getLogger(LogoReport.class);

  public LogoReport(Session session) throws Exception {    
    super("logo.jrxml", session);
    
    CompanyData companyData = CompanyData.load(session);

    // With no stored bytes, the logoImage parameter is never set.
    if((companyData.logoImage != null)) {

      ByteArrayInputStream bais = null;
      BufferedImage image = null;

      try {
        bais = new ByteArrayInputStream(companyData.logoImage);

        image = ImageIO.read(bais);
        parameters.put("logoImage", image);
        bais.close();    
        if(log.isTraceEnabled()) log.trace("Got logoImage ");
        
      } catch (Exception e) {
        // A decoding failure is only logged, so the report is still built without the logo instead
        // of the constructor failing.
        log.error("Could not get logoImage", e);
      }
    }
  }
}
