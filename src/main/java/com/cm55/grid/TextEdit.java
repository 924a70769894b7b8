/*
 * Single-line SWT Text control that feeds edit, verify, focus and key activity into the EventBus
 * and into overridable hooks. A settingText flag, raised while setText runs, suppresses
 * TextChangedEvent, the modifyText hook and the verifyText hook for changes made by the program.
 * Changes still mark the control modified, and setText then clears that mark. When tabTraversal is
 * enabled, Return moves focus to the next field as Tab would. By default, gaining focus selects
 * all of the text.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class TextEdit extends CustomControl {

	private static final Logger log = LoggerFactory.getLogger(TextEdit.class);
	
	protected int style = SWT.BORDER;
	
	protected int imeMode = SWT.NONE;

	/**
	 * 
	 * フォーカスセット時にtrueならば全選択する。
	 */
	protected boolean selectAllOnFocus = true;

	/**
	 * Read when createControl runs, to decide whether the traverse listener is added. Changing it
	 * later only matters if the listener already exists.
	 */
	protected boolean tabTraversal = true;
	
	public void setEchoChar(char c) {
		text.setEchoChar(c);
	}
	public void setForeground(Color color) {
		text.setForeground(color);
	}
	public void setBackground(Color color) {
		text.setBackground(color);
	}

	protected Text text;
	
	@Override
	public Control createControl(Composite parent) {
		text = new Text(parent, this.style);		
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Runs before the settingText check, so program changes also mark the control
				// modified. setText then clears that mark.
				notifyModified();
				if (settingText) return;
				dispatch(new TextChangedEvent(TextEdit.this));
				TextEdit.this.modifyText(e);
			}
		});
		
		// The verifyText hook sees only edits made by the user, because setText sets settingText
		// first.
		text.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				if (settingText) return;
				TextEdit.this.verifyText(e);
			}
		});
		
		text.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				// The text is selected before the focusGained hook runs, so the hook can change or
				// keep the selection.
				if (selectAllOnFocus) text.selectAll();
				TextEdit.this.focusGained(e);
			}

			@Override
			public void focusLost(FocusEvent e) {
				TextEdit.this.focusLost(e);
			}
		});
		
		if (tabTraversal) {
			text.addTraverseListener(new TraverseListener() {
				@Override
				public void keyTraversed(TraverseEvent e) {
					// リターンキーを次のフィールドへの移動として扱う
					if (e.detail == SWT.TRAVERSE_RETURN) {
						if (tabTraversal) {
							onTabPressed();
							// Rewriting detail to TAB_NEXT makes SWT move focus to the next
							// control. onTabPressed runs first.
							e.detail = SWT.TRAVERSE_TAB_NEXT;
						}
					}
				}
			});
		}
		text.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {
				// The text is read before dispatching, so EnterPressedEvent carries the content as
				// it was when the key went down. This local shadows the text field.
				String text = getText();
				dispatch(new KeyInputEvent(e));
				// Only the keypad Enter key code triggers EnterPressedEvent. Return on the main
				// keyboard is handled by the traverse listener.
				if (e.keyCode == SWT.KEYPAD_CR) {
					dispatch(new EnterPressedEvent(text));
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});
		
		MessageDialogs.setImeModeOnFocus(text, imeMode);		
		return text;
	}

	protected void onTabPressed() {}

	public void setTabTraversal(boolean value) {
		tabTraversal = value;
	}

	/** 上下キーでグリッドの選択行を移動させる */
	public void bindGrid(final GridEvents grid) {
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode != SWT.ARROW_UP && e.keyCode != SWT.ARROW_DOWN) return;
				grid.moveSelection(e.keyCode == SWT.ARROW_UP ? SWT.UP : SWT.DOWN);
				e.doit = false;
			}
		});
	}
	
	public Text getTextWidget() {
		return text;
	}
	
	private boolean settingText;
	/**
	 * テキストを設定する。
	 * @param s
	 */
	public void setText(String s) {
		// Raised so the modify and verify listeners, which SWT calls synchronously during
		// text.setText, skip their events. The finally block resets it even on failure.
		settingText = true;
		try {
			if (s == null) s = "";
			text.setText(s);
		} finally {
			settingText = false;
		}
		// Clears the modified state after the value is loaded, so a freshly set value does not
		// count as a user change.
		clearModified();
	}

	public String getText() {
		return text.getText();
	}
	
	public void setEditable(boolean value) {
		text.setEditable(value);
	}
	
	public boolean getEditable() {
		return text.getEditable();
	}

	@Override
	public void setValue(Object value) {
		// Expects a String or null, and null becomes an empty string. Any other type makes the
		// cast fail.
		setText((String)value);
	}

	@Override
	public Object getValue() {
		return getText();
	}

	/**
	 * 入力内容が値として読めるか。getValueが読めなければfalse。
	 */
	public boolean isValidInput() {
		try {
			getValue();
			return true;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	public int getCharCount() {
		return text.getCharCount();
	}
		
	public void selectAll() {
		text.selectAll();
	}
	
	public int getSelectionCount() {
		return text.getSelectionCount();
	}

    
	/////////////////////////////////////
	///
	///  イベントハンドラ
	/// 
	////////////////////////////////////
	
		
  /**
   * Verifyイベント時の追加処理。
   * @param e
   */
  protected void verifyText(VerifyEvent e) {
  }
  
  /**
   * テキスト変更時の追加処理。
   * @param e
   */
  protected void modifyText(ModifyEvent e) {
  }
  
  /**
   * フォーカスに入った時の追加処理。
   * @param e
   */
  protected void focusGained(FocusEvent e) {
  }

  /**
   * フォーカスが外れた時の追加処理。
   * @param e
   */
  protected void focusLost(FocusEvent e) {
  }
  
  /**
   * 警告音を鳴らす。
   */
  protected void beep() {
  	MessageDialogs.beep(text);
  }
  
  /**
   * カーソルを移動する。
   * @param position 位置
   */
  public void setSelection(int position) {
  	text.setSelection(position);
  }
  
  public void setSelection(int start, int end) {
  	text.setSelection(start, end);
  }
  
  public void setSelection(Point p) {
  	text.setSelection(p);
  }

  public static class TextChangedEvent {
		@Bound public TextEdit customText;
		private TextChangedEvent(TextEdit t) {
			this.customText = t;
		}
  }
	
	
  /**
   * Builds the text with the range being replaced cut out, starting from the current text.
   */
  protected String computeTextAfterVerify(VerifyEvent e) {
		String oldS = getText();  	
		String newS;
		if (e.start >= e.end) {
			newS = oldS;
		} else {
			// For example, with "abcde", start 1 and end 3, this gives "ade". When start is
			// greater than or equal to end, the old text is returned unchanged.
			newS = oldS.substring(0, e.start) + oldS.substring(e.end);
		}
		return newS;
  }
  
  public static class KeyInputEvent {
  	public KeyEvent keyEvent;
  	private KeyInputEvent(KeyEvent e) {
  		this.keyEvent = e;
  	}
  }
  
  public static class EnterPressedEvent {
  	public final String text;
  	
  	private EnterPressedEvent(String text) {
  		this.text = text;
  	}
  }
}
