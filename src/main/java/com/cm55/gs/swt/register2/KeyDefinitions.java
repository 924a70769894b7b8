/*
 * Holds a two-way binding between register functions and keys, stored only as a
 * function-code-to-key-code map and persisted through Java serialization. The constructor fills
 * the map from the static default table. bind later moves keys between functions, while getKey,
 * getKeyOrDefault and getKeys read the map directly. The key-to-function direction is derived:
 * getFunction and bind rebuild keyToFunc from funcToKey before each use, so it never needs to
 * survive serialization, and bind discards it after every change.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.KeyCode;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * キーバインディング
 */
@Persistent
public class KeyDefinitions implements Serializable {
  
  private static final Logger log = LoggerFactory.getLogger(KeyDefinitions.class);
  
  private static final long serialVersionUID = 1L;

  /**
   * コンストラクタ
   */
  public KeyDefinitions() {
    
    // デフォルトのバインディングに基づくマッピングを定義する。
    
    HashSet<Integer> funcSet = new HashSet<>();
    // These two sets exist only for the asserts below, which check that the default table names no
    // function or key twice; with assertions off, a duplicated function would simply let the later
    // entry win in put.
    HashSet<Integer> keySet = new HashSet<>();
    
    // Replaces the map created by the field initializer, which has already run before the
    // constructor body.
    funcToKey = new HashMap<>();
    
    for (KeyBinding slot: bindings) {
      int funcNo = slot.func.code;
      int keyCode = slot.key.keyCode;
      assert !funcSet.contains(funcNo);
      assert !keySet.contains(keyCode);
      
      funcSet.add(funcNo);
      keySet.add(keyCode);
      
      funcToKey.put(funcNo, slot.key.keyCode);
    }
  }

  /**
   * 機能-キーマッピング。シリアライザブル
   */
  private HashMap<Integer, Integer> funcToKey = new HashMap<>();  
  
  /**
   * キー-機能のマッピングを作成する。 これはシリアライザブルではない。これは必要な度に、funcToKeyから作成される。
   */
  private transient HashMap<Integer, Integer> keyToFunc = new HashMap<>();
  
  /**
   * Inverts funcToKey into a fresh map. The constructor and bind keep each key code on at most one
   * function, so for mappings built through them the inversion loses no entry.
   */
  private void rebuildReverseMap() {
    keyToFunc = new HashMap<>();
    for (Iterator<Map.Entry<Integer, Integer>> it = funcToKey.entrySet().iterator(); it.hasNext();) {
      Map.Entry<Integer, Integer> e = it.next();
      keyToFunc.put(e.getValue(), e.getKey());
    }  
  }
  
  /**
   * 指定されたレジスタ機能に関連づけられたキーを返す。
   * 
   * @param regFunc
   *          レジスタ機能
   * @return キー。指定された機能に関してバインドが存在しない場合は、null
   */
  public KeyCode getKey(RegisterFunction regFunc) {
    
    Integer value = funcToKey.get(regFunc.code);
    // null means no binding; callers that need a fallback use getKeyOrDefault instead.
    if (value == null) return null;     
    return KeyCode.fromKeyCode(value);
  }
  
  /**
   * 指定されたレジスター機能に関連づけられたキーを返す。機能が無い場合は指定されたデフォルトキー
   * 
   * @param regFunc
   *          レジスタ機能
   * @param defKey
   *          デフォルトキー
   * @return キー
   */
  public KeyCode getKeyOrDefault(RegisterFunction regFunc, KeyCode defKey) {
    
    Integer value = funcToKey.get(regFunc.code);
    if (value == null) return defKey;
    return KeyCode.fromKeyCode(value);
  }
  
  /**
   * 指定されたレジスタ機能に関連づけられたキーを配列で返す
   * @param regFuncs
   * @return
   */
  public KeyCode[] getKeys(RegisterFunction... regFuncs) {
    // The result is parallel to regFuncs: an unbound function leaves null at its index.
    KeyCode[] result = new KeyCode[regFuncs.length];
    for (int i = 0; i < regFuncs.length; i++) result[i] = getKey(regFuncs[i]);
    return result;
  }

  /**
   * 指定されたキーに割り当てられた機能を返す。
   * 
   * @param key
   * @return 機能。このキーに対して割り当てられていない場合はnull
   */
  public RegisterFunction getFunction(KeyCode key) {
    
    // Rebuilt on every call because bind sets keyToFunc to null and deserialization leaves the
    // transient field null.
    rebuildReverseMap();
    
    Integer value = keyToFunc.get(key.keyCode);
    if (value == null) return null;
    return RegisterFunction.fromCode(value);
  }
  
  /**
   * REGISTER_FUNCTIONとKEY_CODEをバインドする。
   * ここで、いずれかがnullだとキーコードに結び付けられていたレジスタファンクションが消失する。
   * @param func レジスタファンクション
   * @param key キーコード
   */
  public void bind(RegisterFunction func, KeyCode key) {
    
    if (log.isTraceEnabled())  log.trace("bind "+func+", "+key);

    // At least one argument is required; passing both as null throws.
    if (func == null && key == null) throw new NullPointerException();
    
    if (key != null) {
      
      // 既存のバインディングがあれば削除する
      rebuildReverseMap();
      // Example with the defaults: bind(GOODS_SELECT, F1) finds CUSTOMER_SELECT on F1 and removes
      // it, then maps GOODS_SELECT to F1. That put also replaces GOODS_SELECT's previous key F5,
      // so both F5 and CUSTOMER_SELECT end up unbound.
      Integer funcValue = keyToFunc.get(key.keyCode);
      if (funcValue != null) {                 
        funcToKey.remove(funcValue);
      }
      
      // With func null, the key is only freed from its old function and bound to nothing.
      if (func != null) funcToKey.put(func.code, key.keyCode);
    }
    else {            
      // キーがnull
      assert func != null;
      // A null key unbinds the function; removing a function that has no binding changes nothing.
      funcToKey.remove(func.code);
    }
    
    // The reverse map is stale after any change; dropping it forces the next reader to rebuild it.
    keyToFunc = null;
  }
  
  /**
   * デフォルト設定
   */
  private static class KeyBinding {
    private RegisterFunction func;
    private KeyCode key;    
    
    private KeyBinding(RegisterFunction func, KeyCode key) {
      this.func = func;
      this.key = key;
    }
  }
  
  /**
   * Each function and each key appears once here; the constructor relies on this, and checks it
   * only by assert.
   */
  private static final KeyBinding[] bindings = new KeyBinding[] {
    new KeyBinding(RegisterFunction.ESCAPE, KeyCode.ESC), 
    new KeyBinding(RegisterFunction.ENTER, KeyCode.ENTER),
    new KeyBinding(RegisterFunction.ENTER2, KeyCode.KEYPAD_ENTER),
    new KeyBinding(RegisterFunction.CUSTOMER_SELECT, KeyCode.F1),
    new KeyBinding(RegisterFunction.RECEIVE_BY_METHOD, KeyCode.F2), 
    new KeyBinding(RegisterFunction.CHANGE_ALL_METHOD, KeyCode.F3),
    new KeyBinding(RegisterFunction.CREDIT_SALE, KeyCode.F4), 
    new KeyBinding(RegisterFunction.GOODS_SELECT, KeyCode.F5), 
    new KeyBinding(RegisterFunction.GOODS_INFO, KeyCode.F6), 
  
    new KeyBinding(RegisterFunction.CHANGE_ITEM_PRICE, KeyCode.F7), 
    new KeyBinding(RegisterFunction.ITEM_COUNT_INPUT, KeyCode.F8), 
    new KeyBinding(RegisterFunction.CHANGE_DISCOUNT_RATE, KeyCode.F9), 
    new KeyBinding(RegisterFunction.CHANGE_DISCOUNT_PRICE, KeyCode.F10), 
    new KeyBinding(RegisterFunction.ENSURE_SUBTOTAL, KeyCode.F11), 
    new KeyBinding(RegisterFunction.TOGGLE_RETURN_MODE, KeyCode.F12), 
        
    new KeyBinding(RegisterFunction.DELETE_ONE_ITEM, KeyCode.DELETE), 
    new KeyBinding(RegisterFunction.DELETE_ALL_ITEMS, KeyCode.HOME), 
    new KeyBinding(RegisterFunction.MANKEN, KeyCode.INSERT), 

    new KeyBinding(RegisterFunction.PREVIOUS_LINE, KeyCode.ARROW_UP), 
    new KeyBinding(RegisterFunction.NEXT_LINE, KeyCode.ARROW_DOWN), 
    new KeyBinding(RegisterFunction.SUSPEND_SESSION, KeyCode.PAUSE), 
    new KeyBinding(RegisterFunction.AKNOWREDGMENT, KeyCode.END), 
    new KeyBinding(RegisterFunction.OPEN_DRAWER, KeyCode.PAGE_DOWN), 
    new KeyBinding(RegisterFunction.HELP, KeyCode.PAGE_UP),    
  };

}
