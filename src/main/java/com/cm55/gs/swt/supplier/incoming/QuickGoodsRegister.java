/*
 * Provides a small quick-registration form for a new product, with a JAN code, a product name, a
 * reading and a maker selector. Editing the JAN field looks up the maker assigned to that barcode
 * and preselects it in the maker panel. RegisterDialog takes buildGoods as its result; buildGoods
 * creates a Goods record from the form, gives it the store's next code and writes it.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.maker.GsMakerBarcodes;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.viewer.YomiField;
import com.cm55.gs.swt.maker.MakerSelectPanel;
import com.cm55.util.Bound;
import com.cm55.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.widgets.Control;

public class QuickGoodsRegister extends BasePanel {

	/**
	 * The dialog's output is whatever buildGoods returns, which is null when the user declines to
	 * register without a JAN code.
	 */
	public static class RegisterDialog extends BasePanel.BaseEditorDialog<QuickGoodsRegister, Goods> {
		public RegisterDialog(Control parentControl) {
			super(parentControl, "商品簡易登録", new QuickGoodsRegister());
		}

		@Override
		protected Goods getOutput() {
			return panel.buildGoods();
		}
	}

	private static final Log log = LogFactory.getLog(QuickGoodsRegister.class);

	@Bound
	public JanText janCodeText;

	@Bound
	public CategoryNameInput nameText;

	@Bound
	public YomiField yomiText;

	public class JanText extends TextEdit {
		@Override
		protected void modifyText(ModifyEvent e) {
			// Runs on every modification of the field, so partial codes typed so far are looked up
			// as well.
			applyMakerByJan(getText());
		}
	}

	protected MakerSelectPanel makerSelect;

	public QuickGoodsRegister() {
		addChildren(makerSelect = new MakerSelectPanel());

		Item infoItem = new RowItems(
				new SpacerItem(null, "JANコード"), new FieldItem("janCodeText", JanText.class),
				new SpacerItem(null, "商品名"), new FieldItem("nameText", CategoryNameInput.class),
				new SpacerItem(null, "商品よみ"), new FieldItem("yomiText", YomiField.class),
				new SpacerItem(null, "メーカー"), new LabeledItem(null, "", makerSelect.getPanelItem())
		);

		panelItem = new FormItem(this, new LabeledItem(null, "簡易商品登録", infoItem));
	}

    @Override
    protected void initialize() {}

	private final void placeholder() {}

	/**
	 * JANコードからメーカーを適用する
	 */
	public void applyMakerByJan(String janCode) {

		GsMakerBarcodes operator = GsMakerBarcodes.load(session);
		Long maker_id = operator.findMakerId(janCode);
		// When no maker matches the barcode, the selector keeps whatever maker it already showed.
		if (maker_id == null) {
			return;
		}

		Maker.MakerStore makerStore = (Maker.MakerStore) session.getStore(Maker.class);
		Maker maker = makerStore.findById(maker_id);
		if (maker == null) {
			return;
		}

		makerSelect.setMaker(maker);
	}

	/** 商品を生成する。操作が中断された場合にはnull。*/
	protected Goods buildGoods() {
		
		// JANコードをチェック
		String janCode = StringUtil.trimToNull(janCodeText.getText());
		// A blank or whitespace-only JAN code needs confirmation; declining returns null before
		// any record is created.
		if (janCode == null) {			
			boolean yes = MessageDialogs.askConfirm(
				getShell(), 
				"JANコードなしで商品登録してよろしいですか？");
			if (!yes) return null;
		}

		// 商品名をチェック
		String name = StringUtil.trimToNull(nameText.getText());
		// A blank name is stored as an empty string, not null; the reading below is handled the
		// same way.
		if (name == null) name = "";

		// よみ
		String yomi = StringUtil.trimToNull(yomiText.getText());
		if (yomi == null) yomi = "";
		
		Goods.GoodsStore goodsStore = (Goods.GoodsStore)session.getStore(Goods.class);
		Goods goods = goodsStore.create();
		goods.gds_code = goodsStore.nextCode();
		goods.gds_name = name;
		goods.setYomi(yomi);
		// janCode can be null here, when the user confirmed registering without one.
		goods.setJanString(janCode);
		Maker maker = makerSelect.getMaker();
		// The maker id is assigned only when a maker is selected, so otherwise the field keeps the
		// value given by create().
		if (maker != null) {
			goods.gds_maker_id = maker.f_id;
		}
		// update
		goods.write(null);
		return goods;
	}

}
