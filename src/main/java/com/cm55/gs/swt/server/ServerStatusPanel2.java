/*
 * Shows a one-line status summarising the highest-priority server warning, next to a button that
 * opens ServerWarningFrame. initialize starts one background thread that queues check onto the SWT
 * display thread every five minutes. check opens its own session, asks ServerWarningStore for the
 * highest WarningPriority and sets the label text to match.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.ServerWarning;
import com.cm55.gs.db.server.ServerWarning.ServerWarningStore;
import com.cm55.gs.db.server.ServerWarning.WarningPriority;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;

/**
 * サーバステータス表示パネル。
 */
public class ServerStatusPanel2 extends BasePanel {
	
	private static final Logger log = LoggerFactory.getLogger(ServerStatusPanel2.class);

	@Bound
	public Label2 statusLabel;

	public ServerStatusPanel2() {
		panelItem = new FormItem(this, new CompositeItemBuilder(null, new LabelItem("statusLabel", ""), new ButtonItem(null, "表示", "showDialog")));
	}
	
	private Thread checkThread;
	
	@Override
	protected void initialize() {
		// Guard so repeated initialize calls never start a second polling thread.
		if (checkThread != null) return;
		checkThread = new Thread() {
			@Override
			public void run() {
				for (;;) {		
					// asyncExec runs check on the display thread, where SWT widgets may be
					// touched. The first check is queued at once, before the first sleep.
					getShell().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							check();							
						}
					});
					try {
						// 1000 * 60 * 5 = 300,000 ms, which is five minutes between checks.
						Thread.sleep(1000 * 60 * 5);
					} catch (InterruptedException ex) {
						// An interrupt is the only way out of the loop and ends the thread.
						break;
					}
				}				
			}			
		};
		checkThread.start();		
	}

	private void check() {
		if (log.isTraceEnabled()) log.trace("check");
		// Skips the check entirely while statusLabel is null.
		if (statusLabel == null) return;
		
		// Warning
		Session s2 = AppContext.database.openSession(null);
	
		try {
			ServerWarningStore store = (ServerWarningStore) s2.getRelated(ServerWarning.class);
			
			WarningPriority p = store.findHighestLevel();
			// No warning at all clears the label; priorities other than URGENT and WARNING clear
			// it as well.
			if (p == null) {
				statusLabel.setText("");
				return;
			}
			switch(p) {
			case URGENT:
				statusLabel.setText("早急に対処してください");
				break;
			case WARNING:
				statusLabel.setText("警告が発生しています");
				break;
			default:
				statusLabel.setText("");
				break;
			
			}
			
		
		} finally {
			s2.close();
		}
	}
	
	@EventHandler
	public void showDialog(SelectionEvent e) {
		ServerWarningFrame.warningFrame.showFrame();
	}
	
	
}
