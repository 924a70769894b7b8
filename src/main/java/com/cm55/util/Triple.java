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
	public T first;

	/** 二つ目のデータ */
	public S second;

	/** 三つ目のデータ */
	public R third;

	/**
	 * コンストラクタ
	 * @param t 一つ目のデータ
	 * @param s 二つ目のデータ
	 * @param r 三つ目のデータ
	 */
	public Triple(T t, S s, R r) {
		this.first = t;
		this.second = s;
		this.third = r;
	}

	/**
	 * 各データのhashCodeを加えたものをこのハッシュコードとします。
	 */
	@Override
  public int hashCode() {
		return first.hashCode() + second.hashCode() + third.hashCode();
	}

	@Override
  public boolean equals(Object o) {
		if (!(o instanceof Triple)) return false;
		@SuppressWarnings("unchecked")
		Triple<T,S,R> that = (Triple<T,S,R>)o;
		if (!that.first.equals(first)) return false;
		if (!that.second.equals(second)) return false;
		if (!that.third.equals(third)) return false;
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
