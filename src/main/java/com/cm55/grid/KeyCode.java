package com.cm55.grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * キーに対する情報
 */
public enum KeyCode {
  ARROW_UP(0x01000001,   '\u0000', "\u2191", "上矢印キー"),
  ARROW_DOWN(0x01000002, '\u0000', "\u2193", "下矢印キー"),
  ARROW_LEFT(0x01000003, '\u0000', "\u2190", "左矢印キー"),
  ARROW_RIGHT(0x01000004,'\u0000', "\u2192", "右矢印キー"),
  
  PAGE_UP(0x01000005,    '\u0000', "PUp", "Page Up"),
  PAGE_DOWN(0x01000006,  '\u0000', "PDown", "Page Down"),
  HOME(0x01000007,       '\u0000', "Home"),
  END(0x01000008,        '\u0000', "End"),
  
  INSERT(0x01000009,     '\u0000', "Ins", "Insert"),
  F1(0x0100000a,         '\u0000', "F1"),
  F2(0x0100000b,         '\u0000', "F2"),
  F3(0x0100000c,         '\u0000', "F3"),
  F4(0x0100000d,         '\u0000', "F4"),
  F5(0x0100000e,         '\u0000', "F5"),
  F6(0x0100000f,         '\u0000', "F6"),
  F7(0x01000010,         '\u0000', "F7"),
  F8(0x01000011,         '\u0000', "F8"),
  F9(0x01000012,         '\u0000', "F9"),
  F10(0x01000013,        '\u0000', "F10"),
  F11(0x01000014,        '\u0000', "F11"),
  F12(0x01000015,        '\u0000', "F12"),
  F13(0x01000016,        '\u0000', "F13"),
  F14(0x01000017,        '\u0000', "F14"),
  F15(0x01000018,        '\u0000', "F15"),
  
  KEYPAD_MULTIPLY(0x0100002a, '*',  "P*",    "キーパッドの「＊」"),
  KEYPAD_ADD(0x0100002b,      '+',  "P+",    "キーパッドの「＋」"),
  KEYPAD_SUBTRACT(0x0100002d, '-',  "P-",    "キーパッドの「－」"),
  KEYPAD_DECIMAL(0x0100002e,  '.',  "P.",    "キーパッドの「．」"),
  KEYPAD_DIVIDE(0x0100002f,   '/',  "P/",    "キーパッドの「／」"),
  
  KEYPAD_0(0x01000030,  '0', "0", "キーパッドの「０」"),
  KEYPAD_1(0x01000031,  '1', "1", "キーパッドの「１」"),
  KEYPAD_2(0x01000032,  '2', "2", "キーパッドの「２」"),
  KEYPAD_3(0x01000033,  '3', "3", "キーパッドの「３」"),
  KEYPAD_4(0x01000034,  '4', "4", "キーパッドの「４」"),
  KEYPAD_5(0x01000035,  '5', "5", "キーパッドの「５」"),
  KEYPAD_6(0x01000036,  '6', "6", "キーパッドの「６」"),
  KEYPAD_7(0x01000037,  '7', "7", "キーパッドの「７」"),
  KEYPAD_8(0x01000038,  '8', "8", "キーパッドの「８」"),
  KEYPAD_9(0x01000039,  '9', "9", "キーパッドの「９」"),
  
  KEYPAD_EQUAL(0x0100003d,   '=',  "=",     "キーパッドの「＝」"),
  KEYPAD_ENTER(0x01000050,   '\u0000',  "Ent",  "キーパッドの「Enter」"),
  
  HELP(0x01000051,            '\u0000', "Help"),
  CAPS_LOCK(0x01000052,       '\u0000', "Caps", "Caps Lock"),
  NUM_LOCK(0x01000053,        '\u0000', "Num", "Num Lock"),
  SCROLL_LOCK(0x01000054,     '\u0000', "SLock", "Scroll Lock"),
  PAUSE(0x01000055,           '\u0000', "Pause"),
  BREAK(0x01000056,           '\u0000', "Break"),
  PRINT_SCREEN(0x01000057,    '\u0000', "PScr", "Print Screen"),
  
  BACKSPACE(0x8,              '\u0000', "Back", "Back Space"),
  ENTER(0xd,                  '\u0000', "Ent", "Enter"),
  DELETE(0x7f,                '\u0000', "Delete", "Delete"),
  ESC(0x1b,                   '\u0000', "Esc"),

  CHAR_0(0x0030, '0', "0", "キャラクタの「０」"),
  CHAR_1(0x0031, '1', "1", "キャラクタの「１」"),
  CHAR_2(0x0032, '2', "2", "キャラクタの「２」"),
  CHAR_3(0x0033, '3', "3", "キャラクタの「３」"),
  CHAR_4(0x0034, '4', "4", "キャラクタの「４」"),
  CHAR_5(0x0035, '5', "5", "キャラクタの「５」"),
  CHAR_6(0x0036, '6', "6", "キャラクタの「６」"),
  CHAR_7(0x0037, '7', "7", "キャラクタの「７」"),
  CHAR_8(0x0038, '8', "8", "キャラクタの「８」"),
  CHAR_9(0x0039, '9', "9", "キャラクタの「９」"),
  CHAR_DECIMAL(0x2e, '.', ".", "キャラクタの「．」"),

  CHAR_A(0x0061,       'A', "A"),
  CHAR_B(0x0062,       'B', "B"),
  CHAR_C(0x0063,       'C', "C"),
  CHAR_D(0x0064,       'D', "D"),
  CHAR_E(0x0065,       'E', "E"),
  CHAR_F(0x0066,       'F', "F"),
  CHAR_G(0x0067,       'G', "G"),
  CHAR_H(0x0068,       'H', "H"),
  CHAR_I(0x0069,       'I', "I"),
  CHAR_J(0x006a,       'J', "J"),
  CHAR_K(0x006b,       'K', "K"),
  CHAR_L(0x006c,       'L', "L"),
  CHAR_M(0x006d,       'M', "M"),
  CHAR_N(0x006e,       'N', "N"),
  CHAR_O(0x006f,       'O', "O"),
  CHAR_P(0x0070,       'P', "P"),
  CHAR_Q(0x0071,       'Q', "Q"),
  CHAR_R(0x0072,       'R', "R"),
  CHAR_S(0x0073,       'S', "S"),
  CHAR_T(0x0074,       'T', "T"),
  CHAR_U(0x0075,       'U', "U"),
  CHAR_V(0x0076,       'V', "V"),
  CHAR_W(0x0077,       'W', "W"),
  CHAR_X(0x0078,       'X', "X"),
  CHAR_Y(0x0079,       'Y', "Y"),
  CHAR_Z(0x007a,       'Z', "Z"),

  
  CHAR_HYPHEN(0x002d, '-', "-", "キャラクタの「-」"),

  ;
  
  public static final KeyCode[] FUNCTION_KEYS = new KeyCode[] {
    F1,    F2,  F3,  F4,  F5,  
    F6,  F7,  F8,  F9,  F10, F11,     
    F12, F13, F14, F15
  };
  
  public static final KeyCode[] TYPING_KEYS = new KeyCode[] {    
    CAPS_LOCK,
    
    ESC, CHAR_1,CHAR_2, CHAR_3, CHAR_4, CHAR_5, CHAR_6, CHAR_7, CHAR_8, CHAR_9, CHAR_0, CHAR_HYPHEN,
    CHAR_A, CHAR_B, CHAR_C, CHAR_D, CHAR_E, CHAR_F, CHAR_G, CHAR_H, CHAR_I, CHAR_J, CHAR_K,
    CHAR_L, CHAR_M, CHAR_N, CHAR_O, CHAR_P, CHAR_Q, CHAR_R, CHAR_S, CHAR_T, CHAR_U, CHAR_V,
    CHAR_W, CHAR_X, CHAR_Y, CHAR_Z,
    
    BACKSPACE, ENTER,
    

    CHAR_DECIMAL, PRINT_SCREEN, SCROLL_LOCK, PAUSE,    
    
    INSERT, DELETE, 
    
    HOME, END, 
    PAGE_UP, PAGE_DOWN, 
    
    ARROW_UP, ARROW_LEFT, ARROW_DOWN, ARROW_RIGHT,
    
    NUM_LOCK, KEYPAD_DIVIDE, KEYPAD_MULTIPLY, KEYPAD_SUBTRACT, 
    KEYPAD_7, KEYPAD_8, KEYPAD_9, 
    KEYPAD_4, KEYPAD_5, KEYPAD_6, 
    KEYPAD_1, KEYPAD_2, KEYPAD_3,
    KEYPAD_0, KEYPAD_DECIMAL, KEYPAD_ADD, KEYPAD_ENTER, KEYPAD_EQUAL,
    
    
    HELP, 
    BREAK
  };
  
  static {
    {
      Set<Integer> keySet = new HashSet<>();
      for (KeyCode key: values()) {
        if (keySet.contains(key.keyCode)) System.err.println("keyCode duplication:"+key.keyCode);
        keySet.add(key.keyCode);
      }
      if (keySet.size() != values().length) System.err.println("Something wrong!");
    }
    Set<KeyCode> set = new HashSet<>();
    for (KeyCode key: FUNCTION_KEYS) set.add(key);
    for (KeyCode key: TYPING_KEYS) set.add(key);
    for (KeyCode key: values()) {
      if (!set.contains(key)) System.err.println("Not contained:"+key.name());
    }
  }

  
  KeyCode(int keyCode, char character, String abbr) { 
    this(keyCode, character, abbr, null);
  }
  
  KeyCode(int keyCode, char character, String abbr, String desc) {
    this.keyCode = keyCode;
    this.character = character;
    this.abbreviation = abbr;
    this.desc = desc == null ? abbr : desc;
  }
  
  public final int keyCode;
  public final char character;
  public final String abbreviation;
  public final String desc;
  
  @Override
  public String toString() {
    return name()+"="+Integer.toHexString(keyCode);
  }
 
  
  private static HashMap<Integer, KeyCode> keyCodeMap;
  
  public static KeyCode fromKeyCode(int keyCode) {
    if (keyCodeMap == null) {
      keyCodeMap = new HashMap<>();
      for (KeyCode def: values()) keyCodeMap.put(def.keyCode, def);
    }
    return keyCodeMap.get(keyCode);
  }

  public static KeyCode[] asList() {
    ArrayList<KeyCode> list = new ArrayList<>();
    for (KeyCode def: values()) list.add(def);
    return list.toArray(new KeyCode[0]);
  }

}
