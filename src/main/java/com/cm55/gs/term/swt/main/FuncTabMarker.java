package com.cm55.gs.term.swt.main;

/**
 * 機能メニューのタブを示すマーカー
 */
public interface FuncTabMarker {
  
}
