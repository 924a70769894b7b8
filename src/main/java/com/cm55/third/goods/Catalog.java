/*
 * Keeps goods records under numbers 1–9999 and message records under 51–99, each in its own hash
 * map, and the whole catalog is serializable. Records cross the boundary as copies. The getters
 * return a clone with number reset to 0, and the setters demand number 0 and then stamp the slot
 * number, so a fetched record can be edited and handed back. Passing null to a setter removes the
 * slot. The listing methods walk the whole number range, so they return clones in ascending number
 * order.
 */
package com.cm55.third.goods;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 商品カタログ構造。1〜9999で商品を、51〜99でメッセージを定義する。
 */
public class Catalog implements Serializable {

  private final static Logger LOGGER = LoggerFactory.getLogger(Catalog.class);

  private static final long serialVersionUID = 8408104199397903131L;

  public static final int MIN_GOODS_NO = 1;
  public static final int MAX_GOODS_NO = 9999;
  
  public static final int MIN_MESSAGE_NO = 51;       // メッセージ登録の下限・上限値
  public static final int MAX_MESSAGE_NO = 99;

  /**
   * Keyed by slot number; each stored Goods has its number set to its key by setGoods.
   */
  private Map<Integer, Goods>goodsMap = new HashMap<>();

  private Map messageMap = new HashMap();

  public static class Goods implements Serializable, Cloneable {
    private static final long serialVersionUID = 8085608255340432389L;

    private int number;

    private String name = "";

    private int category;

    private int days;

    private int message;

    private int price;

    public Goods() {
    }

    public int getNumber() {
      return number;
    }
    
    /**
     * The name is stored only when fitName returns 0 or more, and that value is returned. A result
     * of -1 keeps the previous name, while a positive result stores it but reports that half-width
     * characters are needed.
     */
    public int setName(String name) {
      int result = TextLayout.fitName(name);
      if (result >= 0) {
        this.name = name;
      }
      return result;
    }

    public String getName() {
      return name;
    }
    
    /**
     * 割り付けフォーマットされた名称。
     */
    public String getFormattedName() {
      return TextLayout.formatName(name);
    }

    public int getCategory() {
      return category;
    }

    public void setCategory(int no) {
      // The category must lie in 1..30, the same range as GoodsCategory.MIN_NUMBER..MAX_NUMBER but
      // written as literals.
      if ((no < 1) || no > 30) {
        throw new InternalError();
      }
      category = no;
    }

    public int getMessageNo() {
      return message;
    }

    public void setMessage(int no) {
      // 0 means no message; any other value must be a valid message slot.
      if (no == 0 || (no >= 51 && no <= 99)) {
        message = no;
        return;
      }
      throw new InternalError();
    }

    public int getDays() {
      return days;
    }

    public void setDays(int days) {
      this.days = days;
    }

    public int getPrice() {
      return price;
    }

    public void setPrice(int value) {
      price = value;
    }

    @Override
    public Object clone() {
      try {
        // A shallow copy gives an independent record, since every field is a primitive or an
        // immutable String.
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new InternalError();
      }
    }
    
    public String toString() {
      return name + "," + category + "," + message;
    }

  }

  /**
   * Uses the private constructor to give number 0; it is never placed in messageMap.
   */
  public static final Message2 NO_MESSAGE = new Message2(0, "(なし)");
  
  public static class Message2 implements Serializable, Cloneable {

    private static final long serialVersionUID = -4567909967991063068L;
    private int number;
    private String message = "";
    
    public Message2() {}
    
    private Message2(int no, String msg) {
      number = no;
      message = msg;
    }
    
    public int getNumber() {
      return number;
    }
    
    /**
     * Same rule as Goods.setName: the text is kept only for a result of 0 or more.
     */
    public int setMessageText(String message) {
      int result = TextLayout.fitMessage(message);
      if (result >= 0) this.message = message;
      return result;
    }

    public String getMessage() {
      return message;
    }
    
    public String getFormattedMessage() {
      return TextLayout.formatMessage(message);
    }

    @Override
    public String toString() {
      return message;
    }
    
    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new InternalError();
      }
    }
  }
  
  //----------------------------------------------------------------------
  // 商品登録

  public Catalog() {
  }
  
  public Goods getGoods(int no) {
    checkGoodsNo(no);
    Goods goods = goodsMap.get(new Integer(no));
    if (goods != null) {
      Goods result = (Goods)goods.clone();
      // Resetting the number lets the caller pass this copy straight back to setGoods.
      result.number = 0;
      return result;
    } else {
      return null;
    }
  }

  public void setGoods(int no, Goods goods) {
    checkGoodsNo(no);
    if (goods == null) {
      goodsMap.remove(new Integer(no));
    } else {
      // A nonzero number marks an object already stored in the map, and storing it again under
      // another slot would share one object between two entries.
      if (goods.number != 0) {
        throw new InternalError();
      }
      goods.number = no;
      goodsMap.put(new Integer(no), goods);
    }
  }

  public Goods[] listGoods() {
    ArrayList<Goods> list = new ArrayList<>(goodsMap.size());
    // Probes all 9999 numbers whatever the map size, which yields ascending order.
    for (int no = MIN_GOODS_NO; no <= MAX_GOODS_NO; no++) {
      Goods goods = goodsMap.get(new Integer(no));
      if (goods != null) {
        // These clones keep their stored number, so they must have it cleared before they can be
        // given to setGoods.
        list.add((Goods)goods.clone());
      }
    }
    return list.toArray(new Goods[0]);
  }
  
  private void checkGoodsNo(int no) {
    if (no >= MIN_GOODS_NO && no <= MAX_GOODS_NO) return;
    throw new InternalError();
  }

  //----------------------------------------------------------------------
  // メッセージ登録

  public Message2 getMessage(int no) {
    checkMessageNo(no);
    // messageMap is a raw Map, so every value read from it needs a cast.
    Message2 message = (Message2)messageMap.get(new Integer(no));
    if (message != null) {
      Message2 result = (Message2)message.clone();
      result.number = 0;
      return result;
    } else {
      return null;
    }
  }

  public void setMessage(int no, Message2 message) {
    checkMessageNo(no);
    if (message == null) {
      messageMap.remove(new Integer(no));
    } else {
      if (message.number != 0) {
        throw new InternalError();
      }
      message.number = no;
      messageMap.put(new Integer(no), message);
    }
  }

  /**
   * Like listGoods, it returns clones that keep their slot numbers, in ascending order.
   */
  public Message2[] listMessages() {
    ArrayList<Message2> list = new ArrayList<>(messageMap.size());
    for (int no = MIN_MESSAGE_NO; no <= MAX_MESSAGE_NO; no++) {
      Message2 message = (Message2)messageMap.get(new Integer(no));
      if (message != null) {
        list.add((Message2)message.clone());
      }
    }
    return list.toArray(new Message2[list.size()]);
  }
  
  private void checkMessageNo(int no) {
    if (no >= MIN_MESSAGE_NO && no <= MAX_MESSAGE_NO) return;
    throw new InternalError();
  }

}
