/*
 * Decodes one 256-byte product record into a barcode, two names and two prices, and marks it valid
 * only when the barcode and name pass the checks; JrDatConverter writes valid records as CSV
 * lines.
 */
package com.cm55.gs.swt.anydb.jrdat;

import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.MsbinCodec;

import java.io.UnsupportedEncodingException;

/**
 * 商品マスタレコード．１つの商品に対応する情報
 */
public class ProductRecord {

	private static final Logger logger = LoggerFactory.getLogger(ProductRecord.class);

	public boolean valid;
	
	public byte [] data;
	
	public final byte[] flags;

	public final String barcode;
	
	public final String name;
		
	public final String shortName;
	
	public float retailPrice;
	
	public float unitPrice;
	
	public int count;

	/**
	 * シフトジスの中身を解析
	 * @param data 4+26+30+14+6+12+164=256バイトのデータ
	 */
	public ProductRecord(byte [] data) {
		// The array is stored as given, for dumpDetails and the converter's price diagnostics.
		this.data = data;
		// 最初の4バイト
		flags = new byte[4];
		System.arraycopy(data, 0, flags, 0, 4);

		try {
			// 続く26バイトがバーコード
			barcode = new String(JrDatConverter.slice(data, 4, 26), JrDatConverter.ENCODING).trim();
			// 続く30バイトが商品名
			name = new String(JrDatConverter.slice(data, 4+26, 30), JrDatConverter.ENCODING).trim();
			// 続く14バイトが略称
			shortName = new String(JrDatConverter.slice(data, 4+26+30, 14), JrDatConverter.ENCODING).trim();	
		} catch (UnsupportedEncodingException ex) {
			throw new InternalError();
		}

		// Records that fail return here with valid false and both prices left at 0: the trimmed
		// barcode must be exactly 13 characters, all digits, and the trimmed name must not be
		// empty.
		if (barcode.length() != 13 || name.length() == 0) return;
		// バーコードが数字文字列だけでない場合
		for (char c: barcode.toCharArray()) if (!Character.isDigit(c)) return;

		// After 6 skipped bytes, the unit price is the 4-byte MSBIN float at offset 80 and the
		// retail price is the one at offset 88.
		unitPrice = MsbinCodec.msbinToFloat(JrDatConverter.slice(data, 4+26+30+14+6, 4));
		retailPrice = MsbinCodec.msbinToFloat(JrDatConverter.slice(data, 4+26+30+14+6+8, 4));

		valid = true;
	}

	/**
	 * 詳細ダンプ
	 * @return ダンプ文字列
	 */
	public String dumpDetails() {
		StringBuilder buf = new StringBuilder();
		buf.append("74...").append(JrDatConverter.sliceHex(data, 74, 6)).append("\n");
		buf.append("84...").append(JrDatConverter.sliceHex(data, 84, 4)).append("\n");
		buf.append("92...").append(JrDatConverter.sliceHex(data, 92, 164)).append("\n");
		return buf.toString();
	}

	/**
	 * 文字列化
	 */
	@Override
	public String toString() {
		return "flags:"+JrDatConverter.toHex(flags)+", barcode:"+barcode+", name:"+name+", ryaku:"+shortName;
	}

	/**
	 * Columns are barcode, name, short name, retail price, unit price; whole prices print without
	 * .0.
	 */
	public String toCsvLine() {
		return JrDatConverter.joinCsv(new Object[]{barcode, name, shortName, retailPrice, unitPrice});
	}
}
