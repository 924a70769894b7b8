package com.cm55.util;

/**
 * 三つ組データ。
 *
 * @param <T> 一つ目のデータの型
 * @param <S> 二つ目のデータの型
 * @param <R> 三つ目のデータの型
 */
public class Triple<T,S,R> {

	/** 一つ目のデータ */
	public T t;

	/** 二つ目のデータ */
	public S s;

	/** 三つ目のデータ */
	public R r;

	/**
	 * コンストラクタ
	 * @param t 一つ目のデータ
	 * @param s 二つ目のデータ
	 * @param r 三つ目のデータ
	 */
	public Triple(T t, S s, R r) {
		this.t = t;
		this.s = s;
		this.r = r;
	}

	/**
	 * 各データのhashCodeを加えたものをこのハッシュコードとします。
	 */
	@Override
  public int hashCode() {
		return t.hashCode() + s.hashCode() + r.hashCode();
	}

	@Override
  public boolean equals(Object o) {
		if (!(o instanceof Triple)) return false;
		@SuppressWarnings("unchecked")
		Triple<T,S,R> that = (Triple<T,S,R>)o;
		if (!that.t.equals(t)) return false;
		if (!that.s.equals(s)) return false;
		if (!that.r.equals(r)) return false;
		return true;
	}

	/**
	 * 三つ組文字列の型
	 */
	public static class StringTriple extends Triple<String,String,String> {
		public StringTriple(String t, String s, String r) {
			super(t,s,r);
		}
	}

}
