/*
 * Warnings in gs_server_warning store their priority as the ordinal of WarningPriority, so smaller
 * numbers are more urgent, with URGENT at 0. The store lists all warnings most urgent first and,
 * within a priority, newest first. It finds the most urgent level present through the SQL minimum
 * of that column.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.Comparator;

@Table2(tableName="gs_server_warning",entityType=ServerWarning.ServerWarningStore.class,sequence="svw")
public class ServerWarning extends Record {

  /**
   * svw_priority holds the position in this declaration, so reordering the constants changes the
   * meaning of stored rows.
   */
  public enum WarningPriority {
    URGENT("緊急"),
    WARNING("警告"),
    INFO("情報")
    ;
    public final String desc;
    private WarningPriority(String desc){this.desc=desc;}
  }

  private static final Logger log = LoggerFactory.getLogger(ServerWarning.class);

  @Column(comment="問題のカテゴリ。各問題は６４ビットの一意の値を持つ")
  public long svw_category;

  @Column(comment="日時")
  public ETimestamp svw_timestamp;

  @Column(comment="重要度")
  public int svw_priority;

  @Column(comment="メッセージ",size=128)
  public String svw_message;

  @Column(comment="詳細内容",size=0)
  public String svw_detail;

  public WarningPriority getPriorityLevel() {
    // A stored value outside 0..2 makes the array index throw.
    return WarningPriority.values()[svw_priority];
  }

  public static class ServerWarningStore extends Store<ServerWarning> {
    public ServerWarningStore(Session session, TableMapping mapping) {super(session, mapping);}

    /** テーブル内の全データを優先度順、日時逆順に並べて持ってくる */

    public ServerWarning[] findAllSorted() {
      ServerWarning[] recs = super.getAll(null);
      Arrays.sort(recs, new Comparator<ServerWarning>() {
        @Override
        public int compare(ServerWarning o1, ServerWarning o2) {
          // Ascending numbers put URGENT (0) before WARNING and INFO.
          int r = o1.svw_priority - o2.svw_priority;
          if (r!=0) return r;
          // timestampは逆順
          return -o1.svw_timestamp.compareTo(o2.svw_timestamp);
        }
      });
      return recs;
    }

    /** 記録された中で優先順位としての、最も高い種類を取得する */

    public WarningPriority findHighestLevel() {
      // The lowest stored number is the most urgent level; an empty table gives null, returned as
      // no level.
      Integer value = (Integer)session.queryOne("select min(svw_priority) from gs_server_warning");
      if (value==null) return null;
      return WarningPriority.values()[value];
    }
  }
}
