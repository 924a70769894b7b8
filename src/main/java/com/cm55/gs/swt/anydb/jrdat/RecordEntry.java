/*
 * Decodes a 256-byte entry into a number and a name, and marks it valid unless its first byte is
 * 0xe5.
 */
package com.cm55.gs.swt.anydb.jrdat;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.UnsupportedEncodingException;

public class RecordEntry {

	private static final Logger logger = LoggerFactory.getLogger(RecordEntry.class);

	byte [] data;
	boolean valid;
	int number;
	String name;

	/**
	 * シフトジスの中身を解析
	 * @param data 256バイトのデータ
	 */
	public RecordEntry(byte [] data) {
		assert data.length == 256;
		
		this.data = data;
		// 先頭が0xe5のエントリは無効
		if ((data[0] & 0xff) == 0xe5) {
			return;
		}
		
		try {
			// Bytes 2 and 3 form a little-endian 16-bit number, so 0x34 followed by 0x12 gives
			// 0x1234, which is 4660.
			number = (data[2+1]&0xff)<<8; 
			number |= data[2]&0xff;
			name = new String(JrDatConverter.slice(data, 4, 30), JrDatConverter.ENCODING).trim();
		} catch (UnsupportedEncodingException ex) {
			throw new InternalError();
		}
		valid = true;
	}

	/**
	 * 文字列化
	 */
	@Override
	public String toString() {
		return "number:"+number+", name:"+name;
	}

}
