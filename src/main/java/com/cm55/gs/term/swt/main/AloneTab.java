/*
 * Builds the standalone-only tab with terminal settings, backup and program update. Each function
 * runs with runWithSession(false, …) and checks AppContext.mode inside the action at call time. In
 * any other mode it shows a warning dialog and returns without opening its panel.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.standalone.BackupPanel;
import com.cm55.gs.swt.standalone.TerminalPanel;
import com.cm55.gs.swt.standalone.UpdatePanel;
import com.cm55.gs.term.swt.SessionAction;
import com.cm55.grid.MessageDialogs;

public class AloneTab extends MainTab {

	/**
	 * The mode check is inside the action, not in an isEnabled override, so the entry stays
	 * selectable in server mode and refuses only when run.
	 */
	public static MainFunc aloneTerminalFunc = new SessionFunction("aloneTerminal", "端末設定", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(false, new SessionAction() {
              public void execute(Session session) {
                /*
                 * スタンドアロンモードではじゃないとき、警告終了。
                 */
				if (AppContext.mode != AppContext.AppMode.STANDALONE) {
					MessageDialogs.showWarning(host.shell, "この機能はスタンドアロン版のみで使用できます");
					return;
				}
				
				TerminalPanel.open(host.shell, session);
              }
            });
		}
	};
	
	/**
	 * Backup applies the same STANDALONE check before opening BackupPanel with the current
	 * session.
	 */
	public static MainFunc backupFunc = new SessionFunction("backup", "バックアップ", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(false, new SessionAction() {
              public void execute(Session session) {
                /*
                 * スタンドアロンモードではじゃないとき、警告終了。
                 */
				if (AppContext.mode != AppContext.AppMode.STANDALONE) {
					MessageDialogs.showWarning(host.shell, "この機能はスタンドアロン版のみで使用できます");
					return;
				}
				
				BackupPanel.open(host.shell, session);
              }
            });
		}
	};
	
	/**
	 * Program update uses the same guard, and outside standalone mode UpdatePanel is never opened.
	 */
	public static MainFunc aloneUpdateFunc = new SessionFunction("aloneUpdate", "ﾌﾟﾛｸﾞﾗﾑ更新", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(false, new SessionAction() {
              public void execute(Session session) {
                /*
                 * スタンドアロンモードではじゃないとき、警告終了。
                 */
				if (AppContext.mode != AppContext.AppMode.STANDALONE) {
					MessageDialogs.showWarning(host.shell, "この機能はスタンドアロン版のみで使用できます");
					return;
				}
				
				UpdatePanel.open(host.shell, session);
              }
            });
		}
	};
	
	/**
	 * The tab holds a single "ツール" group, with terminal, backup and update listed in that order,
	 * each with a null label.
	 */
	AloneTab() {
		title = "SA版";
		setGroups(new FuncGroup[] {
				new FuncGroup("ツール", new FuncHolder(null, aloneTerminalFunc), new FuncHolder(null, backupFunc), new FuncHolder(null, aloneUpdateFunc)),
		});
	}
}
