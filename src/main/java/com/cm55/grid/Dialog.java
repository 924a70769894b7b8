/*
 * A modal or modeless dialog built on an SWT Shell, which also acts as an EventBus for its
 * lifecycle events. The constructors turn DialogMode and WindowStyle options into SWT style bits,
 * and attachShell then connects the shell's close, dispose and traverse events back to this
 * object. showAt widens the shell until its contents fit (fitToContents), positions it, clamps it
 * to the display and opens it. When the dialog is modal it disables the parent shell and runs the
 * event loop until the shell is disposed. Closing always goes through canClose, then doClose, which
 * re-enables the parent, disposes the shell and dispatches ClosedEvent.
 */
package com.cm55.grid;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * ダイアログ。<br/>
 *
 */
public class Dialog extends EventBus {

	private static final Logger log = LoggerFactory.getLogger(Dialog.class);

	/**
	 * When this is false, Escape is still swallowed by keyTraversed but does not close the dialog.
	 */
	private boolean escapeClosable;

	/**
	 * エスケープキーでクローズできるか
	 * @param escapeClosable
	 */
	protected void setEscapeClosable(boolean escapeClosable) {
		this.escapeClosable = escapeClosable;
	}

	private boolean closeAllowed = true;

	protected void setCloseAllowed(boolean b) {
		closeAllowed = b;
	}

	protected Control parentControl;
	protected Shell parentShell;
	private Display display;
	private Shell shell;
	/**
	 * Derived from the style bits in attachShell. It decides whether showAt blocks and whether the
	 * parent shell is disabled.
	 */
	private boolean modal = true;

	/**
	 * @param modalFlag
	 * @return modalFlagに対応するスタイル
	 */
	private static int modalFlagToStyle(DialogMode modalFlag) {
		// A null mode adds no modal bits, which gives a modeless dialog.
		if (modalFlag == null) return 0;
		int r = 0;
		switch (modalFlag) {
		case APPLICATION_MODAL:
			r = SWT.APPLICATION_MODAL;
			break;
		case PRIMARY_MODAL:
			r = SWT.PRIMARY_MODAL;
			break;
		case SYSTEM_MODAL:
			r = SWT.SYSTEM_MODAL;
			break;
		default:
			assert false;
		}
		return r;
	}
	
	/**
	 * Each attribute in the set ORs its bits into the style. An empty set gives 0.
	 */
	private int frameAttrsToStyle(EnumSet<WindowStyle> frameAttr) {
		int style = 0;
		for (WindowStyle attr: frameAttr) {
			switch (attr) {
			case HAS_BORDER:
				style |= SWT.BORDER;
				break;
			case CLOSE_BUTTON:
				style |= SWT.CLOSE;
				break;
			case HAS_TITLE:
				style |= SWT.TITLE;
				break;
			case RESIZABLE:
				style |= SWT.RESIZE;
				break;
			case MIN_BUTTON:
				style |= SWT.MIN;
				break;
			case MAX_BUTTON:
				style |= SWT.MAX;
				break;
			default:
				assert false;
			}
		}
		return style;
	}
	
	/**
	 * Dialogを合成する。<br/>
	 * @param parent アタッチする親。親のShell(Dialogの場合あり)が使用される。
	 * @param title ウィンドウタイトル
   * @param modalFlag 子ダイアログに対するモーダル指定
	 */  
	public Dialog(Control parent, String title, DialogMode modalFlag, boolean resizable) {
		// Fixed border, close and title bits are combined with the modal bits and the optional
		// resize bit.
		this(parent, title, 
				SWT.BORDER | SWT.CLOSE | SWT.TITLE | modalFlagToStyle(modalFlag) | (resizable ? SWT.RESIZE : 0));
	}

	public Dialog(Display display, String title, DialogMode modalFlag,
			boolean resizable) {
		this(display, title,
				SWT.BORDER | SWT.CLOSE | SWT.TITLE | modalFlagToStyle(modalFlag) | (resizable ? SWT.RESIZE : 0));
	}

	private Dialog(Control parent, String title, int style) {
		this.parentControl = parent;
		// The dialog always attaches to the parent control's Shell, even when the control is
		// nested deep inside it.
		parentShell = parent.getShell();
		attachShell(parentShell, new Shell(parentShell, style), title, style);
	}

	/**
	 * Dialogを合成する。<br/>
	 * @param parent アタッチする親。親のShell(Dialogの場合あり)が使用される。
	 * @param title ウィンドウタイトル
	 * @param frameAttr フレームの属性
	 * @param modalFlag モーダル指定
	 */
	public Dialog(Control parent, String title, EnumSet<WindowStyle> frameAttr, DialogMode modalFlag) {
		int style = frameAttrsToStyle(frameAttr) | modalFlagToStyle(modalFlag);
		this.parentControl = parent;
		parentShell = parent.getShell();
		attachShell(parentShell, new Shell(parentShell, style), title, style);
	}
	
	/**
	 * Dialogをゼロから作成する。
	 * @param display ウィンドウのDisplay
	 * @param title タイトル
	 * @param style スタイル。SWT.RESIZE, SWT.MINもしくはSWT.MAXのいずれかを加えること。さもないとタイトルバーがでない。
	 */
	public Dialog(Display display, String title, int style) {
		// parentControl and parentShell stay null here. showAt therefore centres on the display
		// and never disables a parent, and the dialog is modal only if the style carries a modal
		// bit.
		attachShell(null, new Shell(display, style), title, style);
	}

	/**
	 * Packs to the preferred size, then widens to at least the given width. For example, a
	 * preferred width of 250 with width 300 gives 300, and the height is kept.
	 */
	protected void packWithMinWidth(int width) {
		getShell().pack();
		Point size = getShell().getSize();
		getShell().setSize(Math.max(size.x, width), size.y);
		
	}
	
	/**
	 * 構築処理
	 * @param parentShell
	 * @param shell
	 * @param caption
	 * @param style
	 */
	private void attachShell(Shell parentShell, Shell shell, String caption, int style) {
		this.shell = shell;
		this.display = shell.getDisplay();
		// Any of the three SWT modal bits makes the dialog modal.
		this.modal = (style & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) != 0;
		
		if (caption != null) shell.setText(caption);
		
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				if (log.isTraceEnabled()) log.trace(Dialog.this.getClass() + " shellClosed event");
				// The window's close button goes through the same canClose check as close().
				// Setting doit to false keeps the shell open.
				if (!canClose()) {
					e.doit = false;
					return;
				}
				doClose();
			}			
		});
		
		// Disposal is reported whether it comes from doClose or from somewhere else.
		shell.addDisposeListener(new DisposeListener() {			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				onShellDisposed();
			}
		});
		
		shell.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				Dialog.this.keyTraversed(e);
			}
		});
	}

	public Shell getShell() {
		return shell;
	}
	
	/**
	 * タイトルを設定する。
	 * @param title
	 */
	public void setTitle(String title) {
		getShell().setText(title);
	}
	
	public static class DisposedEvent<T extends Dialog> {
		public T dialog;
		public DisposedEvent(T dialog) {
			this.dialog = dialog;
		}
	}
	
	/**
	 * Runs synchronously inside getShell().dispose() in doClose, so DisposedEvent is dispatched
	 * before ClosedEvent.
	 */
	private final void onShellDisposed() {
		if (log.isTraceEnabled()) log.trace("shellDisposed ... " + getClass());
		dispatch(new DisposedEvent(this));
		onDisposed();
	}
	
	protected void onDisposed() {}
	
	protected void keyTraversed(TraverseEvent e) {
		switch (e.detail) {
		case SWT.TRAVERSE_ESCAPE:
			if (escapeClosable) close(); 			
			// Escape's default traversal is always cancelled, whether or not the dialog closes.
			e.doit = false;
			break;
		}
	}
	
	public Display getDisplay() {
		return display;
	}
	
	public void activate() {
		getShell().forceActive();
	}
	
	/**
	 * すべてのコントロールにフォントを設定する。
	 * @param font フォント
	 */
	public void setFont(Font font) {
		new Object() {
			/**
			 * すべてのWidgetを再帰的にたどってフォントを設定する。
			 * @param control
			 */
			public void applyFont(Control control) {
				control.setFont(font);
				// Recurses only into Composites. Every control in the shell's tree, the shell
				// included, gets the font.
				if (!(control instanceof Composite)) return;
				Composite c = (Composite)control;
				Control controls[] = c.getChildren();
				for (int i = 0; i < controls.length; i++) {
					applyFont(controls[i]);
				}
			}
		}.applyFont(getShell());
	}
	
	/**
	 * 親にセンタリングして表示する。
	 */
	protected void showCentered() {
		showAt(null);
	}
	
	/**
	 * 指定位置で表示する。<br/>
	 * locがnullの場合はセンタリングする。<br/>
	 * モーダルの場合は閉じられるまでループ。
	 * @param loc 場所
	 */
	protected void showAt(Point loc) {
		// ディスプレイの範囲を取得
		Rectangle displayBounds = display.getBounds();
		// シェルのサイズを取得（既定の大きさでも記録された大きさでも、内容が収まるまで広げる）
		Point shellSize = fitToContents(getShell());
		if (log.isTraceEnabled()) log.trace("showIt " + loc + ", " + shellSize);
		// 未指定なら中央とする
		if (loc == null) {
			// Without a parent the centre is the display's centre. With a parent it is the centre
			// of the parent's window, so a large dialog opened from a small button is not pushed
			// into a corner of the screen.
			Point center;
			if (parentControl == null) {
				center = new Point(displayBounds.x + displayBounds.width / 2, displayBounds.y + displayBounds.height / 2);
			} else {
				Rectangle parentBounds = parentControl.getShell().getBounds();
				center = new Point(parentBounds.x + parentBounds.width / 2, parentBounds.y + parentBounds.height / 2);
			}
			// Offsets by half the shell size so the shell's centre sits on the computed centre
			// point.
			loc = new Point(center.x - shellSize.x / 2, center.y - shellSize.y / 2);			
			if (log.isTraceEnabled()) log.trace("shellLoc:" + loc + ", shellSize:" + shellSize);
		}
		// ディスプレイの横幅を超えていないか
		if (displayBounds.x + displayBounds.width < loc.x + shellSize.x) {
			// Right-edge clamp. For example, on a 1920-wide display at x 0, a 400-wide shell at x
			// 1700 is moved to 1520. The left-edge check comes afterwards, so a shell wider than
			// the display ends up aligned to the left edge.
			loc.x = displayBounds.x + displayBounds.width - shellSize.x;
		}
		// ディスプレイの左をはみ出していないか
		if (loc.x < displayBounds.x) loc.x = displayBounds.x;
		// ディスプレイの縦幅を超えていないか
		if (displayBounds.y + displayBounds.height < loc.y + shellSize.y ) {
			loc.y = displayBounds.y + displayBounds.height - shellSize.y;
		}
		// ディスプレイの上をはみだしていないか
		if (loc.y < displayBounds.y) loc.y = displayBounds.y;
		if (log.isTraceEnabled()) log.trace("adjusted:" + loc);
		getShell().setLocation(loc.x, loc.y);
		
		// モーダルなら親を無効化する
		if (modal && parentShell != null) {
			// The parent is disabled before open so it cannot take input while the dialog is
			// showing. doClose re-enables it.
			parentShell.setEnabled(false);
		}
		
		(modalShell = getShell()).open();
		// A modal showAt does not return until the shell is disposed, running the display's event
		// loop in the meantime. A modeless showAt returns right after open.
		if (modal) {
			while (!getShell().isDisposed()) {
				if (!display.readAndDispatch()) display.sleep();
			}
		}
	}
	
	/**
	 * シェルを内容が収まるまで広げる（画面を超える分だけは縮める）。新しい大きさを返す。
	 * @param shell シェル
	 */
	public static Point fitToContents(Shell shell) {
		Rectangle area = shell.getDisplay().getClientArea();
		Point size = shell.getSize();
		Point need = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		shell.setSize(Math.min(area.width, Math.max(size.x, need.x)), Math.min(area.height, Math.max(size.y, need.y)));
		return shell.getSize();
	}

	/**
	 * 引数のシェルを現在の画面中央に移動する。
	 * @param shell シェル
	 */
	public static void centerShell(Shell shell) {
		// Centres on the whole display. Unlike showAt, the position is not clamped.
		Display display = shell.getDisplay();
		Rectangle r = display.getBounds();
		Point center = new Point(r.x + r.width/2, r.y + r.height/2);
		Point size = shell.getSize();
		Point loc = new Point(center.x - size.x/2, center.y - size.y/2);
		shell.setLocation(loc.x, loc.y);
	}
	
	/**
	 * 実際にクローズ可能かを返す。
	 * オーバーライドしてチェックを行う。
	 * @return クローズ可能ならtrue
	 */
	protected boolean canClose() {
		// Hook consulted by both close() and the shell-close event. Returning false keeps the
		// dialog open.
		return true;
	}
	
	/**
	 * ダイアログをクローズする。
	 * canClose()がfalseなら何もしない。
	 */
	@EventHandler
	public void close() {
		// クローズ可能なら実際にクローズ
		if (!canClose()) return;
		// Does nothing when canClose refuses.
		doClose();
	}
	
	protected void doClose() {
		if (log.isTraceEnabled()) log.trace("doClose ... " + getClass());
		onBeforeClose();
		// Points the static modalShell back at the parent shell, which is null for dialogs created
		// from a Display.
		modalShell = parentShell;
		// The parent must be re-enabled before this shell is disposed. The parent is then forced
		// active after disposal.
		if (modal && parentShell != null) {
			parentShell.setEnabled(true);
		}
		getShell().dispose();
		if (modal && parentShell != null) {
			parentShell.forceActive();
		}
		// Dispatched last, after the shell is already disposed and after DisposedEvent.
		dispatch(new ClosedEvent(this));
	}
	
	protected void onBeforeClose() {}
	
	public static class ClosedEvent<T extends Dialog> {
		public T dialog;
		public ClosedEvent(T dialog) {
			this.dialog = dialog;
		}		
	}

	/**
	 * Static, so it is shared by all dialogs. It holds the shell most recently opened by showAt,
	 * and doClose sets it to that dialog's parent shell.
	 */
	static Shell modalShell;
}
