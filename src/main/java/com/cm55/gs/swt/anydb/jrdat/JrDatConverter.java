/*
 * Converts the SYOHIN file in the chosen input folder into a CSV file with one line per usable
 * product. convertProducts reads the file as 256-byte records and hands each one to ProductRecord.
 * It writes each valid record's CSV line, built through joinCsv and quoteCsv, while a ProgressInfo
 * child counts records. I/O failures are thrown as the unchecked ConverterException, so callers
 * catch RuntimeException.
 */
package com.cm55.gs.swt.anydb.jrdat;

import com.cm55.util.ProgressInfo;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.MsbinCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Formatter;

/**
 * ジュニアを取り込むためのコンバータ
 *
 */
public class JrDatConverter {
	
	private static final Logger logger = LoggerFactory.getLogger(JrDatConverter.class);
	
	/**
	 * Unchecked wrapper for conversion failures; the IOException form prefixes the message and
	 * keeps the original exception as its cause.
	 */
	@SuppressWarnings("serial")
	public static class ConverterException extends RuntimeException {
		public ConverterException(String s) {
			super(s);
		}
		public ConverterException(IOException ex) {
			super("I/Oエラー："+ex.getMessage());
			initCause(ex);
		}
	}
	
	/**
	 * Charset that ProductRecord and RecordEntry use to decode their fixed-width text fields.
	 */
	static final String ENCODING = "Windows-31J";

	/** 入力フォルダ */
	private File inputFolder;
	
	/** 出力ファイル */
	private File outputFile;

	public JrDatConverter(File inputFolder, File outputFile) {
		this.inputFolder = inputFolder;
		this.outputFile = outputFile;
	}
	
	/**
	 * A null progRoot is replaced with a fresh ProgressInfo, so later progress calls need no null
	 * checks. The input is always the file SYOHIN inside inputFolder, and outputFile is rewritten
	 * from scratch.
	 */
	public void convert(ProgressInfo progRoot) {
		if (progRoot == null) progRoot = new ProgressInfo();
		progRoot.addChild(null, 2);

		convertProducts(progRoot, new File(inputFolder, "SYOHIN"), outputFile);
		progRoot.done();		
	}

	private void dumpEntries(ProgressInfo progRoot, File file, File output) {
		
		if (progRoot == null) progRoot = new ProgressInfo();

		InputStream in = null;
		PrintWriter out = null;
		try {
			in = new FileInputStream(file);
			out = new PrintWriter(output);
			ProgressInfo progCounter = progRoot.addChild(null, (int)(file.length() / 256));
			while (true) {
				progCounter.inc();
				byte[] bytes = new byte[256];
				int size = in.read(bytes);
				if (size <= 0) break;
				
				RecordEntry shisaki = new RecordEntry(bytes);
				if (!shisaki.valid) continue;
				System.out.println(shisaki);
			}
			progRoot.done();
		} catch (IOException ex) {
			throw new ConverterException(ex);
		} finally {
			if (in != null) try { in.close(); } catch (IOException ex) {}
			if (out != null) out.close();
		}	
	}

	private void convertProducts(ProgressInfo progRoot, File file, File output) {
		if (progRoot == null) progRoot = new ProgressInfo();

		InputStream in = null;
		PrintWriter out = null;
		try {
			in = new FileInputStream(file);
			out = new PrintWriter(output);
			// One progress step per whole 256-byte record: a 25600-byte file gives 100 steps.
			ProgressInfo progCounter = progRoot.addChild(null, (int)(file.length() / 256));
			while (true) {
				progCounter.inc();
				byte[] bytes = new byte[256];
				int size = in.read(bytes);
				if (size <= 0) break;
				
				// 商品マスタの摘出
				ProductRecord syohin = new ProductRecord(bytes);
				if (!syohin.valid) continue;
				out.println(syohin.toCsvLine());

				printSpecialPrice(syohin);
			}
			progRoot.done();
		} catch (IOException ex) {
			// Wrapped so the failure can pass unchecked through the progress callback; the finally
			// block still closes both streams.
			throw new ConverterException(ex);
		} finally {
			if (in != null) try { in.close(); } catch (IOException ex) {}
			if (out != null) out.close();
		}	
	}

	/**
	 * For four fixed barcodes, prints the barcode to standard output, then the bytes at offsets
	 * 112 to 115 decoded as an MSBIN float; decoding errors are ignored.
	 */
	private void printSpecialPrice(ProductRecord syohin) {
		String barcode = syohin.barcode;
		if (
				barcode.equals("4977677879023") ||
				barcode.equals("4547301044617") ||
				barcode.equals("4945638612002") ||
				barcode.equals("0042320535008")
		) {
			System.out.println(barcode);
			byte [] bytes = slice(syohin.data, 112, 4);
			try {
				System.out.println(MsbinCodec.msbinToFloat(bytes));
			} catch (Exception ex) {}
		}
	}

	/**
	 * Copies length bytes starting at offset into a new array, so offset 4 and length 26 give
	 * bytes 4 to 29; out-of-range arguments throw from System.arraycopy.
	 */
	public static byte[] slice(byte[] src, int offset, int length) {
		byte [] result = new byte[length];
		System.arraycopy(src, offset, result, 0, length);
		return result;
	}
	
	/**
	 * Joins two-digit lowercase hex with colons, so {0x0A, (byte)0xFF} gives 0a:ff; Formatter
	 * prints a negative byte as its unsigned value.
	 */
	public static String toHex(byte [] bytes) {
		Formatter f = new Formatter();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) f.format(":", 0);
			f.format("%02x", bytes[i]);
		}
		return f.toString();
	}

	public static String sliceHex(byte[] src, int offset, int length) {
		return toHex(slice(src, offset, length));
	}

	/**
	 * Separates fields with commas; an empty array yields an empty string.
	 */
	public static String joinCsv(Object [] values) {
		StringBuilder buf = null;
		for (Object value: values) {
			if (buf == null) buf = new StringBuilder();
			else buf.append(",");
			String s = quoteCsv(value);
			buf.append(s);
		}
		return buf == null ? "" : buf.toString();
	}
	
	/**
	 * Null becomes an empty field. A non-String whose text parses as a number is written bare with
	 * any trailing .0 dropped, so 150.0f gives 150 and 98.5f gives 98.5. Everything else, numeric
	 * Strings included, is quoted with inner quotes doubled, so ab"c becomes "ab""c".
	 */
	private static String quoteCsv(Object value) {
		if (value == null) return "";
		if (!(value instanceof String)) {
			String s = value.toString();
			try {
				Double.parseDouble(s);
				if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
				return s;
			} catch (Exception ex) {
			}
		}
		char [] chars = value.toString().toCharArray();
		StringBuilder buf = new StringBuilder(chars.length);
		for (char c: chars) {
			buf.append(c);
			if (c == '"') buf.append('"');
		}
		return "\"" + buf.toString() + "\"";
	}
	
	/**
	 * Prints the MSBIN bytes of 1 to 5 in hex.
	 */
	public static void main(String[] args) {
		for (int i = 1; i <= 5; i++) {
			byte [] bytes = MsbinCodec.floatToMsbin(i);
			System.out.println(i+", "+toHex(bytes));
		}
	}

}
