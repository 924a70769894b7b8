/*
 * Shows a category tree for picking any node, and a small button-and-label panel that opens that
 * tree in a dialog. The tree panel caches whatever node the tree reports on each change, and the
 * dialog returns that cached node as its output. The button panel keeps the last picked node and
 * shows its path joined with ＞. It fires a SelectionResult only when the user picks through the
 * dialog.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.gs.bl.goodslist.TreeObtainers;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.classtree.ObtainedClassTreePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 任意の分類を選択する
 */
public class CategorySelector extends ObtainedClassTreePanel {

	/**
	 * 選択結果。 通知はこれを通して行われる。
	 */
	public static class SelectionResult {
		public final Node node;

		private SelectionResult(Node node) {
			this.node = node;
		}
	}
	
	/**
	 * 分類・項目選択ダイアログ
	 */
	public static class CategorySelectorDialogFactory extends BasePanel.AbstractOutputDialog<CategorySelector, Node> {

		public CategorySelectorDialogFactory(Control parent, boolean onlyAppendable) {
			super(parent, "分類・項目選択", new CategorySelector(onlyAppendable));
			packWithMinWidth(480);
			skipBounds = true;
		}
		
		@Override
		protected Node getOutput() {
			return panel.getSelectedNode();
		}
	}
	
	private static final Logger log = LoggerFactory.getLogger(CategorySelector.class);
	
	/**
	 * コンストラクタ。
	 * @param onlyAppendable trueなら、追加可能なノードのみを選択対象とする
	 */
	public CategorySelector(boolean onlyAppendable) {
		// With onlyAppendable true the tree comes from the unique non-virtual obtainer, otherwise
		// from the unique tree obtainer; both are created with false.
		super("任意分類", false, 
			onlyAppendable ?  
				TreeObtainers.createUniqueNonVirtualObtainer(false) :
				TreeObtainers.createUniqueTreeObtainer(false));
	}

	private Node currentNode;
	
	@Override
	protected void changed() {
		// Caches the node the tree last reported, so that getSelectedNode can return it.
		currentNode = getSelection();
	}

	public Node getSelectedNode() {
		return currentNode;
	}

	public static class CategorySelectorPanel extends BasePanel {

		private boolean appendableOnly;
		
		public @Bound Button selectButton;
		public @Bound Label2 label;
		
		public CategorySelectorPanel(boolean onlyAppendable) {
			this.appendableOnly = onlyAppendable;
			panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(
				new ButtonItem("selectButton", "選択", "select"),
				new LabelItem("label", ""),
					null
			));
		}
		
		@Override
		protected void applyEnabled() {
			selectButton.setEnabled(isEnabled());
		}
		
		private Node selectedNode;
		public void setSelection(Node node) {
			// Sets the node from code without firing SelectionResult; node must not be null
			// because its path is shown at once.
			this.selectedNode = node;
			if (log.isTraceEnabled()) log.trace("Selector.setSelection "+node);
			label.setText(node.getFullPath("＞"));
		}
		
		@EventHandler public void select(SelectionEvent e) {
			Node node =  new CategorySelectorDialogFactory(getShell(), appendableOnly).open(session);
			// A null result leaves the previous selection and the label unchanged and fires
			// nothing.
			if (node == null) return;
			this.selectedNode = node;
			if (log.isTraceEnabled()) log.trace("Selector.select "+node);
			label.setText(node.getFullPath("＞"));
			dispatch(new SelectionResult(node));
		}
		
		public Node getSelection() {
			if (log.isTraceEnabled()) log.trace("Selector.getSelection"+selectedNode);
			return selectedNode;
		}		
	}

}
