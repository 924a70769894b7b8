/*
 * Label2-based control that paints through onPaint and reports each mouse button release to at
 * most one SelectionListener. The constructor routes the SWT mouse and paint listeners to the
 * overridable mouseUp and onPaint, so a subclass changes the behaviour by overriding those methods
 * rather than adding listeners.
 */
package com.cm55.grid;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

/**
 * クリック可能なラベル。
 * マウスボタンを離すと、登録された１個のSelectionListenerに通知する。
 *
 */
public class ClickableCanvas extends Label2 {

	private static final Logger log = LoggerFactory.getLogger(ClickableCanvas.class);

	public ClickableCanvas(Composite c) {
		super(c, SWT.NO_BACKGROUND | SWT.BORDER);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				ClickableCanvas.this.mouseUp(e);
			}
		});
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				onPaint(e);
			}
		});
	}

	protected SelectionListener selectionListener;
	public void addSelectionListener(SelectionListener l) {
		// Only one listener is kept. With assertions enabled a second registration fails; without
		// them, a later call replaces the earlier listener.
		assert selectionListener == null;
		selectionListener = l;
	}

	protected void mouseUp(MouseEvent e) {
		// The listener receives null instead of an event, so it must not read its argument. A
		// release of any mouse button triggers it.
		if (selectionListener != null) selectionListener.widgetSelected(null);
	}

}
