/*
 * Layout item that wraps one child with an Alignment that positions it within any spare
 * surrounding space. A null alignment becomes MIDDLE_CENTER, so align is never null after
 * construction. Each nested subclass is a shorthand that fixes one predefined Alignment constant,
 * so a layout tree can write new MiddleLeftAlign(item) instead of passing the constant.
 */
package com.cm55.grid;

/**
 * 上下左右中央の指定を含むコンテナ。<br/>
 * 周りの領域にホワイトスペースがある場合、そこの位置をalignにより指定する。
 * alignがnullの場合は中央とする。
 */
public class ItemContainer extends ItemBase {

	public Alignment align;
	public Item item;

	public ItemContainer(Alignment align, Item item) {
		if (align == null) align = Alignment.MIDDLE_CENTER;
		this.align = align;
		this.item = item;
	}

	/** 中央に置く */
	public ItemContainer(Item item) {
		this(null, item);
	}

	/**
	 * Same result as passing a null alignment.
	 */
	public static class MiddleCenterAlign extends ItemContainer {
		public MiddleCenterAlign(Item item) {
			super(Alignment.MIDDLE_CENTER, item);
		}
	}

	/**
	 * Vertical FILL with horizontal centering.
	 */
	public static class FillCenterAlign extends ItemContainer {
		public FillCenterAlign(Item item) {
			super(Alignment.FILL_CENTER, item);
		}
	}

	/**
	 * Vertical middle with horizontal FILL.
	 */
	public static class MiddleFillAlign extends ItemContainer {
		public MiddleFillAlign(Item item) {
			super(Alignment.MIDDLE_FILL, item);
		}
	}

	public static class MiddleLeftAlign extends ItemContainer {
		public MiddleLeftAlign(Item item) {
			super(Alignment.MIDDLE_LEFT, item);
		}
	}

	public static class MiddleRightAlign extends ItemContainer {
		public MiddleRightAlign(Item item) {
			super(Alignment.MIDDLE_RIGHT, item);
		}
	}

	public static class TopCenterAlign extends ItemContainer {
		public TopCenterAlign(Item item) {
			super(Alignment.TOP_CENTER, item);
		}
	}

	/**
	 * Top with horizontal FILL.
	 */
	public static class TopFillAlign extends ItemContainer {
		public TopFillAlign(Item item) {
			super(Alignment.TOP_FILL, item);
		}
	}

	public static class BottomCenterAlign extends ItemContainer {
		public BottomCenterAlign(Item item) {
			super(Alignment.BOTTOM_CENTER, item);
		}
	}

	/**
	 * Bottom with horizontal FILL.
	 */
	public static class BottomFillAlign extends ItemContainer {
		public BottomFillAlign(Item item) {
			super(Alignment.BOTTOM_FILL, item);
		}
	}

	public static class BottomLeftAlign extends ItemContainer {
		public BottomLeftAlign(Item item) {
			super(Alignment.BOTTOM_LEFT, item);
		}
	}

	public static class BottomRightAlign extends ItemContainer {
		public BottomRightAlign(Item item) {
			super(Alignment.BOTTOM_RIGHT, item);
		}
	}

	public static class TopLeftAlign extends ItemContainer {
		public TopLeftAlign(Item item) {
			super(Alignment.TOP_LEFT, item);
		}
	}

	/**
	 * 操作ボタン類。右寄せで置く。
	 */
	public static class ActionItem extends ItemContainer {
		public ActionItem(Item item) {
			super(Alignment.MIDDLE_RIGHT, item);
		}
	}

	/**
	 * 一覧の脇のボタン類(新規・編集・削除など)。上端に寄せ、幅一杯に置く。
	 */
	public static class ButtonRowItem extends ItemContainer {
		public ButtonRowItem(Item item) {
			super(Alignment.TOP_FILL, item);
		}
	}
}
