/*
 * Serializable server warning event that holds a timestamp, the kind of change, a category, a
 * priority, a message and a detail. The nested WarningType carries a display word for each kind,
 * which toString uses.
 */
package com.cm55.gs.intf;

import com.cm55.gs.db.server.ServerWarning;
import com.cm55.util.Persistent;
import com.cm55.util.ETimestamp;

import java.io.Serializable;

/**
 * サーバー警告イベント
 *
 */
@Persistent
public class ServerWarningEvent implements Serializable {

  public ETimestamp time;
  public WarningType type;
  public long category;
  public ServerWarning.WarningPriority priority;
  public String message;
  public String detail;
  
  /**
   * Each constant's desc is its display word, which toString prints first.
   */
  public enum WarningType {
    HAPPENED("発生"), UPDATED("更新"), DELETED("消滅");
    public String desc;
    WarningType(String desc) {
      this.desc = desc;
    }
  }
  
  public ServerWarningEvent(ETimestamp time, WarningType type, long category, String message, ServerWarning.WarningPriority priority, String detail ) {
    this.time = time;
    this.type = type;
    this.category = category;
    this.priority = priority;
    this.message = message;
    this.detail = detail;
  }

  public ServerWarningEvent(ETimestamp time, WarningType type, long category, String message ) {
    this.time = time;
    this.type = type;
    this.type = WarningType.DELETED;
    this.category = category;
  }
  
  public String toString() {
    if (type == WarningType.DELETED) {
      return type.desc + " " + time;
    }
    // For any type other than DELETED, priority must be non-null, because its desc is read here.
    return type.desc + " " + time + " " + priority.desc + " " + message;  
  }
}
