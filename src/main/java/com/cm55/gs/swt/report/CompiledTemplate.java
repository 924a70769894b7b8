/*
 * Turns a jrxml classpath resource into a compiled JasperReport and avoids recompiling it.
 * getReport checks a soft-reference map keyed by resource path. On a miss it reads the resource
 * and loads the CompiledTemplate stored under the same path through the session's DbUtil store. It
 * reuses that template's compiled bytes only when its source bytes equal the current ones.
 * Otherwise it compiles the resource, stores the source and compiled bytes back, and caches the
 * report.
 */
package com.cm55.gs.swt.report;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Preferenceに格納されるクラス。読み込んだjrxmlのバイナリと、コンパイルされたjasperを格納する。
 */
@Persistent
public class CompiledTemplate implements Serializable {

  private static final Log log = LogFactory.getLog(CompiledTemplate.class);

  private static final long serialVersionUID = 1L;

  private static final boolean ENABLED = false;
  
  /**
   * Compared byte for byte with the current resource to decide whether compiled still matches it.
   */
  public byte[] source = new byte[0];
  public byte[] compiled;

  /**
   * A cleared soft reference just falls through to the stored or recompile path, so the garbage
   * collector may drop entries at any time.
   */
  private static final Map<String, SoftReference<JasperReport>> cache = new HashMap();
  
  // パスから取得する
  public static JasperReport getReport(Database2 database, String jrxmlPath) throws Exception {
    if (log.isTraceEnabled()) log.trace("get "+jrxmlPath);

    SoftReference<JasperReport> softRef = cache.get(jrxmlPath);
    if (softRef != null) {
      JasperReport jasperReport = softRef.get();
      if (jasperReport != null) {
        if (log.isTraceEnabled()) log.trace("found in softRef cache");
        return jasperReport;
      }
    }
    
    // 読み込む
    URL url = CompiledTemplate.class.getResource(jrxmlPath);
    // The resource is read on every soft-cache miss, because the comparison below needs its bytes.
    byte sourceBytes[] = readBytes(url);
    if (log.isTraceEnabled()) log.trace("URL:" + url +", bytes:"+sourceBytes.length);

    Session session = database.openSession(null);
    try {
      DbUtil.BasicStoreAccess prefStore = session.getRelated(DbUtil.class);
      // 格納されているバイト配列を取得
      CompiledTemplate compiledTemplate = null;
      compiledTemplate = (CompiledTemplate) prefStore.getData(jrxmlPath);
      if (compiledTemplate == null) {
        if (log.isTraceEnabled()) log.trace("not in preference path:"+jrxmlPath);
        // A fresh instance has empty source, so for any non-empty resource the comparison fails
        // and the resource is compiled.
        compiledTemplate = new CompiledTemplate();
      }
  
      if (log.isTraceEnabled()) log.trace("this:" + sourceBytes.length + ", that:" + compiledTemplate.source.length);
      if (Arrays.equals(sourceBytes, compiledTemplate.source)) {
        if (log.isTraceEnabled()) log.trace("same source as CompiledReport");
        JasperReport jasperReport = (JasperReport) JRLoader.loadObject(new ByteArrayInputStream(compiledTemplate.compiled));
        cache.put(jrxmlPath, new SoftReference<JasperReport>(jasperReport));
        return jasperReport;
      }
      
      if (log.isTraceEnabled()) log.trace("recompile ... ");
      JasperReport jasperReport;
      ByteArrayInputStream in = new ByteArrayInputStream(sourceBytes);
      try {
        jasperReport = JasperCompileManager.compileReport(in);
      } finally {
        in.close();
      }
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      try {
        JRSaver.saveObject (jasperReport, bytesOut);
      } finally {
        bytesOut.close();
      }
      
      // Both fields are replaced together, so the stored source always describes the stored
      // compiled bytes.
      compiledTemplate.source = sourceBytes;
      compiledTemplate.compiled = bytesOut.toByteArray();
  
      // Any exception while storing is discarded; the compiled report is still cached and
      // returned.
      try {
        if (log.isTraceEnabled()) log.trace("storing to pref " + jrxmlPath + "," + compiledTemplate);
        prefStore.setData(jrxmlPath, compiledTemplate);
        session.commit(null);
      } catch (Exception ex) {}
      cache.put(jrxmlPath, new SoftReference<JasperReport>(jasperReport));
      return jasperReport;
    } finally {
      // The session is closed on every path, including a failed compile or load.
      session.close();
    }
  }

  private static byte[] readBytes(URL url) throws Exception {
    InputStream in = url.openStream();
    try {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      byte buf[] = new byte[1024];
      for (;;) {
        int r = in.read(buf);
        // read returns -1 at end of stream, which ends the loop.
        if (r <= 0) break;
        bytesOut.write(buf, 0, r);
      }
      return bytesOut.toByteArray();
    } finally {
      in.close();
    }
  }
  
}
