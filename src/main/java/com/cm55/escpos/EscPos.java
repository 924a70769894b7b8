/*
 * Models printer commands as inner classes of an EscPos instance. Each class can be parsed from an
 * input stream or built directly, and can then be written back to an output stream. Every command
 * class carries an @Opcode byte sequence: the base class writes that sequence and, when parsing,
 * consumes it. Each subclass then reads or writes its own parameter bytes in the same order. Text
 * between commands is held as RawData, and ESC, GS or FS prefixes with no dedicated class fall
 * back to the UnparsedBytes subclasses. describeByte renders single bytes for the diagnostic
 * toString output.
 */
package com.cm55.escpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * ESC/POSコマンド。
 * 
 *
 */
public class EscPos {
 
	/**
	 * 制御コード
	 */
	
	public static final int HT_CODE = 9;
	public static final int LF_CODE = 10;
	public static final int CR_CODE = 13;
	public static final int DLE_CODE = 16;
	public static final int CAN_CODE = 24;
	public static final int ESC_CODE = 27;
	public static final int FS_CODE = 28;
	public static final int GS_CODE = 29;
	public static final int FF_CODE = 12;
	
	/**
	 * 国際文字セット
	 */
	public enum CharacterSet {
		/**
		 * Written and read by ordinal in SelectCharset, so declaration order fixes the byte value:
		 * CHAR0 is 0 and JAPAN is 8, and reordering the constants changes what is sent.
		 */
		CHAR0,
		CHAR1,
		CHAR2,
		CHAR3,
		CHAR4,
		CHAR5,
		CHAR6,
		CHAR7,
		JAPAN
	}
	
	/**
	 * 漢字コード体系
	 */
	public enum KanjiCodeSet {
		/**
		 * Sent by ordinal in KanjiCodeSelect, so JIS is byte 0 and SJIS is byte 1.
		 */
		JIS,
		SJIS
	}
	
	/**
	 * 文字コードテーブル
	 */
	public enum CodePage {
		/**
		 * Sent by ordinal in SelectCodeTable, so PC437 is byte 0 and KATAKANA is byte 1.
		 */
		PC437,
		KATAKANA
	}
	
	/**
	 * 制御コード
	 */
	public enum ControlCode {
		
		HT(HT_CODE),	
		LF(LF_CODE),
		CR(CR_CODE),
		DLE(DLE_CODE),
		CAN(CAN_CODE),
		ESC(ESC_CODE),
		FS(FS_CODE),
		GS(GS_CODE),
		FF(FF_CODE);
		
		public final int value;

		private ControlCode(int value) {
			this.value = value;		
		}
		
		/**
		 * Linear scan over values(). Returns null when no constant matches; for example 65 gives
		 * null, which describeByte relies on to fall through to its other cases.
		 */
		public static ControlCode forValue(int value) {
			for (ControlCode anus: values()) {
				if (anus.value == value) return anus;
			}
			return null;
		}

	}
	
	/**
	 * プリンタモデル
	 */
	public enum PrinterModel {
		TMT88III,
	}
	
	protected PrinterModel printerModel = PrinterModel.TMT88III;
		
	/**
	 * コマンドクラスを指す注釈。
	 *
	 */
	@Target(ElementType.TYPE) @Retention(RetentionPolicy.RUNTIME)
	public static @interface Opcode {
		/**
		 * Runtime retention is required because Command2 reads this annotation reflectively. Each
		 * int is emitted with OutputStream.write, which keeps only its low 8 bits.
		 */
		int[] sequence();		
	}
	
	/**
	 * コマンドクラス。
	 *
	 */
	public class Command2 {		

		/**
		 * Command2 and all its subclasses are non-static inner classes, so every command needs an
		 * enclosing EscPos instance, as in escPos.new LineFeed(in).
		 */
		protected Command2() {
		}

		/** コマンドの内容を出力する。 */
		public void output(OutputStream out) throws IOException {
			// getAnnotation returns null when the runtime class has no @Opcode. Any subclass that
			// keeps this output or calls checkSequence must therefore carry the annotation;
			// RawData overrides output and never calls checkSequence.
			Opcode opcode = getClass().getAnnotation(Opcode.class);
			int seq[] = opcode.sequence();
			for (int i = 0; i < seq.length; i++) {
				out.write(seq[i]);				
			}
		}
		
		/** 
		 * publicインスタンス変数については、名前：値でリストする。
		 */
		@Override
		public String toString() {
			// Reflects only fields declared by the runtime class itself, not inherited ones. For
			// example, new PrintAndFeed(30) prints as "PrintAndFeed dots:30".
			Class<?> clazz = getClass();
			StringBuilder buf = new StringBuilder();
			for (Field field: clazz.getDeclaredFields()) {				
				// Skips static members such as RawData.ENCODING, which are not per-command values.
				if ((field.getModifiers() & Modifier.STATIC) != 0) continue;
				// Skips the hidden field that every inner class instance holds for its enclosing
				// EscPos object.
				if (field.getName().equals("this$0")) continue;
				if (buf.length() > 0) buf.append(", ");				
				try {
					buf.append(field.getName()+":"+field.get(this));
				} catch (IllegalAccessException e) {
					// Converts the checked IllegalAccessException into an unchecked error, so
					// toString needs no throws clause.
					throw new InternalError();
				}
			}
			return clazz.getSimpleName()+" "+buf.toString();			
		}
		
		/**
		 * Reads exactly one byte per opcode element, so the stream must be positioned at the
		 * command's first byte. The comparison is only an assert: it is checked when assertions
		 * are enabled, and otherwise the bytes are consumed unchecked.
		 */
		protected void checkSequence(InputStream in) throws IOException {			
			Opcode opcode = getClass().getAnnotation(Opcode.class);
			int seq[] = opcode.sequence();
			for (int i = 0; i < seq.length; i++) {
				int value = in.read();
				assert value == seq[i];
			}
		}
		
	}

	/**
	 * プリンタ初期化
	 */
	@Opcode(sequence={ESC_CODE,0x40})
	public class Initialize extends Command2 {
		public Initialize() {
		}
	}

	/**
	 * スタンダードモード選択
	 */
	@Opcode(sequence={ESC_CODE,0x53})
	public class StandardMode extends Command2 {
		public StandardMode() {
		}
	}

	/**
	 * 初期改行量の設定
	 */
	@Opcode(sequence={ESC_CODE,0x32})
	public class DefaultLineSpacing extends Command2 {
		public DefaultLineSpacing() {
		}
	}

	/**
	 * 水平タブ位置を8桁ごとに設定する。NULで終わる。
	 */
	@Opcode(sequence={ESC_CODE,0x44})
	public class PresetTabs extends Command2 {
		public PresetTabs() {
		}

		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			for (int column = 8; column <= 40; column += 8) out.write(column);
			out.write(0);
		}
	}

	/**
	 * 文字の右スペースを0にする
	 */
	@Opcode(sequence={ESC_CODE,0x20})
	public class ZeroCharacterSpacing extends Command2 {
		public ZeroCharacterSpacing() {
		}

		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(0);
		}
	}

	/**
	 * 位置揃え。trueで中央揃え、falseで左揃え
	 */
	@Opcode(sequence={ESC_CODE,0x61})
	public class CenterAlign extends Command2 {
		public final boolean center;

		public CenterAlign(boolean center) {
			this.center = center;
		}

		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(center ? 1:0);
		}
	}

	/**
	 * 印字モード一括指定
	 */
	@Opcode(sequence={ESC_CODE,0x21})
	public class PrintMode extends Command2 {
		public final int mode;

		public PrintMode(int mode) {
			this.mode = mode;
		}

		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(mode);
		}
	}

	/**
	 * 生データ
	 *
	 */
	public class RawData extends Command2 {
		
		/**
		 * Applied by the String constructor; the stream and byte-array constructors take bytes as
		 * they are.
		 */
		public static final String ENCODING = "Windows-31J";
		
		public byte[]bytes;
		
		/**
		 * Collects bytes up to the next control byte (value below 32) or the end of the stream.
		 * The terminating control byte is left unread for the next command, so the stream must
		 * support mark and reset.
		 */
		public RawData(InputStream in) throws IOException {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			for (;;) {
				// Marks before every read, so reset pushes back exactly the one byte just read.
				in.mark(1);
				int value = in.read();
				if (value < 0) break;
				// Example: for input "AB" followed by LF, bytes becomes {'A','B'} and the stream
				// is left positioned on the LF.
				if (value < 32) {
					in.reset();
					break;
				}
				bout.write(value);				
			}
			bytes = bout.toByteArray();
		}
		
		public RawData(String string) {
			try {
				bytes = string.getBytes(ENCODING);
			} catch (Exception e) {
				// UnsupportedEncodingException is checked, so it is rethrown as an unchecked error
				// to keep this constructor free of throws.
				throw new InternalError();
			}
		}		
		
		/**
		 * Copies the array, so later changes to the caller's array do not alter this command.
		 */
		public RawData(byte[]bytes) {			
			this.bytes = new byte[bytes.length];
			System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			// Writes the text bytes alone with no opcode prefix, which is why this class needs no
			// @Opcode.
			out.write(bytes);
		}
	}
	
	/**
	 * 横タブ
	 */
	@Opcode(sequence={HT_CODE})
	public class HorizontalTab extends Command2 {
		// The parameterless command carries no data, so parsing only consumes its single opcode
		// byte.
		public HorizontalTab(InputStream in) throws IOException {
			checkSequence(in);
		}	
	}
	
	/**
	 * 改行
	 */
	@Opcode(sequence={LF_CODE})
	public class LineFeed extends Command2 {

		public LineFeed(InputStream in) throws IOException {
			checkSequence(in);			
		}
	}
	
	/**
	 * キャラクタセット選択
	 */
	@Opcode(sequence={ESC_CODE,0x52})
	public class SelectCharset extends Command2 {
		
		public CharacterSet charset;
		
		public SelectCharset(InputStream in) throws IOException {
			checkSequence(in);
			// Uses the parameter byte as an ordinal. A byte above 8, or -1 at end of stream, makes
			// the array index throw.
			charset = CharacterSet.values()[in.read()];
		}
		
		public SelectCharset() {
			charset = CharacterSet.JAPAN;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			// Mirrors the parser by writing the ordinal back as the single parameter byte.
			out.write(charset.ordinal());
		}
	}
	
	/**
	 * 周辺デバイス選択
	 */
	@Opcode(sequence={ESC_CODE,0x3D})
	public class SelectPeripheral extends Command2 {

		public final int peripheral;
		
		public SelectPeripheral(InputStream in) throws IOException {
			checkSequence(in);
			// Stores the raw byte as is; the no-argument constructor uses 1.
			peripheral = in.read();
		}
		
		public SelectPeripheral() {
			peripheral = 1;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(peripheral);
		}
	}
	
	@Opcode(sequence={ESC_CODE,0x63,0x33})
	public class PaperNearEndSignal extends Command2 {
		
		// The initializer runs before the stream constructor body, so the default 4 survives only
		// through the no-argument constructor.
		public int signal = 4;

		public PaperNearEndSignal(InputStream in) throws IOException {
			checkSequence(in);
			signal = in.read();
		}	
		
		public PaperNearEndSignal() {		
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(signal);
		}
	}
	
	@Opcode(sequence={ESC_CODE,0x63,0x34})
	public class PaperEndStop extends Command2 {
		
		// Same pattern as PaperNearEndSignal: 0 is kept only when no stream is parsed.
		public int signal = 0;

		public PaperEndStop(InputStream in) throws IOException {
			checkSequence(in);
			signal = in.read();
		}	
		
		public PaperEndStop() {		
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(signal);
		}
	}
	/**
	 * コードページ選択
	 */
	@Opcode(sequence={ESC_CODE,0x74})
	public class SelectCodeTable extends Command2 {

		public final CodePage codePage;
		
		public SelectCodeTable(InputStream in) throws IOException {
			checkSequence(in);
			// Parameter byte used as a CodePage ordinal; only 0 and 1 index successfully.
			codePage = CodePage.values()[in.read()];
		}
		
		public SelectCodeTable() {
			codePage = CodePage.KATAKANA;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(codePage.ordinal());
		}
	}
	
	/**
	 * 行間隔
	 */
	@Opcode(sequence={ESC_CODE,0x4A})
	public class PrintAndFeed extends Command2 {
		
		public int dots;
		
		public PrintAndFeed(InputStream in) throws IOException {
			checkSequence(in);
			// A single unsigned byte, so only 0 to 255 round-trips through output.
			dots = in.read();
		}
		
		public PrintAndFeed(int dots) {
			this.dots = dots;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(dots);
		}
	}
	
	/**
	 * フォント選択
	 */
	@Opcode(sequence={ESC_CODE,0x4D})
	public class SelectFont extends Command2 {
		
		public final FontSelect font;
		
		public SelectFont(InputStream in) throws IOException {
			checkSequence(in);
			// Maps the byte through FontSelect.fromValue; output writes font.value back.
			font = FontSelect.fromValue(in.read());
		}
		
		public SelectFont(FontSelect font) {
			this.font = font;
		}
		public SelectFont() {
			this.font = FontSelect.FONT_A_0;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(font.value);
		}
	}
	
	/**
	 * エンハンス設定
	 */
	@Opcode(sequence={ESC_CODE,0x45})
	public class Emphasis extends Command2 {

		public boolean active;
		
		public Emphasis(InputStream in) throws IOException {
			checkSequence(in);
			// Only bit 0 matters: 0x03 gives true and 0x02 gives false. Output normalizes the flag
			// to 1 or 0.
			active = (in.read()&0x01) != 0;
		}
		
		public Emphasis(boolean active) {			
			this.active = active;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(active ? 1:0);
		}
	}
		
	
	/**
	 * 絶対プリントポジショニング
	 */
	@Opcode(sequence={ESC_CODE,0x24})
	public class AbsolutePosition extends Command2 {

		public final int position;
		
		public AbsolutePosition(InputStream in) throws IOException {
			checkSequence(in);
			int value = in.read();
			// Low byte first, then high byte. For example, bytes 44 and 1 decode to 44 + 256 × 1 =
			// 300.
			value += 0x100 * in.read();
			position = value;			
		}

		public AbsolutePosition(int position) {
			this.position = position;			
		}
	
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			// Splits into low and high bytes, so 300 becomes 44 then 1. The value must lie in 0 to
			// 65535 to survive the round trip.
			int d0 = position % 256;
			int d1 = position / 256;			
			out.write(d0); out.write(d1);
		}		
	}
	
	/**
	 * パルス生成
	 */
	@Opcode(sequence={ESC_CODE,0x70})
	public class Pulse extends Command2 {

		public final int pin;
		public final int onTime;
		public final int offTime;
		
		// Three single bytes in the fixed order pin, onTime, offTime, which output repeats.
		public Pulse(InputStream in) throws IOException {
			checkSequence(in);
			pin = in.read();
			onTime = in.read();
			offTime = in.read();
		}
		
		public Pulse() {
			pin = 0;
			onTime = 25;
			offTime = 255;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(pin);
			out.write(onTime);
			out.write(offTime);			
		}
	}
	
	/**
	 * モーション単位設定
	 */
	@Opcode(sequence={GS_CODE,0x50})
	public class MotionUnits extends Command2 {
		 
		public final int x;
		public final int y;
		
		public MotionUnits(InputStream in) throws IOException {
			checkSequence(in);
			// x is read before y, and output writes them in that same order.
			x = in.read();
			y = in.read();
		}
		
		public MotionUnits() {
			x = 180;
			y = 180;
		}
		
		public MotionUnits(int x, int y) {
			this.x = x;
			this.y = y;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(x);
			out.write(y);			
		}
		
	}
	
	/**
	 * 左マージン設定
	 */
	@Opcode(sequence={GS_CODE,0x4C})
	public class LeftMargin extends Command2 {

		public final int position;
		
		public LeftMargin(InputStream in) throws IOException {
			checkSequence(in);
			int value = in.read();
			// Same two-byte little-endian decoding as AbsolutePosition.
			value += 0x100 * in.read();
			position = value;			
		}

		public LeftMargin(int position) {
			this.position = position;			
		}
	
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			// Encoded low byte first, like AbsolutePosition.
			int d0 = position % 256;
			int d1 = position / 256;			
			out.write(d0); out.write(d1);
		}
	}	
	
	/**
	 * 印字領域幅設定
	 */
	@Opcode(sequence={GS_CODE,0x57})
	public class PrintWidth extends Command2 {

		public final int width;
		
		public PrintWidth(InputStream in) throws IOException {
			checkSequence(in);
			int value = in.read();
			// Little-endian pair: bytes 0 and 2 give a width of 512.
			value += 0x100 * in.read();
			width = value;			
		}

		public PrintWidth(int width) {
			this.width = width;			
		}
	
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			// Written low byte first, so 512 is sent as 0 then 2.
			int d0 = width % 256;
			int d1 = width / 256;			
			out.write(d0); out.write(d1);
		}
	}	
	
	/**
	 * スムージング特性設定
	 */
	@Opcode(sequence={GS_CODE,0x62})
	public class Smoothing extends Command2 {
		
		public final boolean active;
		
		public Smoothing(InputStream in) throws IOException {
			checkSequence(in);
			// Only bit 0 of the parameter is used; output sends 1 or 0.
			active = (in.read()&0x01) != 0;
		}

		public Smoothing() {
			active = true;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(active ? 1:0);
		}
	}
	

	/**
	 * bit0,1を上、下に表示。
	 */
	@Opcode(sequence={GS_CODE,0x48})
	public class HriPositionCommand extends Command2 {
		
		public HriPosition position;
		
		public HriPositionCommand(InputStream in) throws IOException {
			checkSequence(in);
			// The enum's forValue returns null for a byte outside its two ranges, leaving position
			// null.
			position = HriPosition.forValue(in.read());
		}

		public HriPositionCommand(HriPosition position) {
			this.position = position;
		}
		
		public HriPositionCommand() {
			this(HriPosition.LOWER_2);
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(position.value);
		}
	}
	
	/**
	 * HRIフォント設定
	 */
	@Opcode(sequence={GS_CODE,0x66})
	public class HriFontCommand extends Command2 {
		
		public Font2 font;
		
		public HriFontCommand(InputStream in) throws IOException {
			checkSequence(in);
			// Resolved through Font2.fromValue; output sends font.value.
			font = Font2.fromValue(in.read());
		}

		public HriFontCommand(Font2 font) {
			this.font = font;
		}
		
		public HriFontCommand() {
			this(Font2.FONT_A_0);
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(font.value);
		}
	}
	
	/**
	 * 文字サイズ
	 */
	@Opcode(sequence={GS_CODE,0x21})
	public class CharacterSize extends Command2 {
		public int widthMagnification;
		public int heightMagnification;
		
		public CharacterSize(InputStream in) throws IOException {
			checkSequence(in);
			int value = in.read();
			// High nibble is width and low nibble is height, each stored minus one. Byte 0x12
			// decodes to width 2 and height 3, and the & 0x07 mask caps each at 8.
			widthMagnification = ((value >> 4) & 0x07) + 1;
			heightMagnification = (value & 0x07) + 1;			
		}
				
		public CharacterSize(int widthMag, int heightMag) {
			this.widthMagnification = widthMag;
			this.heightMagnification = heightMag;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			// Inverse of the parser: width 2 and height 3 give (1 << 4) | 2 = 0x12, so each
			// magnification must be 1 to 8.
			int value = (widthMagnification-1) << 4;
			value |= heightMagnification-1;
			out.write(value);			
		}
	}

	/**
	 * バーコード幅
	 */
	@Opcode(sequence={GS_CODE,0x77})
	public class BarcodeWidth extends Command2 {

		public final int width;
		
		public BarcodeWidth(InputStream in) throws IOException {
			checkSequence(in);
			// One byte, so widths round-trip only within 0 to 255.
			width = in.read();
		}
		
		public BarcodeWidth(int width) {
			this.width = width;
		}
		
		@Override
		public void output(OutputStream out)
				throws IOException {
			super.output(out);
			out.write(width);
		}
	}

	/**
	 * バーコード高さ設定
	 */
	@Opcode(sequence={GS_CODE,0x68})
	public class BarcodeHeight extends Command2 {

		public final int height;
		
		public BarcodeHeight(InputStream in) throws IOException {
			checkSequence(in);
			// One byte, so heights round-trip only within 0 to 255.
			height = in.read();
		}
		
		public BarcodeHeight(int height) {
			this.height = height;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(height);
		}
	}
	
	/**
	 * バーコード印刷。文字コード自動判別はなく、EscPos文字で送る。
	 */
	@Opcode(sequence={GS_CODE,0x6B})	
	public class Barcode extends Command2 {

		public final BarcodeType kind;
		public String data;
		
		public Barcode(InputStream in) throws IOException {
			checkSequence(in);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The type byte decides the data layout through kind.group: false means the data ends
			// with a zero byte, true means a length byte precedes the data.
			kind = BarcodeType.fromValue(in.read());
			if (!kind.group) {
				for (;;) {
					int value = in.read();
					// At end of stream the constructor returns before data is assigned, so data
					// stays null.
					if (value < 0) return;
					if (value == 0) break;
					bytes.write(value);
				}
			} else if (kind.group) {
				// The length byte gives the count, and exactly that many bytes are read.
				int len = in.read();
				for (int i = 0; i < len; i++) bytes.write(in.read());
			} else {
				data = null;
				throw new InternalError();
			}
			// ISO8859_1 maps every byte 0 to 255 to one char, so output's getBytes recovers the
			// same bytes.
			data = new String(bytes.toByteArray(),"ISO8859_1");
		}
		
		public Barcode(BarcodeType kind, String data) {
			this.kind = kind;
			this.data = data;
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(kind.value);
			// Chars above 255 cannot be encoded in ISO8859_1 and are replaced during the
			// conversion.
			byte bytes[] = data.getBytes("ISO8859_1");
			if (!kind.group) {
				for (byte b: bytes) out.write(b);
				// The zero byte terminates the data, matching the parser's stop condition.
				out.write(0);
			} else if (kind.group) {
				// Length-prefixed form: one count byte, then the data bytes.
				out.write(bytes.length);
				for (byte b: bytes) out.write(b);				
			} else {
				throw new InternalError();
			}
		}
	}
	

	/**
	 * 用紙カットコマンド
	 *
	 */
	@Opcode(sequence={GS_CODE,0x56})	
	public class PaperCut extends Command2 {

		public CutMode cut;
		// Stays null when the cut mode carries no feed byte, and output relies on that null to
		// skip it.
		public Integer feed=null;
		
		public PaperCut(InputStream in) throws IOException {
			checkSequence(in);
			cut = CutMode.fromValue(in.read());
			// The extra feed byte is present only for modes whose feed flag is set.
			if (cut.feed) {
				feed = in.read();
			}
		}
		
		public PaperCut(CutMode cut) {
			this.cut = cut;
			// Rejects feed modes here; the two-argument constructor rejects non-feed modes, so
			// feed is non-null exactly when cut.feed is true.
			if (cut.feed) throw new IllegalArgumentException();
		}

		public PaperCut(CutMode cut, int feed) {
			this.cut = cut;
			this.feed = feed;
			if (!cut.feed) throw new IllegalArgumentException();			
		}

		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(cut.value);
			// Writes the feed byte only when present, matching what the parser consumed.
			if (feed != null) out.write(feed);
		}
	}
	

	@Opcode(sequence={GS_CODE,0x72})	
	public class TransmitStatus extends Command2 {
		// There is no constructor without a stream, so this command is only obtained by parsing.
		public int value;

		public TransmitStatus(InputStream in) throws IOException {
			checkSequence(in);
			value = in.read();
		}
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(value);
		}
	}

	/**
	 * ブロックラスタ
	 *
	 */
	@Opcode(sequence={GS_CODE,0x76,0x30})	
	public class RasterImage extends Command2 {
		
		public final int mode;
		public final int width;
		public final int height;
		public final byte bytes[];
		 
		// Layout is the mode byte, width low and high, height low and high, then width × height
		// data bytes. With width 2 and height 3, six data bytes are read.
		public RasterImage(InputStream in) throws IOException {
			checkSequence(in);
			mode = in.read();
			int value = in.read();
			value += 256 * in.read();
			this.width = value;
			int hl = in.read();
			hl += 256 * in.read();
			this.height = hl;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Counts down width × height reads, one per image byte.
			for (int i = width*height; i > 0; i--) bytes.write(in.read());
			this.bytes = bytes.toByteArray();
		}
		
		public RasterImage(int mode, int width, int height, byte []data) {
			// The array length must equal width × height. The array is stored, not copied, so
			// later changes by the caller show up in output.
			if (data.length != width * height) throw new IllegalArgumentException();
			this.mode = mode;
			this.width = width;
			this.height = height;
			this.bytes = data; 
		}
		
		// Fully qualified because this inner class shadows the package-level RasterImage. Width is
		// taken from that image's bytes per row.
		public RasterImage(int mode, com.cm55.escpos.RasterImage image) {
			this.mode = mode;
			this.width = image.getBytesPerRow();
			this.height = image.getPixelHeight();
			this.bytes = image.getImageData();
		}

		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(mode);
			out.write(width % 256);
			out.write(width / 256);
			out.write(height % 256);
			out.write(height / 256);
			for (byte value: bytes) {
				// Converts the signed byte to 0 to 255, so byte -1 is written as 255.
				int value2 = value & 0xFF;
				out.write(value2);	
			}
		}
		
		@Override
		public String toString() {
			// Prints one text line per image row, with width hex values per line, after a header
			// of mode, width and height.
			Class<?> clazz = getClass();
			StringBuilder buf = new StringBuilder();
			int ptr = 0;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int value = bytes[ptr++]; value &= 0xFF;
					buf.append(String.format("%02XH,", value));
				}
				buf.append("\n");
			}
			return clazz.getSimpleName()+" "+mode+", "+width+", "+height+"\n"+buf.toString();
		}	
	}
	
	/**
	 * 漢字モードキャンセル
	 *
	 */
	@Opcode(sequence={FS_CODE, 0x2E})
	public class CancelKanjiMode extends Command2 {
		
		// Parsing only consumes the two-byte opcode; there are no parameters.
		public CancelKanjiMode(InputStream in) throws IOException {
			checkSequence(in);
		}
		
		public CancelKanjiMode() {			
		}
		
	}
	
	/**
	 * 漢字コード選択
	 *
	 */
	@Opcode(sequence={FS_CODE, 0x43})
	public class KanjiCodeSelect extends Command2 {
		
		public KanjiCodeSet codeSet;

		public KanjiCodeSelect(InputStream in) throws IOException {
			checkSequence(in);
			// Parameter byte used as a KanjiCodeSet ordinal, so only 0 or 1 index successfully.
			codeSet = KanjiCodeSet.values()[in.read()];
		}
		
		public KanjiCodeSelect() {
			codeSet = KanjiCodeSet.SJIS;
		}	
		
		@Override
		public void output(OutputStream out) throws IOException {
			super.output(out);
			out.write(codeSet.ordinal());
		}
	}
	
	/**
	 * 未処理のバイト
	 *
	 */
	public class UnparsedBytes extends Command2 {		
		/**
		 * Holds the bytes that follow an unrecognized prefix, collected with the same
		 * stop-at-control-byte rule as RawData.
		 */
		public byte bytes[];
		public UnparsedBytes(InputStream in) throws IOException {
			// Consumes the prefix declared on the runtime subclass's @Opcode, so it needs an
			// annotated subclass such as EscData.
			checkSequence(in);			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			for (;;) {
				// Pushes back the terminating control byte via reset, so the stream must support
				// mark.
				in.mark(1); 
				int value = in.read();
				if (value < 0) break;
				if (value < 32) {
					in.reset();
					break;					
				}
				output.write(value);
			}
			bytes = output.toByteArray();
		}
		
		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append(getClass().getSimpleName()+" ");
			for (byte b: bytes) {
				// Masks the sign so each byte is described as 0 to 255.
				int v = b; v &= 0xFF;
				buf.append(describeByte(v)+", ");
			}
			return buf.toString();
		}
	}
	
	/**
	 * Escは接頭辞のためOpcodeではない。
	 *
	 */
	@Opcode(sequence={ESC_CODE})
	public class EscData extends UnparsedBytes {
		// Consumes only the ESC byte; everything after it up to the next control byte goes into
		// bytes.
		public EscData(InputStream in) throws IOException { super(in);}
	}

	/**
	 * Gsは接頭辞のためOpcodeではない。
	 *
	 */
	@Opcode(sequence={GS_CODE})
	public class GsData extends UnparsedBytes {
		// Consumes only the GS byte, then gathers the following non-control bytes.
		public GsData(InputStream in) throws IOException { super(in);}
	}

	/**
	 * Fsは接頭辞のためOpcodeではない。
	 *
	 */
	@Opcode(sequence={FS_CODE})
	public class FsData extends UnparsedBytes {
		// Consumes only the FS byte, then gathers the following non-control bytes.
		public FsData(InputStream in) throws IOException { super(in);}
	}
	
	/**
	 * Empty hook that subclasses may override; this class itself does nothing with the flag.
	 */
	protected void setPending(boolean pending) {
	}
	
	
	/**
	 * An array of a generic Class type cannot be created directly, hence the raw array and the
	 * suppressed warning. RawData and UnparsedBytes are not listed.
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends Command2> commandClasses[] = new Class[] {
		HorizontalTab.class,
		EscData.class,
		SelectCharset.class,
		SelectCodeTable.class,		
		PaperNearEndSignal.class,
		PaperEndStop.class,
		SelectPeripheral.class,
		GsData.class,
		FsData.class,
		PrintAndFeed.class,		
		MotionUnits.class,
		LeftMargin.class,
		PrintWidth.class,
		CancelKanjiMode.class,
		Smoothing.class,		
		HriPositionCommand.class,
		HriFontCommand.class,
		SelectFont.class,		
		KanjiCodeSelect.class,
		CharacterSize.class,
		Emphasis.class,
		BarcodeWidth.class,
		BarcodeHeight.class,
		Barcode.class,
		PaperCut.class,
		LineFeed.class,		
		TransmitStatus.class,
		AbsolutePosition.class,
		RasterImage.class,
		Pulse.class,
	};
	
	/**
	 * Example results: 10 gives "LF", 65 gives "'A'", and 200 gives "0xc8". Control codes are
	 * checked first, so any value that ControlCode knows wins over the other two cases.
	 */
	public static String describeByte(int value) {
		ControlCode controlCode = ControlCode.forValue(value);
		if (controlCode != null) return controlCode.toString();
		// Printable ASCII runs from 32 up to but not including 127, and such values are shown
		// quoted.
		if (value >= 32 && '\177' > value) return "'"+(char)(value)+"'";
		// Every other value is shown as lowercase hex without padding.
		return "0x"+Integer.toHexString(value);	
	}
	
	
	
}
