/*
 * Edits or displays the remarks text of a goods record in one multi-line field. setupControls
 * copies target.gds_remarks into the field, or blanks it when no target is set. The editable
 * variant writes the field back to the record on commit. The read-only variant turns off editing
 * and refreshes whenever a record change event arrives. Two nested wrappers place each variant in
 * an editor dialog or in a goods window.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Event2;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MultiLineText;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class GoodsRemarksPanel2 extends AbstractEditor<Goods> {

	private static final Logger log = LoggerFactory.getLogger(GoodsRemarksPanel2.class);

	@Bound
	public MultiLineText remarksArea;

	protected GoodsRemarksPanel2(boolean editable) {
		super(Goods.class, editable);
		if (log.isTraceEnabled()) log.trace("GoodsRemarksPanel constructor");
		panelItem = new FormItem(this, new LabeledItem(null, "備考",  new FieldItem("remarksArea", MultiLineText.class)));
	}

	@Override
	protected void initialize() {}

	@Override
	protected void showRecord() {
		if (log.isTraceEnabled()) log.trace("setupControls "+record);
		// A null target clears the area, so text from a previously shown record does not linger.
		if (record == null) {
			remarksArea.setText("");
		} else {
			remarksArea.setText(record.gds_remarks);
		}
	}

	public static class EditableRemarksPanel extends GoodsRemarksPanel2 {
		public EditableRemarksPanel() {
			super(true);
		}

		@Override
		public EditorResult save() {
			// The record is updated before it is written, passing this panel to write; it then
			// returns the base editor's result.
			record.setRemarks(remarksArea.getText());
			record.write(this);
			return super.save();
		}

	}
	public static class ReadOnlyRemarksPanel extends GoodsRemarksPanel2 {
		public ReadOnlyRemarksPanel() {
			super(false);
		}

		@Override
		protected void initialize() {
			super.initialize();
			// Only the read-only variant disables editing, after the empty base initialize has
			// run.
			remarksArea.setEditable(false);
		}

		@EventHandler
		public void recordChanged(Event2 e) {
			// The refresh is skipped once the shell is disposed, because its controls can no
			// longer be set.
			if (getShell().isDisposed()) return;
			showRecord();
		}

	}
	
	public static class GoodsRemarksPanelFactory extends EditorFactory<EditableRemarksPanel> {
		public GoodsRemarksPanelFactory(Control parent) {
			super(parent, "商品備考", new EditableRemarksPanel());
		}
	}
	
	public static class GoodsRemarksWindow extends GoodsPanel implements BaseDialog.ParamDialog {
		public GoodsRemarksWindow(Control parent) {
			super(parent, "商品備考", new ReadOnlyRemarksPanel());
		}
	}
}
