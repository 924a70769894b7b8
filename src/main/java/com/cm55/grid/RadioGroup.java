/*
 * Composite that holds one SWT radio button per item string, laid out by a fixed wrapping
 * RowLayout. The group keeps its own selectedIndex, which matches a button's position among the
 * children. A user click updates it through the shared selectionHandler and notifies the
 * registered listeners, while select() changes it programmatically without notifying anyone.
 * Setting the items replaces all buttons and resets the selection to none.
 */
package com.cm55.grid;

import java.util.ArrayList;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * ラジオボタングループ。<br/>
 * レイアウトはRowLayout固定で、setLayoutは使用できない。
 *
 */
public class RadioGroup extends Composite {

	private static final Logger log = LoggerFactory.getLogger(RadioGroup.class);

	public RadioGroup(Composite c) {
		this(c, SWT.HORIZONTAL);
	}

	/**
	 * type is a RowLayout direction such as SWT.HORIZONTAL. pack false gives all buttons the same
	 * size. super.setLayout is called directly because this class's own setLayout throws.
	 */
	public RadioGroup(Composite c, int type) {
		super(c, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.type = type;
		layout.wrap = true;
		layout.pack = false;
		super.setLayout(layout);
	}

	public void setItems(String[] items) {
		setItemsWithImages(null, items);
	}

	public void setItemsWithImages(Image[] images, String[] items) {
		if (log.isTraceEnabled()) log.trace("setItems");
		// When images are given, they must match the items one to one; a mismatch throws
		// InternalError.
		if (images != null && images.length != items.length) throw new InternalError();
		// The old buttons are disposed first, so the child indexes restart at 0.
		for (Control c: getChildren()) { c.dispose(); }
		if (log.isTraceEnabled()) log.trace("" + getChildren().length);

		for (int i=0; i<items.length; i++) {
			Button button = new Button(this, SWT.RADIO);
			button.setText(items[i]);
			if (images != null) button.setImage(images[i]);
			button.addSelectionListener(selectionHandler);
		}
		// New buttons start unselected, so the stored index returns to none.
		selectedIndex = -1;
		layout();
  }

	protected int selectedIndex =-1;
	public void select(int index) {
		// 変化なしの場合はなにもしない
		if (selectedIndex == index) return;

		// Every child is cast to Button, so only buttons may be added. Any index outside the
		// range, such as -1, clears every button.
		Control[] controls = getChildren();
		selectedIndex = index;
		for (int i = 0; i < controls.length; i++) {
			((Button)controls[i]).setSelection(selectedIndex == i);
		}
	}

	public int getSelectionIndex() {
	  return selectedIndex;
	}

	// ======== 選択処理

	private SelectionListener selectionHandler = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The index is found by matching the event source against the children. An event that
			// maps to the current index, such as a repeat click on the selected button, is
			// dropped.
			Control[] controls = getChildren();
			int newIndex = -1;
			for (int i = 0; i < controls.length; i++) {
				if (e.widget == controls[i]) {
					newIndex = i;
					break;
				}
			}

			// 選択に変化がない場合は、そのイベントは無視する
			if (newIndex == selectedIndex) return;
			// 選択変化の場合は、変化値を当クラスに設定する
			selectedIndex = newIndex;
			// イベント発行
			fireSelection();
		}
	};

	/**
	 * Listeners are called in registration order and receive null instead of an event.
	 */
	protected ArrayList<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	protected void fireSelection() {
		for (int i =0; i<selectionListeners.size(); i++) selectionListeners.get(i).widgetSelected(null);
	}

	@Override
	public void setLayout(Layout l) {
		// The layout is fixed, so every call throws.
		throw new InternalError();
	}

	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(value);
		// Each child gets the same enabled state as the group.
		Control[] children = getChildren();
		for (int i=0; i<children.length; i++) children[i].setEnabled(value);
	}

}
