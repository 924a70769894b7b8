/*
 * Defines the built-in システム menu tab. Each static MainFunc pairs a code, a display name and the
 * ROOT permission with the action run when it is chosen, and the constructor arranges these into
 * five groups. Because the functions are static, every SystemTab shares the same MainFunc objects.
 * The clipboard and help functions act directly. The rest go through runWithSession with a
 * SessionAction that receives a Session and opens a dialog or window with host.shell as its
 * parent.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.anydb.ConvertPanel;
import com.cm55.gs.swt.clip.CustomerClipList;
import com.cm55.gs.swt.clip.TradeClipFrame;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.setting2.CountingDayPanel;
import com.cm55.gs.swt.restore.Restorer;
import com.cm55.gs.swt.sql.SqlRegistryList;
import com.cm55.gs.swt.sum.CountingSpanList;
import com.cm55.gs.swt.sum.RecountActions;
import com.cm55.gs.swt.systemerror.SystemErrorPanel;
import com.cm55.gs.swt.stockcheck.DbTablePanel;
import com.cm55.gs.term.swt.SessionAction;

/**
 * システムタブ
 */
public class SystemTab extends MainTab implements FuncTabMarker {

  /**
   * This and the next two functions call getInstance on their window class and ignore the result;
   * none of them use a session.
   */
  public static MainFunc goodsClipFunc =
      new SessionFunction("goodsClip", "商品クリップ", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          GoodsClipboard.getInstance();
        }
      };

  public static MainFunc customerClipFunc =
      new SessionFunction("customerClip", "顧客クリップ", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          CustomerClipList.getInstance();
        }
      };
      
  public static MainFunc customerTradeClipFunc =
      new SessionFunction("customerTradeClip", "顧客取引クリップ", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          TradeClipFrame.getInstance();
        }
      };

  /**
   * Opens the help index page without a session.
   */
  public static MainFunc showHelpFunc =
      new SessionFunction("showHelp", "ヘルプ表示", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          new HelpLauncher("index.html").show();
      }
    };
    
  public static MainFunc countingDaySetFunc =
      new SessionFunction("countingDaySet", "集計日設定", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          // From here on, each function wraps its work in a SessionAction, and the Session it
          // receives is passed on, together with host.shell, to the opened dialog or action.
          runWithSession(true, new SessionAction() {
            public void execute(Session session) {
              CountingDayPanel.showDialog(host.shell, session);
            }
          });
        }
      };

  /**
   * Both recount functions call static RecountActions methods that take the shell and the session;
   * only the method differs.
   */
  public static MainFunc recountScheduledFunc =
      new SessionFunction("recountScheduled", "予定集計", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionAction() {
            public void execute(Session session) {
              RecountActions.recountScheduled(host.shell, session);
            }
          });
        }
      };

  public static MainFunc recountSpanFunc =
      new SessionFunction("recountSpan", "範囲再集計", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionAction() {
            public void execute(Session session) {
              RecountActions.recountSpan(host.shell, session);
            }
          });
        }
      };


  /**
   * Creates a window object with the shell, then hands the session to its open method; the table,
   * SQL, error-log and conversion functions follow the same pattern.
   */
  public static MainFunc countingSpanListFunc =
      new SessionFunction("countingSpanList", "集計範囲", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionAction() {
            public void execute(Session session) {
              new CountingSpanList.CountingSpanListWindow(host.shell).open(session);
            }
          });
        }
      };

  public static MainFunc dbTablesFunc =
      new SessionFunction("dbTables", "DBテーブル表示", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionAction() {
            public void execute(Session session) {
              new DbTablePanel.DbTableDialog(host.shell).open(session);
            }
          });
        }
      };

  public static MainFunc sqlRegistryFunc =
      new SessionFunction("sqlRegistry", "簡易SQL", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionAction() {
            public void execute(Session session) {
              new SqlRegistryList.Factory(host.shell).open(session);
            }
          });
        }
      };

  public static MainFunc systemErrorLogFunc =
      new SessionFunction("systemErrorLog", "システムエラーリスト", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          runWithSession(true, new SessionAction() {
            public void execute(Session session) {
              new SystemErrorPanel.SystemErrorWindow(host.shell).open(session);
            }
          });
        }
      };

  public static MainFunc restoreFunc =
      new SessionFunction("restore", "リストア", MainFunc.Permission.ROOT) {
        @Override
        public void execute() {
          // Passes false to runWithSession, as does miscConversionFunc; every other session-based
          // function here passes true.
          runWithSession(false, new SessionAction() {
            public void execute(Session session) {
              Restorer.restore(host.shell, session);
            }
          });
        }
      };
  
  public static MainFunc miscConversionFunc = 
    new SessionFunction("miscConversion", "各種変換", MainFunc.Permission.ROOT) {
      @Override
      public void execute() {
        runWithSession(false, new SessionAction() {
          public void execute(Session session) {
            new ConvertPanel.ConvertWindow(host.shell).open(session);
          }
        });
      }
    };
    
  /**
   * Package-private, so only classes in this package can create the tab.
   */
  SystemTab() {
    // Sets the tab title through the inherited field.
    title = "システム";
    // Each FuncHolder wraps one of the static functions with an optional label, null in some
    // entries, and FuncSeparator marks a break inside a group. The groups are utilities, sales
    // counting, tables and SQL, errors and tools, in that order.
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
