/*
 * A text field that accepts a keystroke only if the resulting text parses as an integer, or as a
 * double when useDouble is set, and rejects negatives unless allowed. setValue writes a value's
 * unformatted text while a flag turns verification off. newValue parses the text back and builds
 * the value through the class's public Number constructor.
 */
package com.cm55.gs.swt;

import com.cm55.grid.TextEdit;
import com.cm55.gs.db.value.GsValue;

import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.VerifyEvent;

public class ValueTextField<T extends GsValue<T>> extends TextEdit {

  private static final Log log = LogFactory.getLog(ValueTextField.class);
  
	/**
	 * When true, a zero value is displayed as empty text, and empty text is read back as zero.
	 */
	protected boolean blankZero = true;
	protected boolean settingValue = false;
	protected boolean allowNegative = false;
	protected boolean useDouble = false;
	
	public ValueTextField() {
	  this.imeMode = 0;
  }
	
	public void setAllowNegative(boolean b) {
	  this.allowNegative = b;
	}
	
	public void setUseDouble(boolean b) {
	  this.useDouble = b;
	}
	
	@Override
	protected void verifyText(VerifyEvent event) {
	  if (log.isTraceEnabled()) log.trace("verifyText ... ");
		if (settingValue) {
		  if (log.isTraceEnabled()) log.trace("noVerifying mode");
			return;
		}
		// Control characters and DEL, such as backspace, pass without validation.
		if (event.character < ' ' || event.character == 0x7f) {
		  if (log.isTraceEnabled()) log.trace("special keys");
		  return;
		}
		
		// A rejected keystroke is cancelled and signalled with a beep.
		event.doit = checkInsertion(computeTextAfterVerify(event), event.start, event.character);
		if (!event.doit) beep();
		return;
	}

	protected boolean checkInsertion(String oldText, int insPosition, char ch) {
	  if (log.isTraceEnabled()) log.trace("checkInsertion " +oldText +"," +insPosition +"," +ch +"," +useDouble);
		// The character is spliced in at the insert position: text "12", position 1 and '5' give
		// "152".
		String newText = oldText.substring(0, insPosition) + ch + oldText.substring(insPosition);
		if (log.isTraceEnabled()) log.trace("s:" + newText);
		// A lone minus sign becomes "-0" so the user can start typing a negative number.
		if (allowNegative && newText.equals("-")) {
		  newText = "-0";
		}
		double d = 0;
		try {
      // In integer mode, "1.5" or a value beyond int range fails to parse and the keystroke is
      // rejected.
      d = useDouble ? Double.parseDouble(newText) : Integer.parseInt(newText);
      if (d < 0 && !allowNegative) return false;
    } catch (Exception ex) {
      return false;
    }
		return true;
	}

	public void setValue(T v) {
	  if (log.isTraceEnabled()) log.trace("setValue ... ");
		String s = "";
		if (v.isZero() && blankZero) {
			s = "";
		} else {
			s = v.toUnformattedString();
		}
		if (log.isTraceEnabled()) log.trace("setValue " + s);
		// The flag makes verifyText skip the programmatic setText; the finally block clears it
		// even if setText throws.
		settingValue = true;
		try {
			setText(s);
		} finally {
			settingValue = false;
		}
	}

	@SuppressWarnings("unchecked")
	public T newValue(Class<T> clazz) {
    if (log.isTraceEnabled()) log.trace("getValue ... " + clazz);
		
		Constructor<T> c;
		try {
			// The value class must have a public constructor taking Number, otherwise an
			// InternalError is thrown.
			c = clazz.getConstructor(new Class[] {Number.class});
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new InternalError();
		}
		String s = getText().trim();
		double f;
		if (blankZero && s.length() == 0) {
			f = 0;
		} else {
			f = Double.parseDouble(s);
		}
		try {
			// The parsed number is passed as a Double to that constructor.
			return c.newInstance(new Double(f));
		} catch (Exception ex) {
			throw new InternalError();
		}
	}

}
