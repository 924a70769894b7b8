/*
 * Lists the columns that can be picked when mapping a supplier spreadsheet, each with a display
 * label (desc, also returned by toString) and a shift value. The kind number groups them: 1 for
 * the quantity columns, 2 for prices excluding tax, 3 for prices including tax, and 0 for every
 * constant that does not override getKind. getCounterpart pairs each excluding-tax price with its
 * including-tax price and back.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.util.Converter;

public enum Func {
	NONE("(クリア)",   Func.SHIFT_NONE), // もとに戻す

	JAN_CODE("JANｺｰﾄﾞ",  Func.SHIFT_NONE),
	GOODS_NAME("商品名",      Func.SHIFT_NONE),
	GOODS_YOMI("商品よみ",    Func.SHIFT_NONE),
	MAKER_NAME("メーカー名",  Func.SHIFT_NONE),
	ITEMS_PER_CASE("ケース入数",    Func.SHIFT_PAIR) {
		@Override int getKind() { return 1; }
	},
	ITEMS_PER_BOARD("ボール入数",    Func.SHIFT_PAIR) {
		@Override int getKind() { return 1; }
	},
	ITEM_ORDER_UNIT("発注単位", Func.SHIFT_PAIR) {
		@Override int getKind() { return 1; }
	},

	// 組ごとに何の関係もない
	STD_PURCHASE_PRICE_EXC("仕入価格(別)", Func.SHIFT_PAIR),
	SUPPLIER_CODE("仕入先品番",         Func.SHIFT_PAIR),

	MAKER_PRICE_EXC("メーカー価格(別)", Func.SHIFT_PAIR) {
		@Override int getKind() {return 2; }
		@Override public Func getCounterpart() { return MAKER_PRICE_INC;	}
	},
	DISPLAY_PRICE_EXC("表示価格(別)", Func.SHIFT_PAIR) {
		@Override int getKind() {return 2; }
		@Override public Func getCounterpart() { return DISPLAY_PRICE_INC; }
	},
	SELLING_PRICE_EXC("売上価格(別)", Func.SHIFT_PAIR) {
		@Override int getKind() {return 2; }
		@Override public Func getCounterpart() {return SELLING_PRICE_INC; }
	},
	DISCOUNT_PRICE_EXC("値引価格(別)",Func.SHIFT_PAIR) {
		@Override int getKind() {return 2; }
		@Override public Func getCounterpart() { 	return DISCOUNT_PRICE_INC; }
	},

	MAKER_PRICE_INC("メーカー価格(込)", Func.SHIFT_PAIR) {
		@Override int getKind() { return 3; }
		@Override public Func getCounterpart() { return MAKER_PRICE_EXC; }
	},
	DISPLAY_PRICE_INC("表示価格(込)", Func.SHIFT_PAIR) {
		@Override int getKind() { return 3;	}
		@Override public Func getCounterpart() { return DISPLAY_PRICE_EXC; }
	},
	SELLING_PRICE_INC("売上価格(込)", Func.SHIFT_PAIR) {
		@Override int getKind() { return 3; }
		@Override public Func getCounterpart() { return SELLING_PRICE_EXC; }
	},
	DISCOUNT_PRICE_INC("値引価格(込)",Func.SHIFT_PAIR) {
		@Override int getKind() { return 3; }
		@Override public Func getCounterpart() { return DISCOUNT_PRICE_EXC; }
	},
	IMAGE_PATH("画像パス",    Func.SHIFT_NONE),
	;

	private static final int SHIFT_NONE = 0;
	private static final int SHIFT_SINGLE = 1;
	private static final int SHIFT_PAIR = 2;
	private static final int SHIFT_TRIPLE = 3;
	/** 機能説明文 */
	public final String desc;
	/** 機能選択のためのシフト数 */
	public final int shift;
	/** 機能説明文配列 */
	public static final String[] descriptions;

	static {
		// Holds every constant's desc in declaration order, so index i labels values()[i] and
		// NONE's "(クリア)" comes first.
		descriptions = new Converter<Func, String>(String.class) {
			@Override
			public String convert(Func func) { return func.desc; }
		}.toTypedArray(values());
	}

	private Func(String desc, int shift) {
		this.desc = desc;
		this.shift = shift;
	}

	/** なにもしないかどうか */
	public boolean isNone() {
		// True for NONE and also for every other constant left at kind 0, such as JAN_CODE,
		// SUPPLIER_CODE and IMAGE_PATH.
		return getKind() == 0;
	}

	/** 同じ種類かを調べる */
	public boolean isSameKind(Func that) {
		// Kind-0 columns never match anything, not even themselves. MAKER_PRICE_EXC and
		// SELLING_PRICE_EXC (both 2) match, but MAKER_PRICE_EXC and MAKER_PRICE_INC (2 and 3) do
		// not.
		if (this.isNone()) return false;
		if (that.isNone()) return false;
		return this.getKind() == that.getKind();
	}

	/** 種類番号を返す */
	int getKind() {
		// Constants with a body override this; every other constant inherits 0.
		return 0;
	}

	/** 対になる相手を返す */
	public Func getCounterpart() {
		// Null for every constant except the eight tax-paired prices.
		return null;
	}

	@Override
	public String toString() {
		return desc;
	}
}
