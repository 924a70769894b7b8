/*
 * Base for one report: the constructor resolves a jrxml path and loads its compiled template,
 * subclasses fill parameters and dataSource, and createPrint fills the template into a
 * JasperPrint.
 */
package com.cm55.gs.swt.report;

import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

@BeanMarker
public abstract class ReportPanel {
  private static final Logger log = LoggerFactory.getLogger(ReportPanel.class);
  
  protected final Session session;

  // 印刷テンプレート
  protected JasperReport template;

  protected final Map<String, Object> parameters;
  
  protected JRDataSource dataSource; 
  
  protected ReportPanel(String jrxmlName, Session session) throws Exception {
    this.session = session;
    String jrxmlPath;
    
    // A name containing a slash is used as the resource path unchanged. Otherwise the file is
    // looked up beside the subclass, so a subclass in package a.b given sales.jrxml reads
    // /a/b/sales.jrxml.
    if (jrxmlName.indexOf('/') >= 0) { // もしルート指定であれば
      jrxmlPath = jrxmlName; 
    } else {
      jrxmlPath = "/" + this.getClass().getPackage().getName().replace('.', '/') + "/" + jrxmlName;
    }

    template = CompiledTemplate.getReport(session.getMetadata(), jrxmlPath);
    parameters = new HashMap<>();
    // Default source over a one-element array holding null, kept unless a subclass replaces it.
    dataSource = new JRBeanArrayDataSource(new Object[1]);
  }
  
  public JasperReport getTemplate() {
    return template;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }
  
  public JRDataSource getDataSource() {
    return dataSource;
  }

  /**
   * PrintBinderに出力するJasperPrintを作成する
   */
  public JasperPrint createPrint()  throws Exception{
    if (log.isTraceEnabled()) log.trace("createPrint "+template + "," +parameters+","+dataSource);
    assert template != null;
    final JasperPrint print = JasperFillManager.fillReport(template, parameters, dataSource);
    // The template is cleared after filling, so each instance yields one print and getTemplate
    // returns null afterwards.
    template = null;
    return print;
  }

}
