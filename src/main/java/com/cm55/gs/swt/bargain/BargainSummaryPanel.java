/*
 * Shows one bargain's settings read-only: validity, title, date range, time spans, point
 * multiplier and discount type on one side, and the special day and time-limited data in an
 * embedded SpecialDayPanel on the other. showBargain fills every label from the Bargain and its
 * BargainData and passes the data to the child panel.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.bargain.DateTimeSelection;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Label2;
import com.cm55.grid.RowItems;
import com.cm55.grid.HorizontalLayout;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class BargainSummaryPanel extends BasePanel {
	private static final Logger log = LoggerFactory.getLogger(BargainSummaryPanel.class);

	private SpecialDayPanel dataPanel;

	public BargainSummaryPanel() {
		// The child panel is registered through addChildren before its panel item is placed into
		// this form.
		dataPanel = new SpecialDayPanel(true);
		addChildren(dataPanel);
		// Two areas laid out horizontally with widths 45 and 55: the basic-settings labels and the
		// special-data panel.
		Item headItem = new HorizontalLayout(new Item[] {
			//基本設定
			new LabeledItem(null, "基本設定", new RowItems(new Item[] {
				new LabelItem(null, "有効："), new LabelItem("validLabel", ""),
				new LabelItem(null, "タイトル："), new LabelItem("titleLabel", ""),
				new LabelItem(null, "期間："), new LabelItem("dateLabel", ""),
				new LabelItem(null, "時間帯："), new LabelItem("timeLabel", ""),
				new LabelItem(null, "ポイント倍数："), new LabelItem("rewardsLabel", ""),
				new LabelItem(null, "値タイプ："), new LabelItem("discountTypeLabel", "")
			})),
			//日替・時間限定			
			new LabeledItem(null, "日替・時間限定", dataPanel.getPanelItem())
			},new int[]{45,55});
		panelItem = new FormItem(this, headItem);
	}
	
	/**
	 * Nothing to configure; every label is filled in showBargain.
	 */
	@Override
	protected void initialize() {}
	
	@Bound public Label2 validLabel;
	@Bound public Label2 titleLabel;
	@Bound public Label2 dateLabel;
	@Bound public Label2 timeLabel;
	@Bound public Label2 rewardsLabel;
	@Bound public Label2 discountTypeLabel;
	
	/**
	 * Fills every label for the given bargain; the point multiplier gets a 倍 suffix, so 2 shows as
	 * "2倍". Dates and time spans come from the same date-time selection that the exporter
	 * describes.
	 */
	public void showBargain(Bargain targetBargain) {
		if (log.isTraceEnabled()) log.trace("targetBargain:" + targetBargain);
		BargainData bargainData = targetBargain.getBargainData();
		
		validLabel.setText(targetBargain.bgn_valid ? "○有効" : "×無効");
		titleLabel.setText(targetBargain.bgn_title);
		rewardsLabel.setText(targetBargain.bgn_rewards_sale + "倍");
		//日替・時間限定
		dataPanel.setData(bargainData);
		discountTypeLabel.setText(bargainData.getDiscountType().desc);
		
		//期間
		DateTimeSelection dts = targetBargain.getBargainData().dateTimeSelection;
		dateLabel.setText(dts.describeDates());
		timeLabel.setText(dts.describeTimeSpans());
	}

}
