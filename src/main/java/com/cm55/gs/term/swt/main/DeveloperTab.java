/*
 * Builds the developer tab, a set of ROOT-only diagnostic and test functions. Most entries wrap a
 * SessionAction in runWithSession(false, …) and open one dialog or window on host.shell. Two
 * static FrameHolders keep a single client-log console and a single transaction-trace page shared
 * across the process, so invoking their functions again calls showFrame on the same holder. The
 * tool entry loads its target by reflection through DeveloperToolAction, and the XML entry turns
 * pasted text into Java string-literal lines printed to standard output.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.Version;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.log.ClientLog4jSetting;
import com.cm55.gs.log.ClientLogEntry;
import com.cm55.gs.log.ClientLogEventAppender;
import com.cm55.gs.log.LogConfigurator;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.console.ConsoleWindow;
import com.cm55.gs.swt.console.ConsoleWindowFactory;
import com.cm55.gs.swt.dialog2.WindowFrame.FrameEvent;
import com.cm55.gs.swt.dialog2.WindowFrame.FrameHolder;
import com.cm55.gs.swt.lock.TracePage;
import com.cm55.gs.swt.maintenance.DbSummaryPanel;
import com.cm55.gs.swt.server.TransactionList;
import com.cm55.gs.swt.stockcheck.QueryTestPanel;
import com.cm55.gs.swt.stockcheck.TestPanels;
import com.cm55.gs.swt.stockcheck.TraceClassPanel;
import com.cm55.gs.term.swt.SessionAction;
import com.cm55.util.EventHandler;
import com.cm55.util.JavaClassTree;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

public class DeveloperTab extends MainTab {

	private final static Logger logger7 = LoggerFactory.getLogger(DeveloperTab.class);
	
	public static MainFunc selfLogSettingFunc = new SessionFunction("selfLogSetting", "自端末ログ設定", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(true, new SessionAction() {
			  public void execute(Session session) {
			    // The settings object read here is the same instance that is passed to the dialog
			    // and later saved. Whatever state it holds when the dialog returns is what gets
			    // persisted.
			    ClientLog4jSetting clientLog4jSetting = SettingsStore.getByClass(session, ClientLog4jSetting.class);
			    TraceClassPanel p = new TraceClassPanel("", true);
			    JavaClassTree classTree;
			    // In standalone mode the class tree is built locally from Version.class. Otherwise
			    // it is fetched from the server through the RMI admin interface, so this step
			    // depends on a live server connection.
			    if (AppContext.mode == AppContext.AppMode.STANDALONE)  {
			      classTree = JavaClassTree.getInstance(Version.class);
			    } else {
			      classTree = AppContext.rmiClient.getServerAdmin().serverClassTree(); 
			    }
			    Boolean ok = new TraceClassPanel.TraceClassDialog(host.shell, "自端末ログ設定", p).executeWith(session, new TraceClassPanel.TraceClassInput(classTree, clientLog4jSetting));
			    // Only a null result skips saving. Any non-null Boolean, including FALSE, causes
			    // the setting to be stored and applied.
			    if (ok != null) {
			      // The setting is saved first, then the global sendLogToServer flag is updated,
			      // and finally logging is reconfigured from the setting's toString(). Running
			      // this order puts the stored value, the flag and the live logger config in step.
			      SettingsStore.putObject(session, clientLog4jSetting);
			      AppContext.sendLogToServer = clientLog4jSetting.sendLogToServer;
			      LogConfigurator.config(clientLog4jSetting.toString());
          }
        }
      });
		}
	};
	
	/**
	 * ログ用ワインドウフレーム。
	 */
	private static FrameHolder<ConsoleWindowFactory> selfLogFrameHolder = new FrameHolder<ConsoleWindowFactory>() {
	  @Override
	  protected ConsoleWindowFactory createFrame() {
		  // The console window is captured before the trace is registered, so logAccept has a
		  // target as soon as entries start arriving.
		  ConsoleWindowFactory logFrame = new ConsoleWindowFactory("自端末ログ");
		  consoleWindow = logFrame.getPanel();
		  // The handler is registered by its method name as a string. Renaming logAccept without
		  // changing this argument would leave the trace pointing at a method that does not exist.
		  ClientLogEventAppender.traceMethod(this, "logAccept");
		  return logFrame;
	  }
	  @Override
	  @EventHandler protected void frameClosing(FrameEvent e) {
		  	// traceObject is called on this holder before the superclass closing logic runs.
		  	ClientLogEventAppender.traceObject(this);
	       super.frameClosing(e); 
	  }
	  
	  @EventHandler public void logAccept(ClientLogEntry e) {
	    consoleWindow.appendLog(e);
	  }
	  
	  // This field is null until createFrame runs. It is assigned on every createFrame call, so it
	  // always refers to the most recently created console.
	  ConsoleWindow consoleWindow;
	  
	};
	
	public static MainFunc selfLogFrameFunc = new SessionFunction("selfLogframe", "自端末ログフレーム", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(true, new SessionAction() {
			  public void execute(Session session) {
	        // The call goes through the static holder, so repeated invocations reuse the one frame
	        // the holder manages instead of building a new factory each time.
	        DeveloperTab.selfLogFrameHolder.showFrame();
		    }
			});
		}
	};
	
	public static MainFunc sqlTestFunc = new SessionFunction("sqlTest", "SQLテスト", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(false, new SessionAction() {
			  public void execute(Session session) {
			    new QueryTestPanel.QueryTestDialog(host.shell).setSession(session);
			  }
			});
		}
	};

	public static MainFunc developerTest1Func = new SessionFunction("developerTest1", "テスト1", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(false, new SessionAction() {
			  public void execute(Session conn) {
			    TestPanels.showSessionDialog(host.shell, conn);
			  }
			});
		}
	};

	public static MainFunc developerTest2Func = new SessionFunction("developerTest2", "テスト2", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(false, new SessionAction() {
			  public void execute(Session conn) {
			    TestPanels.showHelpDialog(host.shell, conn);
			  }
			});
		}
	};

	public static MainFunc developerTest3Func = new SessionFunction("developerTest3", "テスト3", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(false, new SessionAction() {
			  public void execute(Session conn) {
			    TestPanels.showLogDialog(host.shell, conn);
			  }
			});
		}
	};

	/**
	 * ツールメニュー
	 */
	public static MainFunc developerToolFunc = new DeveloperToolAction("developerTool", "ツール", MainFunc.Permission.ROOT);

	public static MainFunc dbSanityCheckFunc = new SessionFunction("dbSanityCheck", "DBサニティ", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        public void execute(Session session) {
          new DbSummaryPanel.DbSummaryPanelFactory(host.shell).open(session);
        }
      });
    }
  };

  /**
   * This holder is shared for the whole process, and createFrame returns a new TracePage.
   */
  private static FrameHolder<TracePage> trxTraceHolder = new FrameHolder<TracePage>() {
    @Override
    protected TracePage createFrame() {
      return new TracePage();
    }
  };
  
  public static MainFunc trxTraceFunc = new SessionFunction("trxTraceFrame", "ﾄﾗﾝｻﾞｸｼｮﾝﾄﾚｰｽ", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        public void execute(Session session) {
          DeveloperTab.trxTraceHolder.showFrame();
        }
      });
    }
  };
  
	public static MainFunc trxHistoryFunc = new SessionFunction("trxHistory", "ﾄﾗﾝｻﾞｸｼｮﾝ履歴", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        public void execute(Session session) {
        	new TransactionList.TransactionListEditor(host.shell).open(session);
        }
      });
    }
	};

  public static MainFunc xmlToStringFunc = new SessionFunction("xmlToString", "XML変換", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        public void execute(Session session) {
          String xml = new TextInputPanel.EditableTextPanel(host.shell, "XML->文字列変換").executeWith(session, null);
          // A null result means the input dialog was dismissed, and nothing is printed.
          if (xml == null) return;
          
          // Each input line is written as a quoted Java string followed by " +", with every double
          // quote escaped. For example, the line <a x="1"> prints "<a x=\"1\">" +. The last line
          // also ends with " +".
          for (String line:StringUtil.splitLines(xml, false)) {
            System.out.print("\"");
            for (char ch: line.toCharArray()) {
              if (ch == '"') System.out.print("\\\"");
              else System.out.print(ch);
            }
            System.out.println("\" +");
          }
        }
      });
    }
  };
  
	
	/**
	 * Every holder here passes a null label. Three groups are built: terminal log, developer tests
	 * and enterprise trace.
	 */
	DeveloperTab() {

		title = "開発";
		setGroups(new FuncGroup[] {
			new FuncGroup("端末ログ", 
			    new FuncHolder(null, selfLogSettingFunc), 
			    new FuncHolder(null, selfLogFrameFunc)
			),
			new FuncGroup("開発者テスト", 
			    new FuncHolder(null, sqlTestFunc), 
			    new FuncHolder(null, developerTest1Func),
			    new FuncHolder(null, developerTest2Func),
			    new FuncHolder(null, developerTest3Func),
			    new FuncHolder(null, developerToolFunc),
			    new FuncHolder(null, dbSanityCheckFunc),
			    new FuncHolder(null, xmlToStringFunc)
			),
			new FuncGroup("ｴﾝﾀｰﾌﾟﾗｲｽﾞ",
			    new FuncHolder(null, trxTraceFunc),
          new FuncHolder(null, trxHistoryFunc)
          )
		});
	}
	
}
