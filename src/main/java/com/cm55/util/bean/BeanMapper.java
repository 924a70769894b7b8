/*
 * Wraps the external-to-internal name map, which is built once when the mapper is constructed, for
 * a single bean class. It exposes both name lists and converts value maps keyed by external names.
 */
package com.cm55.util.bean;

import com.cm55.util.Pair;

import java.util.Map;
import java.util.Map.Entry;

/**
 * Java ビーンの内部命名規則と外部命名規則の変換。
 */
public class BeanMapper {

	private Class<?> clazz;
	private Map<String, String> extToIntNames;
	
	public BeanMapper(Class<?> clazz) {
		this.clazz = clazz;
		// Throws at construction if the class breaks any attribute rule.
		extToIntNames = AttributeMap.scanAttributes(clazz);    
	}

	/**
	 * The two arrays line up by index: extNames[i] corresponds to intNames[i]. Their order follows
	 * HashMap iteration order and is not sorted.
	 */
	public Pair<String[], String[]> splitNames() {
		String[] extNames = new String[extToIntNames.size()];
		String[] intNames = new String[extToIntNames.size()];
		int index = 0;
		for (Entry<String,String> e: extToIntNames.entrySet()) {
			extNames[index] = e.getKey();
			intNames[index] = e.getValue();
			index++;
		}
		return new Pair<String[], String[]>(extNames, intNames);
	}
	
	public <T> Map<String, T> mapValues(Map<String, T> valueMap) {
		return AttributeMap.convert(valueMap, extToIntNames);
	}
}
