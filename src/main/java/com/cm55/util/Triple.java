package com.cm55.util;

import java.util.Objects;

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
		return Objects.hashCode(first) + Objects.hashCode(second) + Objects.hashCode(third);
	}

	@Override
  public boolean equals(Object o) {
		if (!(o instanceof Triple)) return false;
		@SuppressWarnings("unchecked")
		Triple<T,S,R> that = (Triple<T,S,R>)o;
		if (!Objects.equals(that.first, first)) return false;
		if (!Objects.equals(that.second, second)) return false;
		if (!Objects.equals(that.third, third)) return false;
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
