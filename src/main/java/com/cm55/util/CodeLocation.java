/*
 * Finds the URL a class was loaded from by going through its protection domain and code source,
 * and whereAmI applies this to its own class.
 */
package com.cm55.util;

import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 * {@link #locationOf}でクラスの「位置」を求めることができます。
 */
public class CodeLocation {
	
	private static final Logger log = LoggerFactory.getLogger(CodeLocation.class);
	
	/**
	 * 自分のいる場所を求めます。
	 */
	public static URL whereAmI() {		
		return locationOf(CodeLocation.class);
	}
	
	/**
	 * クラスの位置を求めます。
	 */
	public static URL locationOf(Class<?> type) {
    // Stays null when the class has no protection domain or no code source, so callers must handle
    // a null result.
    URL location = null;      
    ProtectionDomain pd = type.getProtectionDomain();
    if (pd != null) {
      CodeSource codesource = pd.getCodeSource();
      if (codesource != null) 
        location = codesource.getLocation();
    }    
    if (log.isTraceEnabled()) 
      log.trace("whereAmI "+type.getName()+" location:"+location);
    return location;	  
	}
	
}
