/*
 * Sends a RequestParams to the license server as an HTTP request built from the URL and timeout
 * stored in the database, then turns the plain-text reply into a Response. Each call reads
 * LicenseUpdateConfig afresh through loadConfig, which opens and closes its own session. Both
 * public methods are synchronized on the one singleton instance, so requests go out one at a time.
 */
package com.cm55.gs.lic.client;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.server.LicenseUpdateConfig;
import com.cm55.gs.orm.Session;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DBに設定されたライセンスサイトのURLにアクセスする。
 */
@Singleton
public class HttpRequestProcessor implements RequestProcessor {

  private static final Logger log = LoggerFactory.getLogger(HttpRequestProcessor.class);

  public HttpRequestProcessor() {
    if (log.isTraceEnabled()) log.trace("RequestProcessorImpl");
  }
  
  /**
   * サイトのURLを得る。
   */
  public synchronized String getLicenseSite() {
    return loadConfig().licenseSite;
  }

  /**
   * Matches text/plain; charset=UTF-8 and captures UTF-8 as group 1; a plain text/plain header
   * with no charset does not match.
   */
  static final Pattern CONTENT_TYPE_PATTERN = Pattern.compile("^text/plain\\s*;\\s*charset\\s*=\\s*(.+)$");
  
  /**
   * DBに設定されたライセンス更新設定を読み込む。
   */
  protected LicenseUpdateConfig loadConfig() {
    Session session = AppContext.database.getSession();
    try {
      return DbUtil.getInstance(session, LicenseUpdateConfig.class, true);
    } finally {
      session.close();
    }
  }

  /**
   * DBに設定された情報をもとに、サーバへのリクエストを送信する。
   * 
   * @param request リクエスト
   * @return レスポンス
   */
  @Override
  public synchronized Response sendRequest(RequestParams request) throws IOException {
    
    if (log.isTraceEnabled()) log.trace("request "+request);
    
    LicenseUpdateConfig config = loadConfig();
    
    // リクエストを形成する。
    StringBuilder paramStr = new StringBuilder();
    for (RequestParams.Param param: request.getParams()) {
      // The first pair gets a ? in front and later pairs get &, so an UpdateRequest gives
      // ?request=update&version=... appended to the request URL.
      if (paramStr.length() == 0) paramStr.append("?");
      else paramStr.append("&");
      paramStr.append(param.toString());
    }

    // 接続
    URL url = new URL(config.getRequestUrl() + paramStr.toString());
    
    if (log.isTraceEnabled()) log.trace("url "+url);
    
    HttpURLConnection http = (HttpURLConnection)url.openConnection();
    // The same value, in milliseconds, limits both the connect and each read.
    http.setConnectTimeout(config.timeout);
    http.setReadTimeout(config.timeout);

    // ステータスが200でなければ失敗
    if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
      // Any status other than 200 ends the call with an IOException before the body is read.
      throw new IOException("request Failed");
    }

    // コンテントタイプを得て、キャラクタセットを取得する
    String contentType = http.getContentType();
    if (contentType == null) throw new IOException("No ContentType");    
    Matcher m = CONTENT_TYPE_PATTERN.matcher(contentType);
    if (!m.matches()) throw new IOException("ContentType unknown");
    String encoding = m.group(1);

    // 応答テキストを得る
    BufferedReader reader = new BufferedReader(
        new InputStreamReader(http.getInputStream(), encoding)
    );
    List<String> lines = new ArrayList<String>();
    try {
      while (true) {
        String readLine = reader.readLine();
        if (readLine == null) break;
        lines.add(readLine);
      }
      // レスポンスを構築
      Response response = new Response(lines);
      
      if (log.isTraceEnabled()) {
        log.trace("response ...");
        for (String line:response.getLines()) log.trace(" "+line);
      }
      
      return response;
    } finally {
      reader.close();
    }
  }
}
