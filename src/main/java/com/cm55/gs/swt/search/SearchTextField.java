/*
 * Search input built on CategoryNameInput that turns edits into SearchEvent subclasses. With
 * userInput true, every modification dispatches a TextChangedEvent. With it false, a modification
 * dispatches a TextClearedEvent and a search is dispatched only when Return is pressed.
 */
package com.cm55.gs.swt.search;

import com.cm55.gs.swt.viewer.CategoryNameInput;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SearchTextField extends CategoryNameInput {
	private boolean userInput = false;
	
	public SearchTextField() {
		checkInput = false;
		tabTraversal = false;
	}
	
	@Override
	public Control createControl(Composite parent) {		
		Control result = super.createControl(parent);
		result.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Limited to the non-userInput mode, because in userInput mode modifyText has
				// already dispatched the same text.
				if (e.detail == SWT.TRAVERSE_RETURN && ! userInput)  {
					dispatch(new TextChangedEvent(getText()));
				}
			}			
		});
		return result;
	}
	
	@Override protected void modifyText(ModifyEvent e) {
		if (userInput) dispatch(new TextChangedEvent(getText()));
		else dispatch(new TextClearedEvent());
	} 
	
	public class SearchEvent {
	}
	
	public class TextClearedEvent extends SearchEvent {
	}

	public class TextChangedEvent extends SearchEvent {
		public final String text;
		private TextChangedEvent(String text) {
			this.text = text;
		}
	}
	
	public void setUserInput(boolean userInput) {
		this.userInput = userInput;
	}
	
	// テキストを設定し、全文選択まで行う。
	public void setDefault(String lastText) {
		setText(lastText);
		selectAll();
	}
}
