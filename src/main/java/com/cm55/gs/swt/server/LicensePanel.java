/*
 * Displays the current license as a two-column grid of caption/value rows beside a read-only
 * remarks area, split 70/30. initialize defines grid columns that read from rows and then calls
 * reload. reload fetches the license from the server and passes it to LicenseKeeper. It then
 * rebuilds rows and sets the grid row count, so the columns show the new list.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextItem;
import com.cm55.gs.InjectorHolder;
import com.cm55.gs.License;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.lic.LicenseKeeper;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Pair;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * ライセンスダイアログ。
 */
public class LicensePanel extends BasePanel {
	
	public static class LicenseWindow extends AbstractPanelDialog<LicensePanel> {
		public LicenseWindow(Control control) {
			super(control, "ライセンス", new LicensePanel());
		}
	}	
	
	/** ライセンス構成行  */
	private static class LicenseRow extends Pair<String, String> {
		public LicenseRow(String kind, String content) {
			super(kind, content);
		}
	}	
	
	@Bound
	public GridEvents licGrid;
	@Bound
	public Label acquiredLabel;
	@Bound
	public TextItem remarksArea;
	
	/**
	 * Starts empty so the grid columns always have a list to read, even before reload fills it.
	 */
	private List<LicenseRow> rows = new ArrayList<>();
	
	public LicensePanel() {
		Item gridItem = new LabeledItem(null, "ライセンス内容", 
			new ColumnLayout(null,
				new FieldItem("licGrid", GridEvents.class), 
				new SpacerItem("acquiredLabel", "")
			)
		); 
		Item remarksItem = new LabeledItem(null, "備考", new FieldItem("remarksArea", TextItem.class) );			
		panelItem = new FormItem(this, new GridItem(new Item[] {gridItem, remarksItem}, new int[] {70, 30}));
	}

	@Override
	protected void initialize() {		
		licGrid.setColumns(new GridControl.Column[] {
			new Column("", "＊＊＊＊＊＊＊＊＊＊") {
				@Override
				protected String getText(int row) {
					// Both columns index rows by grid row number, so the grid row count must not
					// exceed rows.size(); reload sets the count from that size.
					return rows.get(row).first;
				}
			},
			new Column("", null) {
				@Override
				protected String getText(int row) {
					return rows.get(row).second;
				}
			}
		});
		remarksArea.setEditable(false);
		reload();
	}
	
	/**
	 * サーバよりライセンス情報が取得され、表示される。
	 */
	public void reload() {
		License lic = AppContext.rmiClient.getLicense();
		InjectorHolder.get(LicenseKeeper.class).setLicense(lic);
		
		// A new list replaces the old one, so repeated reloads never append duplicate rows.
		rows = new ArrayList<>();
		rows.add(new LicenseRow("製品ID", lic.getProductIdWithDate()));
		rows.add(new LicenseRow("ﾗｲｾﾝｽ種類", lic.getCategory().desc));
		rows.add(new LicenseRow("期限日", lic.getExpireDateText()));
		rows.add(new LicenseRow("機能制限", lic.getConstraint().desc));
		// Rows with an empty caption and value act as blank separators between groups.
		rows.add(new LicenseRow("", ""));
		rows.add(new LicenseRow("社名・屋号等", lic.getLicensee()));
		rows.add(new LicenseRow("住所", lic.getAddress()));
		rows.add(new LicenseRow("ユーザタイトル", lic.getUserTitleOrDash()));
		rows.add(new LicenseRow("", ""));
		// One row per base slot, labelled 拠点0, 拠点1 and so on from 0. With 3 slots the grid has 9
		// fixed rows plus 3, which is 12.
		for (int i = 0; i < lic.getBaseSlotCount(); i++) {
			License.BaseSlot baseSlot = lic.getBaseSlot(i);
			rows.add(new LicenseRow("拠点" + i, baseSlot.toString()));
		}
		// Set only after the list is complete, so the column callbacks never index past its end.
		licGrid.setRowCount(rows.size());
		// Without an acquired time the label keeps its previous text.
		if (lic.getAcquiredTime() != null) {
			acquiredLabel.setText("更新日時：" + lic.getAcquiredTime().toString());
		}
		// Blank remarks become null, so they clear the area the same way as missing remarks.
		String remarks = StringUtil.blankToNull(lic.getRemarks());
		if (remarks != null) {
			remarksArea.setText(remarks);
		} else {
			remarksArea.setText("");
		}
	}
}
