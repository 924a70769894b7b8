/*
 * A dialog base that remembers each dialog's window bounds under its runtime class name through
 * WindowState. Showing the dialog goes through restoreBounds, which either restores the saved size
 * and position or centers the dialog; showCentered is routed there too, with no session. Disposal
 * saves the current bounds unless skipBounds is set. The constructor chooses the content area: a
 * bordered composite filling the shell when connected, otherwise the shell itself.
 */
package com.cm55.gs.swt;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.border.BorderFactory;
import com.cm55.grid.Dialog;
import com.cm55.grid.DialogMode;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class BaseDialog extends Dialog {

	public BaseDialog(Control parent, String title, DialogMode modalFlag, boolean resizable) {
		super(parent, title, modalFlag, resizable);
		// createPanel is overridable and is called from the constructor, so a subclass override
		// runs before the subclass's own field initializers.
		panel = createPanel(getShell(), title);
		// 設定に応じて枠付きのCompositeを内容領域にする。
		if (AppContext.connected) {
			getShell().setLayout(new FillLayout());
			contentArea = BorderFactory.createBorderedComposite(getShell());
		}
		else {
			contentArea = getShell();
		}
	}

	protected DbErrorReporter createPanel(Shell shell, String title) {
		return new DbErrorReporter(shell, title);
	}

	// =============================================================================
	protected DbErrorReporter panel;
	protected Session session;
	protected boolean skipBounds;
	protected Composite contentArea;

	public interface ParamDialog {
		void loadContent(Session session);
	}

	public interface ResultDialog extends ParamDialog {
		Object getContent();
	}

	// =============================================================================
	protected void restoreBounds(Session s) {
		session = s;
		Rectangle r = null;
		// The key is the concrete class name, so each dialog subclass keeps its own saved bounds.
		if (!skipBounds) r = WindowState.getBounds(getClass().getName());
		// With nothing saved, or with skipBounds set, the dialog is centered.
		if (r == null) {
			super.showCentered();
		} else {
			// Saved width and height are applied before showing at the saved x and y.
			getShell().setSize(r.width, r.height);
			super.showAt(new Point(r.x, r.y));
		}
	}

	/** 表示する。結果を返すダイアログはそれを返す */
	public Object open(Session s) {
		restoreBounds(s);
		return null;
	}

	/** 高さはそのままで幅を設定する */
	protected void setWidth(int width) {
		getShell().setSize(width, getShell().getSize().y);
	}

	/** 閉じる直前に呼び出される */
	protected void onClose() {
	}

	@Override
	protected void onBeforeClose() {
		onClose();
	}

	@Override
	protected void showCentered() {
		restoreBounds(null);
	}

	@Override
	protected void onDisposed() {
		if (!skipBounds) WindowState.putBounds(getClass().getName(), getShell().getBounds());
	}
}
