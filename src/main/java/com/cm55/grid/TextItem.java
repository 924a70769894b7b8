/*
 * Wraps a multi-line SWT Text inside a Composite whose preferred size is computed once and then
 * scaled in height by heightFactor. That lets one item take several lines of height. Every edit
 * marks the control modified. Edits made by the user also dispatch a ChangeEvent, while edits made
 * through setText do not, because the settingText flag is checked in modifyText.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * 複数行テキスト。
 * 
 */
public class TextItem extends CustomControl {
	
	protected int style = SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER; 

	protected Composite composite;
	protected Text text;
	/**
	 * Multiplier for the preferred height. With the default of 1 the natural height is used.
	 */
	protected int heightFactor = 1;
	/**
	 * Holds the first computed size. Once it is set, later size hints and the changed flag are
	 * ignored.
	 */
	protected Point cachedSize;
	protected int imeMode = SWT.NONE;
	
	@Override
	public Control createControl(Composite parent) {
		composite = new Composite(parent,0) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				// Returns the cached size. For example, if the natural height is 20 and
				// heightFactor is 3, the cached size is (width, 60) and it is reused from then on.
				// A scrolled text is never shorter than its vertical bar plus trim: GTK lays it out
				// at least that tall, so a lower box would cut off its bottom edge.
				if (cachedSize != null) return cachedSize;
				Point p = super.computeSize(wHint, hHint, changed);
				int h = p.y * heightFactor;
				if (text.getVerticalBar() != null) h = Math.max(h, text.getVerticalBar().getSize().y + text.computeTrim(0, 0, 0, 0).height);
				cachedSize = new Point(p.x, h);
				return cachedSize;
			}			
		};
		composite.setLayout(new FillLayout());
		text = new Text(composite, style);
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// notifyModified runs for every change, including changes made by setText. Only
				// the ChangeEvent depends on settingText.
				notifyModified();
				TextItem.this.modifyText(e);
			}			
		});
		MessageDialogs.setImeModeOnFocus(text, imeMode);		
				
		return composite;
	}

	private boolean settingText;
	
	/**
	 * テキスト変更ハンドラ。<br/>
	 * setText()による変更時はイベントを発行しない。
	 * @param e
	 */
	private final void modifyText(ModifyEvent e) {
		if (settingText) return;
		dispatch(new ChangeEvent(this));
	}
		
	/**
	 * テキストを設定する。
	 * @param s
	 */
	public void setText(String s) {
		// The flag is raised around text.setText, which fires the modify listener synchronously,
		// so the listener sees it. The finally block clears it even if setText throws.
		settingText = true;
		try {
			// A null argument is stored as an empty string.
			if (s == null) s = "";
			text.setText(s);
		} finally {
			settingText = false;
		}
	}
	
	public String getText() {
		return text.getText();
	}
	
	/**
	 * テキストエリアにテキストを付け加える。
	 * @param s
	 */
	public void append(String s) {
		text.append(s);
	}
	
	public void setEditable(boolean value) {
		text.setEditable(value);
	}
		
	public boolean getEditable() {
		return text.getEditable();
	}

	public static class ChangeEvent {
		public TextItem textArea;
		private ChangeEvent(TextItem t) {
			this.textArea = t;
		}
	}
}
