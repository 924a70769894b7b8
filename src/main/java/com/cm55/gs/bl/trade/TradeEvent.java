/*
 * Event types for changes to an editor's item list: insertion, removal and change carry a row
 * index, while clearing and total changes carry no data. Equality compares the type and, where
 * present, the row, so two Inserted events for row 3 are equal. hashCode is not overridden, so
 * equal events may still hash differently.
 */
package com.cm55.gs.bl.trade;

/**
 * アイテムイベント情報の基底クラス
 */
public class TradeEvent {

  /**
   * アイテムが追加されたイベント
   */
  static public class Inserted extends TradeEvent {
    public int row;

    /**
     * Only Inserted has a public constructor; the others are protected, so only this package and
     * subclasses can create them.
     */
    public Inserted(int row) {
      this.row = row;
    }

    @Override
    public boolean equals(Object lhs) {
      // instanceof lets a subclass instance with the same row compare equal as well.
      if (!(lhs instanceof Inserted))
        return false;
      if (((Inserted) lhs).row == row)
        return true;
      return false;
    }

    @Override
    public String toString() {
      return "ItemInsertedEvent:" + row;
    }
  }

  /**
   * アイテムが削除されたイベント
   */
  static public class Removed extends TradeEvent {
    public int row;

    protected Removed(int row) {
      this.row = row;
    }

    @Override
    public boolean equals(Object lhs) {
      if (!(lhs instanceof Removed))
        return false;
      if (((Removed) lhs).row == row)
        return true;
      return false;
    }

    @Override
    public String toString() {
      return "ItemDeletedEvent:" + row;
    }
  }

  /**
   * アイテムが変更されたイベント
   */
  static public class Changed extends TradeEvent {
    public int row;

    protected Changed(int row) {
      this.row = row;
    }

    @Override
    public boolean equals(Object lhs) {
      if (!(lhs instanceof Changed))
        return false;
      if (((Changed) lhs).row == row)
        return true;
      return false;
    }

    @Override
    public String toString() {
      return "ItemModifiedEvent:" + row;
    }
  }

  /**
   * すべてのアイテムがクリアされたイベント
   */
  static public class Cleared extends TradeEvent {
    @Override
    public boolean equals(Object lhs) {
      // Any two Cleared instances are equal, as are any two TotalChanged instances.
      if (!(lhs instanceof Cleared))
        return false;
      return true;
    }

    @Override
    public String toString() {
      return "ClearedEvent";
    }
  }

  static public class TotalChanged extends TradeEvent {
    @Override
    public boolean equals(Object lhs) {
      if (!(lhs instanceof TotalChanged))
        return false;
      return true;
    }

    @Override
    public String toString() {
      return "TotalChangedEvent";
    }
  }

}
