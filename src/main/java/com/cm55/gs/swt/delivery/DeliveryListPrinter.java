/*
 * Prints the delivery list for one delivery as several tables sent together to a print dialog. The
 * first is a summary with one row per customer trade, followed by one detail table per trade
 * listing its goods. The constructor builds DeliveryTradeSlots from the delivery and loads the
 * predefined region tree from the session's ClassTree store. Both kinds of table use
 * describeLocation to turn a customer's area into a path in that tree. Summary rows and detail
 * tables come out in the same order because both loop over tradeSlots by index.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.bl.deliverylist.DeliveryTradeSlots;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryRecord;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.util.StringUtil;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

public class DeliveryListPrinter {

	private static final Log log = LogFactory.getLog(DeliveryListPrinter.class);

	protected Shell shell;

	protected Session session;

	protected DeliveryTradeSlots tradeSlots;

	protected ClassTree locationTree;

	public DeliveryListPrinter(Shell shell, Delivery delivery) {
		this.shell = shell;
		this.session = delivery.getSession();
		tradeSlots = new DeliveryTradeSlots(delivery);
		var store = (ClassTree.ClassTreeStore) session.getStore(ClassTree.class);
		// The region tree is fetched once here and reused by describeLocation for every row and
		// header.
		this.locationTree = store.getPredefinedTree(ClassTree.regionDef);
	}

	public void print() {
		ArrayList<Table2> tables = new ArrayList<>();
		// The summary is added first, so it prints ahead of the per-customer tables.
		tables.add(buildSummaryTable());
		for (int i = 0; i < tradeSlots.size(); i++) {
			tables.add(buildTradeTable(tradeSlots.getTradeSlot(i)));
		}
		PrintDialogs.printTables(shell, "配送リスト", tables.toArray(new Table2[0]));
	}

	private Table2 buildSummaryTable() {
		Delivery delivery = tradeSlots.getDelivery();
		Trace trc = delivery.getTrace();

		Table2 table = new Table2();
		table.setTitle("配送表　" + trc.trc_date + " " + trc.trc_time);
		// Each line of dvy_remarks becomes its own header above the summary rows.
		for (String line : StringUtil.splitLines(delivery.dvy_remarks, true)) {
			table.addHeader(line, 3.0F, 0);
		}

		table.setColumns(new Column[]{
	  		new Column("コード", 5, 2),
	  		new Column("顧客名", -50, 0),
	  		new Column("電話", 6, 0),
	  		new Column("地域", -50, 0)
		}
		);

		for (int i = 0; i < tradeSlots.size(); i++) {
			DeliveryTradeSlots.TradeSlot slot = tradeSlots.getTradeSlot(i);
			Row row = table.addRow();
	  	Customer customer = slot.trade.getCustomer();
	  	Location location = customer.getArea();
	  	row.addCell().setObject(customer.cst_code+"");
	  	row.addCell().setObject(customer.getName());
	  	// A customer with no area gets an empty phone cell, and describeLocation prints （地域不明） in
	  	// the region cell.
	  	row.addCell().setObject(location == null ? "" : location.getPhone());
	  	row.addCell().setObject(describeLocation(location));
		}
    return table;
	}

	private Table2 buildTradeTable(DeliveryTradeSlots.TradeSlot tradeSlot) {
		Table2 table = new Table2();

  	Customer customer = tradeSlot.trade.getCustomer();
  	Location location = customer.getArea();
  	table.setTitle(customer.getName() +"様　　" + describeLocation(location));
  	// When the area is null, this header holds only the customer name followed by 様.
  	table.addHeader(customer.getName() + "様　" + (location == null ? "" : location.getPhone() + "　" + location.getAddress()), 3.0F, 0);
  	table.addHeader("コード：" + customer.cst_code + "　　" + "地域：" + describeLocation(location), 3.0F, 0);

		table.setColumns(new Column[]{
	  		new Column("コード", 5, 2),
	  		new Column("名称", -100, 0),
	  		new Column("メーカー", 10, 0),
	  		new Column("JAN", 7, 2),
	  		new Column("数量", 3, 2),
	  		new Column("デポ・ロケ", -30, 0)
		}
		);

		for (int i1 = 0; i1 < tradeSlot.size(); i1++) {
			DeliveryTradeSlots.GoodsSlot goodsSlot = tradeSlot.getGoodsSlot(i1);
	  	DeliveryRecord	dGoods = goodsSlot.deliveryGoods;
	  	Goods goods = dGoods.getGoods();
	  	Row row = table.addRow();
  		row.addCell().setObject(goods.gds_code+"");
  		row.addCell().setObject(dGoods.getGoodsName());
  		row.addCell().setObject(goods.getMakerName());
  		row.addCell().setObject(goods.getJanString());
  		row.addCell().setObject(dGoods.dvg_quantity+"");

  		// A record with its own depot location prints that location's full number. Otherwise the
  		// depot's describeLocations fills the cell for this record's dvg_goods_id.
  		DepotLocation loc = dGoods.getDepotLocation();
  		if (loc != null) {
    		row.addCell().setObject(loc.getFullNumber());
  		} else {
  			Depot depot = dGoods.getDepot();
  			row.addCell().setObject(depot.describeLocations(dGoods.dvg_goods_id));
  		}
		}
		return table;
	}

	/**
	 * Returns （地域不明） when the location is null or when the tree holds zero or several nodes for
	 * its f_id. Otherwise it returns the single node's full path joined by ＞, such as A＞B＞C for a
	 * node under two ancestors.
	 */
	protected String describeLocation(Location location) {
		if (location == null) return "（地域不明）";
		final String sep = "＞";
		ClassTree.Node[] nodes = locationTree.findNodesByItemId(location.f_id);
		if (nodes.length != 1) return "（地域不明）";
		return nodes[0].getFullPath(sep);
	}

}
