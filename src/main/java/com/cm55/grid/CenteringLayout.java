/*
 * SWT Layout that sizes and places only the first child of a composite, inside the client area
 * less the margins, aligned by hAlign and vAlign. computeSize and layout both go through
 * updatePreferredSize, which caches the first child's preferred size until a call with flushCache
 * clears it. Children after the first are never positioned.
 */
package com.cm55.grid;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class CenteringLayout extends Layout {

	private static final Logger log = LoggerFactory.getLogger(CenteringLayout.class);

	public CenteringLayout() {}

	public CenteringLayout(int h, int v) {
		hAlign = h;
		vAlign = v;
	}


	/**
	 * Accepts SWT.LEFT, RIGHT, FILL or CENTER; any other value centers the child.
	 */
	public int hAlign = SWT.CENTER;

	/**
	 * Accepts SWT.TOP, BOTTOM, FILL or CENTER; any other value centers the child.
	 */
	public int vAlign = SWT.CENTER;

	/**
	 * The margin is applied on both sides, so it adds twice to the computed width.
	 */
	public int marginWidth;

	public int marginHeight;

	/**
	 * Cached preferred size of the first child; null means it must be recomputed.
	 */
	protected Point preferredSize;

	@Override protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		if (log.isTraceEnabled()) log.trace("computeSize " + wHint + "," + hHint + "," + flushCache);

		updatePreferredSize(composite.getChildren(), flushCache);
		// The size hints are ignored. For example, a 100x20 child with both margins set to 5 gives
		// 110x30.
		return new Point(preferredSize.x + marginWidth * 2, preferredSize.y + marginHeight * 2);
	}

	@Override protected void layout(Composite composite, boolean flushCache) {
		if (log.isTraceEnabled()) log.trace("layout " + flushCache);
		Control[] controls = composite.getChildren();
		// With no children, nothing is placed and the cache is left untouched.
		if (controls.length == 0) return;
		updatePreferredSize(controls, flushCache);

		Rectangle clientRect = composite.getClientArea();
		Rectangle controlRect = new Rectangle( clientRect.x + marginWidth, clientRect.y + marginHeight, clientRect.width - marginWidth * 2, clientRect.height - marginHeight * 2);

		// The child is shrunk to fit the available area, but it is enlarged only under FILL.
		int controlWidth = Math.min(preferredSize.x, controlRect.width);
		int controlHeight = Math.min(preferredSize.y, controlRect.height);

		if (log.isTraceEnabled()) {
			log.trace("controlRect:" + controlRect);
			log.trace("controlW/H " + controlWidth + "," + controlHeight);
		}

		int x,y;
		switch(hAlign) {
		case SWT.LEFT:
			x = controlRect.x;
			break;
		case SWT.RIGHT:
			x = controlRect.x + controlRect.width - controlWidth;
			break;
		case SWT.FILL:
			x = controlRect.x;
			controlWidth = controlRect.width;
			break;
		case SWT.CENTER:
		default:
			// Integer division leaves an odd spare pixel on the right; for example, an area 101
			// wide with a 50-wide child gives an offset of 25.
			x = controlRect.x + (controlRect.width - controlWidth) / 2;
			break;
		}
		switch(vAlign) {
		case SWT.TOP:
			y = controlRect.y;
			break;
		case SWT.BOTTOM:
			y = controlRect.y + (controlRect.height - controlHeight);
			break;
		case SWT.FILL:
			y = controlRect.y;
			controlHeight = controlRect.height;
			break;
		case SWT.CENTER:
		default:
			y = controlRect.y + (controlRect.height - controlHeight) / 2;
			break;
		}
		// Only the first child receives bounds.
		controls[0].setBounds(x, y, controlWidth, controlHeight);
	}

	private void updatePreferredSize(Control[] controls, boolean flushCache) {

		if (log.isTraceEnabled()) {
			log.trace("calcSize " + flushCache );
			for (Control c: controls) log.trace(" control:" + c);
		}

		// The cache is reset only when flushCache is true. Otherwise, an earlier size is reused
		// even if the child has changed since.
		if (flushCache) preferredSize = null;
		if (preferredSize != null) return;

		// No children gives a zero size. Otherwise, the first child is measured with no hints and
		// told to recompute its own cached size.
		if (controls.length == 0) preferredSize = new Point(0, 0);
		else preferredSize = controls[0].computeSize(SWT.DEFAULT, SWT.DEFAULT, true);

		if (log.isTraceEnabled()) {
			log.trace("  prefSize:" + preferredSize);
		}
	}


}
