/*
 * Shows a single check button that runs the maker barcode check over JAN codes inside a progress
 * dialog, so the long-running work reports progress. The checker is built in initialize from the
 * panel's session, and the check handler relies on that object, so initialize must run before the
 * button can be used. A nested factory wraps the panel in a titled dialog.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.maker.MakerBarcodeCheck;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.BorderLayout;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.Invoker;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 商品メーカーバーコードチェック
 */
public class GoodsCheckPanel extends BasePanel {

	private static final Logger log = LoggerFactory.getLogger(GoodsCheckPanel.class);

	@Override
	protected void initialize() {
		// Built from the session here; check uses this same instance for every run.
		checker = new MakerBarcodeCheck(session);
	}

	private MakerBarcodeCheck checker;
	
	public GoodsCheckPanel() {
		panelItem = new FormItem(this,
				new BorderLayout.ColumnLayout(new ItemContainer.MiddleLeftAlign(new ButtonItem(null, "チェック", "check")), new SpacerItem(null, ""), null));
	}
	
	@EventHandler
	public void check(SelectionEvent e) {
		new ProgressDialog(getShell(), "チェック中").run(new Invoker.Callback<Object>() {
			@Override
			public Object execute(ProgressInfo progress) {
				// The check produces no value for the panel, so the callback returns null and
				// nothing is read back.
				checker.checkJanCodes(progress);
				return null;
			}
		});
	}
	
	public static class JanCheckPanelFactory extends AbstractPanelDialog<GoodsCheckPanel> {
		public JanCheckPanelFactory(Control parent) {
			super(parent, "メーカーJANチェック", new GoodsCheckPanel());
		}		
	}

}
