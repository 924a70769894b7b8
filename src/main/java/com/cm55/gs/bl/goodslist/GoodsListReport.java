/*
 * Collects goods into report rows and exports them as CSV or an Excel sheet. Each good added
 * through addGoods or addGoodsArray becomes a GoodsRow. A row captures today's maker, selling,
 * standard purchase and carfare prices plus the rounded margin. Both writers emit the column order
 * given by getColumnNames, with an optional title row.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel.ExcelWriter;
import com.cm55.util.EDate;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

public class GoodsListReport {

	protected Session session;
	
	protected ArrayList<GoodsRow>slotList = new ArrayList<GoodsRow>();
/**
 * コンストラクタ
 */

	public GoodsListReport(Session session) {
		this.session = session;
	}

	public boolean addGoods(Goods goods) {
		if (addGoodsArray(new Goods[]{goods}) > 0) return true;
		return false;
	}	
	
	/**
	 * Returns how many goods were actually added. A good already present is skipped, judged by
	 * object identity rather than by code or ID, so passing the same object twice adds it once.
	 */
	public int addGoodsArray(Goods newGoodsArray[]) {
		int count = 0;
		for (Goods newGoods:newGoodsArray) {
			if (isInList(newGoods)) continue;			
			slotList.add(new GoodsRow(newGoods));
			count++;
		}
		return count;
	}
	
	private boolean isInList(Goods goods) {
		for (GoodsRow eachSlot:slotList) if (eachSlot.goods == goods) return true;
		return false;
	}
	
	public int size() {
		return slotList.size();
	}
	
	public GoodsRow get(int index) {
		return slotList.get(index);
	}
	
	public class GoodsRow {
		public final Goods goods;
		public final GsPrice makerPrice;
		public final GsPrice sellingPrice;
		public final GsPrice purchasePrice;
		public final GsPrice carfare;
		public final int grossProfit;

		/**
		 * Prices are looked up once, for the date the row is built, so later price changes do not
		 * show up in an existing row. Maker and selling prices take the gross figure, while
		 * purchase and carfare take the net figure.
		 */
		private GoodsRow(Goods goods) {
			this.goods = goods;
			EDate today = new EDate();
			PriceSlotDao store = (PriceSlotDao)session.getRelated(PriceSlot.class);
			this.makerPrice = store.valueOfKind(goods, PriceKind.Maker, today).getTotal();
			this.sellingPrice = store.valueOfKind(goods, PriceKind.Selling, today).getTotal();
			this.purchasePrice = store.valueOfKind(goods, PriceKind.StdPurchase, today).getBody();
			this.carfare = store.valueOfKind(goods, PriceKind.Carfare, today).getBody();
			// Math.round rounds halves upward, so a margin of 12.5 becomes 13 and -12.5 becomes
			// -12.
			this.grossProfit = Math.round(store.marginOn(goods, today));
		}

		/**
		 * The element order here must stay in step with getColumnNames, since both writers place
		 * values by position.
		 */
		public Object[]getObjects() {
			return new Object[] {
			goods.gds_code,
			goods.getFullName(),
			goods.getMakerName(),
			goods.getJanString(),
			makerPrice,
			sellingPrice,
			purchasePrice,
			carfare,
			grossProfit
			};
		}

		/**
		 * Null entries become empty strings, and everything else uses its toString form.
		 */
		public String[]getCells() {
			Object[]objects = getObjects();
			String[] strings = new String[objects.length];
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] == null) strings[i] = "";
				else strings[i] = objects[i].toString();
			}
			return strings;
		}

	}

	public void writeCsv(boolean title, File output) throws IOException {
		PrintStream out = new PrintStream(output);
		try {
			if (title) out.println(CsvUtil.join(getColumnNames()));
			for (int i = 0; i < size(); i++) {
				GoodsRow gr = get(i);
				out.println(CsvUtil.join(get(i).getObjects()));
			}
		} finally {
			out.close();
		}
	}

	/**
	 * GsValue cells are handed to the writer as doubles, and for any other object the converter
	 * returns null.
	 */
	public void writeExcel(boolean title, File output) throws IOException {
		ExcelWriter wb = new ExcelWriter(new ExcelWriter.Converter() {
			public Object convert(Object object) {
				if (object instanceof GsValue) return ((GsValue)object).toDouble();
				return null;
			}
		});

		wb.createSheet("商品リスト");
		int row = 0;
		int col = 0;
		HSSFCellStyle titleStyle = wb.createBorderedStyle(1);
		if (title) {
			col = 0;
			for (String name:getColumnNames()) {
				wb.putText(row, col++, titleStyle, name);
			}
			row++;
		}

		HSSFCellStyle leftStyle = wb.createBorderedStyle(0);
		HSSFCellStyle rightStyle = wb.createBorderedStyle(2);
		
		for (int i = 0; i < size(); i++) {
			Object []objects = get(i).getObjects();
			col = 0;
			// Only Number values, such as the boxed grossProfit, get the right-aligned style, and
			// everything else is left aligned.
			for (Object object:objects) {
				if (object instanceof Number) wb.putValue(row, col, rightStyle, object);
				else wb.putValue(row, col, leftStyle, object);
				col++;
			}
			row++;
		}
		wb.write(output);
	}

	protected String[]getColumnNames() {
		ArrayList<String> columnNames = new ArrayList<String>();
		columnNames.add("コード");
		columnNames.add("名称");
		columnNames.add("メーカー");
		columnNames.add("JANコード");		
		columnNames.add("メーカー価格");
		columnNames.add("販売価格");
		columnNames.add("標準仕入価格");
		columnNames.add("標準運賃");
		columnNames.add("粗利");
		return columnNames.toArray(new String[0]);
	}

}
