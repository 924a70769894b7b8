/*
 * Keeps window rectangles in a properties file inside the application data directory, keyed by a
 * caller-chosen string. The file is loaded once, on first use, into a static Properties object.
 * Each putBounds rewrites the whole file. Read and write failures are ignored, which leaves the
 * properties empty or the file unchanged.
 */
package com.cm55.gs.swt;

import com.cm55.gs.config.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.swt.graphics.Rectangle;

public class WindowState {

	private static final String BOUNDS_FILE = "wbounds.properties";
	/**
	 * Created on first access and shared by every later get and put.
	 */
	private static Properties properties;

	public static Rectangle getBounds(String key) {

		// プロパティをロード
		loadProperties();

		// キーでプロパティを取得
		String value = properties.getProperty(key);

		// プロパティ未定義ならnull
		if (value == null) return null;

		// 座標値を解析してみる
		// 区切り文字はカンマまたはs
		StringTokenizer st= new StringTokenizer(value, ",s");
		// Four integers are read in order: x, y, width, height. For example, "10,20,300,200"
		// becomes Rectangle(10,20,300,200).
		int[] values = new int[4];
		for (int i= 0; i < values.length; i++) {
			// Fewer than four tokens, or a non-numeric token, gives null; extra tokens are
			// ignored.
			if (!st.hasMoreTokens()) return null;
			try {
				values[i]= Integer.parseInt(st.nextToken());
			} catch (Exception ex) {
				return null;
			}
		}
		return new Rectangle(values[0], values[1], values[2], values[3]);
	}

	public static void putBounds(String key, Rectangle rect) {

		// プロパティをロード
		loadProperties();

		// キーでプロパティを設定
		properties.setProperty(key, rect.x + "," + rect.y + "," + rect.width + "," + rect.height);

		// 保存                              
		try (FileOutputStream out = new FileOutputStream(getFile())) {
			properties.store(out, null);
		} catch (IOException e) { // 保存に失敗しても無視する
		}
	}

	private static void loadProperties() {
		if (properties == null) {
			try {
				// The object is created before loading, so a failed read leaves it empty and the
				// file is not read again.
				properties= new Properties();
				try (FileInputStream in = new FileInputStream(getFile())) {
					properties.load(in);
				}
			} catch (IOException e) { // 読めなければ空のまま
			}
		}
	}

	private static File getFile() {
		// The file lives in AppContext.dataDir under a fixed name.
		return new File(AppContext.dataDir, BOUNDS_FILE);
	}
}
