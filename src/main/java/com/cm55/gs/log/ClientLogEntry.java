/*
 * Serializable record of one log event, holding its time, message and detail lines; it is passed
 * to the server admin and to event bus listeners.
 */
package com.cm55.gs.log;

import com.cm55.util.ETimestamp;

import java.io.Serializable;

/**
 * ログイベント。詳細は文字列形式で保持する。
 */
public class ClientLogEntry implements Serializable {
  public final ETimestamp time;
  public final String message;
  public final String[] details;
  
  public ClientLogEntry(ETimestamp time, String message, String[] details) {
    this.time = time;
    this.message = message;
    this.details = details;
  }
  
  public String toString() {
    return "LogEvent "+time+", "+message+", "+details;
  }
}
