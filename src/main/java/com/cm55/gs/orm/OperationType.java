package com.cm55.gs.orm;

/** 操作種別 */
public enum OperationType {
  /** 挿入 */
  INSERT, 
  
  /** 更新 */
  UPDATE, 
  
  /** 削除 */
  DELETE
}
