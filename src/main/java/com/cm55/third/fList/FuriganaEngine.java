/*
 * Gets furigana by writing the collected names to a Windows-31J CSV file, launching the given
 * executable on that file, and later reading the executable's "_New" output back into furiganaMap.
 * The shared state is process, csvFile and convertedFile. Calls must go in order: execute starts
 * the process, checkFinished is polled until it returns true (which imports the results), and only
 * then is toFurigana used.
 */
package com.cm55.third.fList;

import com.cm55.util.CsvParser;
import com.cm55.util.Persistent;
import com.cm55.util.furigana.FuriganaGenerator;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;

/**
 * fListを使用してふりがなを取得する。
 *
 */
public class FuriganaEngine extends FuriganaGenerator {

	private static final Logger log = LoggerFactory.getLogger(FuriganaEngine.class);

	/**
	 * Non-null only while a launched process has not yet been seen to finish by checkFinished.
	 */
	protected Process process;

	protected File csvFile;
	protected File convertedFile;

	/**
	 * fListを実行する。tempFileに氏名を書き込み、
	 *
	 * {exeFile} {tempFile} を実行しfListに解析させる。
	 * {tempFile (_Newを付加)}に結果が出力される。
	 *
	 * @param exeFile fList.exeのファイル位置
	 * @param tempFile 氏名を書き込むCSVファイル（Windows-31J）
	 * @return 起動したfListのプロセス
	 * @throws IOException
	 */
	public Process execute(File exeFile, File tempFile) throws IOException {
		if (log.isTraceEnabled())
			log.trace("execute " + exeFile + ", " + tempFile);

		endPreparation();
		if (log.isTraceEnabled()) {
			log.trace("partsList ...");
			for (String n:partList) log.trace("  ["+n+"]");
		}
		
		// createCsv reads csvFile and also derives convertedFile from it, so this assignment must
		// come before the call.
		csvFile = tempFile;
		createCsv();

		if (log.isTraceEnabled()) log.trace("getRuntime().exec");
		// The executable and file are passed as separate array elements, so a path containing
		// spaces reaches it as one argument.
		process = Runtime.getRuntime().exec(new String[] { exeFile.toString(), tempFile.toString() });
		return process;
	}

	public File getConvertedFile() {
		return convertedFile;
	}

	/**
	 * CSV書き込み
	 */
	protected void createCsv() throws IOException {
		if (log.isTraceEnabled())
			log.trace("FList#createCSV ...");
		// The header "氏名" comes first and readResults skips it again. Names that appear twice in
		// partList are written twice.
		PrintStream o = new PrintStream(csvFile, "Windows-31J");
		try {
			// まず固定のやつを出力
			o.println("氏名");

			// 氏名リストをCSVファイルに出力。重複があるので注意
			for (String name : partList) {
				o.println(name);
			}
		} finally {
			o.close();
		}
		String fileName = csvFile.toString();
		int extPos = fileName.lastIndexOf('.');
		// The output name gets "_New" inserted before the last dot, e.g. "names.csv" becomes
		// "names_New.csv". The path must contain a dot, otherwise lastIndexOf gives -1 and
		// substring throws.
		fileName = fileName.substring(0, extPos) + "_New" + fileName.substring(extPos);
		convertedFile = new File(fileName);
		// Removes any output left from an earlier run, so readResults cannot pick up stale
		// results.
		convertedFile.delete(); // 念のために削除
	}

	/**
	 * fListプロセスが終了しているかを返す。
	 *
	 * @return 終了していればtrue
	 * @throws IOException
	 */
	public boolean checkFinished() throws IOException {
		if (process == null)
			return true;
		try {
			// exitValue throws IllegalThreadStateException while the process is still running, so
			// reaching the next line means it has ended.
			process.exitValue(); // これで例外が出なければ終了している
		} catch (Exception e) {
			return false;
		}
		// Cleared before reading, so any later call returns true straight away without reading the
		// deleted files again.
		Process finished = process;
		process = null;
		finished.getOutputStream().close();
		finished.getInputStream().close();
		finished.getErrorStream().close();
		readResults();
		return true;
	}

	@Override
	public String toFurigana(String name) {
		// The check runs only when assertions are enabled, and it flags lookups made while the
		// process is still running.
		assert (process == null);
		return super.toFurigana(name);
	}

	/**
	 * 変換されたCSVファイルから結果をふりがなMapに取り込む
	 *
	 * @throws IOException
	 */
	protected void readResults() throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(convertedFile), "Windows-31J"));
		try {
			r.readLine(); // ヘッダを読み飛ばす
			String line;
			while ((line = r.readLine()) != null) {
				String[] s = CsvParser.splitCsvLine(line);
				// The name may be in either column, so both orders are tried against the existing
				// keys. The matching column becomes the key and the other column becomes the
				// value.
				if (furiganaMap.containsKey(s[0])) {
					if (log.isTraceEnabled())
						log.trace(s[0] + "->" + s[1]);
					furiganaMap.put(s[0], s[1]);
				} else if (furiganaMap.containsKey(s[1])) {
					if (log.isTraceEnabled())
						log.trace(s[1] + "->" + s[0]);
					furiganaMap.put(s[1], s[0]);
				} else
					System.err.println("?????");
			}
		} finally {
			// Both temporary files are deleted even if reading or parsing fails.
			csvFile.delete();
			convertedFile.delete();
		}
	}

	@Persistent
	public static class Preference implements Serializable {
		private static final long serialVersionUID = 1L;
		public File fListFile;
	}
}
