/*
 * Stores a year and month as a single month count, year * 12 + (month - 1). Adding months, taking
 * differences, ordering and equality are therefore plain integer arithmetic on serial. Year and
 * month are recovered by division and remainder, so month arithmetic carries into the year by
 * itself.
 */
package com.cm55.util;

import java.io.Serializable;
import java.util.Formatter;

/**
 * 年月値。
 * 加算や差分演算など。
 * Serializable可能である。
 * 
 *
 */
public class YearMonth implements Serializable, Comparable<YearMonth> {

	/** シリアル化可能 */
	private static final long serialVersionUID = 1;

	/** 現在年月 */
	public YearMonth() {
		this(new EDate().getYear(), new EDate().getMonth());
	}

	/** 通算月値。 YEAR * 12 + (MONTH-1)*/
	protected int serial;
	
	/** 通算月値による */
	public YearMonth(int serial) {
		this.serial = serial;
	}

	/** 日付の年月に相当 */
	public YearMonth(EDate date) {
		serial = date.getYear() * 12 + (date.getMonth() - 1);
	}

	/** 年、月による */
	public YearMonth(int year, int month) {
		// Example: 2010/03 gives 2010 * 12 + 2 = 24122. getYear returns 24122 / 12 = 2010, and
		// getMonth returns 24122 % 12 + 1 = 3.
		serial = year * 12 + (month - 1);	
	}
	
	public int getSerial() {
		return serial;
	}
	
	/** 
	 * 年
	 * @return 2005 西暦型 
	 */
	public int getYear() {
		return serial / 12;
	}

	/**
	 * @return 1..12 
	 */
	public int getMonth() {
		return serial % 12 + 1;
	}
	
	/** 月を加算する */
	public YearMonth plusMonths(int value) {
		// The carry is automatic: 2010/12 is serial 24131, plus 1 gives 24132, which reads as
		// 2011/01.
		return new YearMonth(serial + value);
	}

	/** 年を加算する */
	public YearMonth plusYears(int value) {
		return new YearMonth(serial + value * 12);
	}
	
	/** 初日取得 */
	public EDate getFirstDay() {
		return new EDate(getYear(), getMonth(), 1);
	}
	
	/** 月末取得 */
	public EDate getLastDay() {
		// Moves to the first of the next month and back one day, so 2012/02 gives 2012/03/01 minus
		// one day, which is 2012/02/29.
		return new EDate(getYear(), getMonth(), 1).plusMonths(1).plusDays(-1);
	}

	/** 月の差。this->thatまでの月数。this>thatならマイナス */
	public int monthsUntil(YearMonth that) {
		return that.serial - serial;
	}
	
	/** 月の差。that->this までの月数。this>thatならプラス */
	public int monthsSince(YearMonth that) {
		return serial - that.serial;
	}
	
	@Override
	public int compareTo(YearMonth that) {
		return serial - that.serial;
	}	
	
	@Override
	public String toString() {
		Formatter f = new Formatter();
		f.format("%04d/%02d", getYear(), getMonth());
		return f.toString();
	}

  @Override
  public int hashCode() {
    return serial;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof YearMonth)) return false;
    YearMonth that = (YearMonth)o;
    if (serial == that.serial) return true;    
    return false;
  }
}
