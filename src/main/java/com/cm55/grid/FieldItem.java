/*
 * Describes a named item that is bound to a class together with optional user data. The name is
 * handled by NamedItem, and toString reads customClass, which therefore must be non-null.
 */
package com.cm55.grid;

/**
 * ユーザ定義コントロール項目。<br/>
 *
 */
public class FieldItem extends NamedItem {
	public Class customClass;
	
	public Object userData;
	
	/**
	 * コンストラクタ。
	 * @param varName 変数名
	 * @param customClass カスタムクラス
	 * @param userData ユーザデータ
	 */
	public FieldItem(String varName, Class customClass, Object userData) {
		this(varName, customClass);
		this.userData = userData;
	}

	/**
	 * コンストラクタ。
	 * @param varName 変数名
	 * @param customClass カスタムクラス
	 */
	public FieldItem(String varName, Class customClass) {
		super(varName);
		this.customClass = customClass;
	}

	@Override
	public String toString() {
		return "UDCustom " + name + "," + customClass.getSimpleName();
	}
	
}
