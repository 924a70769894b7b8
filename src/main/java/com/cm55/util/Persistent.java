package com.cm55.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 永続化デスクリプタ
 * 
 * クラスに指定する。
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Persistent {

	/**
	 * @return パーシスト不要。つまりnull保存か、あるいは最初の永続化時にnullだったらそのまま
	 */
	boolean optional() default false;
}
