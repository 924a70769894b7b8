/*
 * Lets the user pick a goods record by typing a code and pressing Return, or through a search
 * dialog, then posts a GoodsSelectEvent carrying the chosen goods. Typed codes go through
 * searchByCode, which tries several lookups in a fixed order and stops at the first that finds
 * anything. The InstoreJan settings loaded in initialize back two of those lookups, so codes can
 * only be searched after initialization. Subclasses can override showNotFound and goodsSelected to
 * react to misses and picks.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.usercol.UserColumnDefLink;
import com.cm55.gs.swt.dialog2.StringChoiceDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.BorderLayout;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.TextEdit;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 商品検索入力枠。コード入力またはリスト選択により商品を選択し、選択を通知する。
 */
public class GoodsSelectPanel extends BasePanel {

	private static final Logger log = LoggerFactory.getLogger(GoodsSelectPanel.class);

	// コードによる商品検索
	private InstoreJan instoreJan;

	
	public GoodsSelectPanel() {
		panelItem = new FormItem(this, new BorderLayout.CompositeItemBuilder(
				new ButtonItem(null, "検索", "search"),
				new FieldItem("codeText", CodeTextPanel.class),
				null));
	}

	@Override
	protected void initialize() {
		instoreJan = InstoreJan.load(session);
	}

	/**
	 * 商品選択イベント通知
	 */
	public class GoodsSelectEvent {
		public final Goods goods;
		private GoodsSelectEvent(Goods goods) {
			this.goods = goods;
		}
	}
	@Bound
	public CodeTextPanel codeText;

	/**
	 * A dialog pick and a code hit both end in goodsSelected, so listeners get the same event
	 * either way.
	 */
	private GoodsSelectionPanel.GoodsSelector goodsChooser = new GoodsSelectionPanel.GoodsSelector() {
		@Override
		protected void onGoodsSelected(Goods goods) {
			goodsSelected(goods);
		}
	};

	@EventHandler
	public void search(SelectionEvent e) {
		goodsChooser.open(getShell(), session, null);
	}

	public class CodeTextPanel extends TextEdit {
		public CodeTextPanel() {
			tabTraversal = false;
		}

		@Override
		public Control createControl(Composite parent) {
			Control control = super.createControl(parent);
			control.addTraverseListener(new TraverseListener() {
				@Override
				public void keyTraversed(TraverseEvent e) {
					switch (e.detail) {
					// Only Return triggers a search; other traversal keys leave the field alone.
					// The field is cleared after every search, even when nothing was found, ready
					// for the next entry.
					case SWT.TRAVERSE_RETURN: {
						searchByCode();
						codeText.setText("");
						break;
					}
					default:
						return;
					}
				}
			});
			return control;
		}
	}

	/** コードにより商品を見つけ、その選択を通知する */
	protected void searchByCode() {
		String codeInput = codeText.getText();
		if (log.isTraceEnabled()) log.trace("codeInput["+codeInput+"]");
		Goods.GoodsStore goodsStore = (Goods.GoodsStore)session.getStore(Goods.class);
		ArrayList<Goods> list = new ArrayList<>();
		{
			UserColumnDefLink.UserColStringStore userColStringStore = (UserColumnDefLink.UserColStringStore)session.getStore(UserColumnDefLink.class);
			// First step: goods whose user-column string value equals the input. One input can
			// match several goods here, which leads to the choice dialog.
			Set<Long> result = userColStringStore.findTargetIdsByValue(codeInput, Goods.class);
			for (Long id: result) {
				list.add((Goods)session.getRecord(id));
			}
		}
		// ルックアップによる商品
		if (list.size() == 0) {
			// Tried only when no user column matched; the goods-head accessor maps the input to a
			// goods code, and a null code or missing goods leaves the list empty.
			Integer gdsCode = instoreJan.getGoodsHeadAccessor().parseCode(codeInput);
			if (gdsCode != null) {
				Goods goods = goodsStore.findByCodeFiltered(gdsCode, false);
				if (goods != null) list.add(goods);
			}
		}
		if (list.size() == 0) {
			// Tried only when the goods-head lookup found nothing, using the non-PLU head accessor
			// the same way.
			Integer gdsCode = instoreJan.getNonpluHeadAccessor().parseCode(codeInput);
			if (gdsCode != null) {
				Goods goods = goodsStore.findByCodeFiltered(gdsCode, false);
				if (goods != null) list.add(goods);
			}
		}
		
		// JANによるequal検索の商品表作成
		if (list.size() == 0) {
			// JAN equality search; several goods can share one JAN, and all of them are added.
			for (Goods goods: goodsStore.findByJan(codeInput)) list.add(goods);
		}
		// コードによるequal検索の商品表作成
		if (list.size() == 0) {
			try {
				// Last resort: the input read as a plain goods code. For example "123" looks up
				// code 123, while "12A" makes parseInt throw, which is swallowed so the list stays
				// empty.
				Goods goods = goodsStore.findByCodeFiltered(Integer.parseInt(codeInput), false);
				if (goods != null) list.add(goods);
			} catch (NumberFormatException e) {}
		}
		switch(list.size()) {
		case 0:
			// The base showNotFound does nothing, so a miss is silent unless a subclass overrides
			// it.
			showNotFound("バーコードが登録されていません。商品検索してください");
			return;
		case 1:
			Goods goods = list.get(0);
			goodsSelected(goods);
			return;
		default:
			String[] goodsNames = new String[list.size()];
			for (int i = 0; i < list.size(); i ++) {
				Goods g = list.get(i);
				// Each choice shows full name and maker name separated by two full-width spaces,
				// so goods with the same name can be told apart.
				goodsNames[i] = g.getFullName() + "　　" + g.getMakerName();
			}
			int selection = (new StringChoiceDialog(getShell(), "商品選択", goodsNames)).showAndGetIndex();
			// Focus returns to the code field whether or not a choice was made.
			codeText.setFocus();
			// A negative index means the dialog closed without a choice, so nothing is posted.
			if (selection < 0) return;
			goodsSelected(list.get(selection));
			return;
		}
	}
	
	/** コード未登録時の処理 */
	protected void showNotFound(String msg) {}
		
	protected void goodsSelected(Goods goods) {
		// Both selection routes end here.
		dispatch(new GoodsSelectEvent(goods));
	};

	/** このパネルにフォーカスさせる */
	public void setFocus() {
		codeText.setFocus();
	}	
}
