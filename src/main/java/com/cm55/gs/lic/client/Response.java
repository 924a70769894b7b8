/*
 * Parses the server's reply lines. The first line must be a status line saying OK or ERROR, and an
 * ERROR reply must carry a message line second. The raw lines are kept for getLines and for
 * building a ConfigNode.
 */
package com.cm55.gs.lic.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Response {

  private final String[] lines;

  private final boolean ok;
  
  private final String errorMessage;
  
  public Response(List<String> value) {
    this(value.toArray(new String[]{}));
  }
  
	/**
	 * Needs at least one line, and two for an ERROR status, or the array index throws. A status:OK
	 * line sets ok and skips the message check.
	 */
	public Response(final String[] value) {
	  lines = value;
		if (!lines[0].startsWith("status:")) {
			throw new IllegalArgumentException("第一行がstatus行ではありません");
		}
		
		if (lines[0].startsWith("status:OK")) {
		  ok = true;
		  errorMessage = null;
		  return;
		}
		
		if (!lines[0].startsWith("status:ERROR")) {
		  throw new IllegalArgumentException("第一行のパラメータが異常です");
		}
		
		ok = false;
		if (!lines[1].startsWith("message:")) {
		  throw new IllegalArgumentException("エラーメッセージがありません");
		}
		errorMessage = lines[1].substring("message:".length());
	}
	
	public boolean isOk() { return ok; }
	
	public String getErrorMessage() {
	  assert(!ok);
	  return errorMessage;
	}
	
  /**
   * Returns a fresh list, so callers can change it without touching the stored lines.
   */
  public List<String> getLines() { return new ArrayList<String>(Arrays.asList(lines)); }
  
  
	/**
	 * サーバからのレスポンスをConfigNodeに変える。
	 */
	public ConfigNode toConfigTree() {
	  // The status line becomes key status in the node, for example status:OK gives the value OK.
	  return new ConfigNode(lines);
	}
}
