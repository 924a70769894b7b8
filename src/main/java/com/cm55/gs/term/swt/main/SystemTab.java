package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.anydb.convert.MiscConversion;
import com.cm55.gs.swt.clip.CustomerClipboard;
import com.cm55.gs.swt.clip.CustomerTradeClipboard;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.counting.CountingDaySetting;
import com.cm55.gs.swt.restore.Restorer;
import com.cm55.gs.swt.sql.SqlRegistryList;
import com.cm55.gs.swt.sum.CountingSpanList;
import com.cm55.gs.swt.sum.RecountActions;
import com.cm55.gs.swt.systemerror.SystemErrorPanel;
import com.cm55.gs.swt.stockcheck.DbTablePanel;
import com.cm55.gs.term.swt.SessionTask;

/**
 * システムタブ
 */
public class SystemTab extends MainTab implements FuncTabMarker {

  public static MainFunc goodsClipFunc =
      new ContextFunc("goodsClip", "商品クリップ", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          GoodsClipboard.open();
        }
      };

  public static MainFunc customerClipFunc =
      new ContextFunc("customerClip", "顧客クリップ", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          CustomerClipboard.open();
        }
      };
      
  public static MainFunc customerTradeClipFunc =
      new ContextFunc("customerTradeClip", "顧客取引クリップ", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          CustomerTradeClipboard.open();
        }
      };

  public static MainFunc showHelpFunc =
      new ContextFunc("showHelp", "ヘルプ表示", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          new HelpLauncher("index.html").show();
      }
    };
    
  public static MainFunc countingDaySetFunc =
      new ContextFunc("countingDaySet", "集計日設定", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionTask() {
            public void run(Session session) {
              CountingDaySetting.edit(context.shell, session);
            }
          });
        }
      };

  public static MainFunc recountScheduledFunc =
      new ContextFunc("recountScheduled", "予定集計", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionTask() {
            public void run(Session session) {
              RecountActions.recountScheduled(context.shell, session);
            }
          });
        }
      };

  public static MainFunc recountSpanFunc =
      new ContextFunc("recountSpan", "範囲再集計", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionTask() {
            public void run(Session session) {
              RecountActions.recountSpan(context.shell, session);
            }
          });
        }
      };


  public static MainFunc countingSpanListFunc =
      new ContextFunc("countingSpanList", "集計範囲", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionTask() {
            public void run(Session session) {
              new CountingSpanList.Factory(context.shell).open(session);
            }
          });
        }
      };

  public static MainFunc dbTablesFunc =
      new ContextFunc("dbTables", "DBテーブル表示", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionTask() {
            public void run(Session session) {
              new DbTablePanel.Factory(context.shell).show(session);
            }
          });
        }
      };

  public static MainFunc sqlRegistryFunc =
      new ContextFunc("sqlRegistry", "簡易SQL", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionTask() {
            public void run(Session session) {
              new SqlRegistryList.Factory(context.shell).show(session);
            }
          });
        }
      };

  public static MainFunc systemErrorLogFunc =
      new ContextFunc("systemErrorLog", "システムエラーリスト", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionTask() {
            public void run(Session session) {
              new SystemErrorPanel.Factory(context.shell).show(session);
            }
          });
        }
      };

  public static MainFunc restoreFunc =
      new ContextFunc("restore", "リストア", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(false, new SessionTask() {
            public void run(Session session) {
              Restorer.restore(context.shell, session);
            }
          });
        }
      };
  
  public static MainFunc miscConversionFunc = 
    new ContextFunc("miscConversion", "各種変換", MainFunc.Permission.ROOT) {
      @Override
      public void execute() {
        runWithSession(false, new SessionTask() {
          public void run(Session session) {
            new MiscConversion(context.shell).show(session);
          }
        });
      }
    };
    
  SystemTab() {
    title = "システム";
    setGroups(new FuncGroup[] {
        new FuncGroup("ﾕｰﾃｨﾘﾃｨ",
          new FuncHolder(null, goodsClipFunc),
          new FuncHolder(null, customerClipFunc),
          new FuncHolder("取引クリップ", customerTradeClipFunc),        
          new FuncSeparator(),
          new FuncHolder("ヘルプ", showHelpFunc)
          ),
        new FuncGroup("売上等集計",
          new FuncHolder("集計日", countingDaySetFunc),
          new FuncHolder("予定集計", recountScheduledFunc),
          new FuncHolder("範囲再集計", recountSpanFunc),
          new FuncSeparator(),
          new FuncHolder("集計範囲", countingSpanListFunc)),
        new FuncGroup("ﾃｰﾌﾞﾙ･SQL", 
          new FuncHolder("DBﾃｰﾌﾞﾙ", dbTablesFunc),
          new FuncHolder("簡易SQL", sqlRegistryFunc)),
        new FuncGroup("エラー", 
          new FuncHolder("エラーログ", systemErrorLogFunc)),
        new FuncGroup("ツール",
          new FuncHolder(null, restoreFunc),
          new FuncSeparator(),
          new FuncHolder(null,  miscConversionFunc))
    });
  }
}
