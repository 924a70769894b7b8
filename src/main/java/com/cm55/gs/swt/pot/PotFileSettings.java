/*
 * A serializable holder that pairs a data file with its index file.
 */
package com.cm55.gs.swt.pot;

import java.io.File;
import java.io.Serializable;

/**
 * データファイルとインデックスファイルの設定
 */
public class PotFileSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public File dataFile;
    
    public File indexFile;

}
