/*
 * Defines the price classes a goods can be priced under. Each class has an ID, a name, a buying or
 * selling division and, optionally, the predefined PriceKind it stands for. AList is the
 * persistent ordered list of classes: its constructor seeds one class per PriceKind, and new
 * classes take the next ID from the same counter. loadAList reads the list through DbUtil, and
 * ensureAList stores a freshly seeded list only when none is found.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * 複数のセットから独自の価格セットを定義できる。
 */
@Persistent
public class PriceClass implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * division and predef hold enum ordinals, so reordering the constants of PriceDivision or
   * PriceKind would change what stored values mean.
   */
  public PriceDivision getDivision() {
    return PriceDivision.values()[this.division];
  }

  public PriceKind getPredef() {
    if (predef == null)
      return null;
    return PriceKind.values()[predef];
  }

  public void setPredef(PriceKind kind) {
    if (kind == null) {
      this.predef = null;
    } else {
      this.predef = kind.ordinal();
    }
  }

  /**
   * Equality and hash use only the ID, so two classes with the same ID but different names or
   * flags compare equal.
   */
  @Override
  public int hashCode() {
    return this.id;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PriceClass))
      return false;
    if (((PriceClass)o).id == this.id)
      return true;
    return false;
  }


  /**
   * A predefined class takes its name and its division from the kind.
   */
  private PriceClass(PriceKind predef, int id) {
    this.predef = predef.ordinal();
    this.name = predef.desc;
    this.division = predef.division.ordinal();
    this.id = id;
  }

  private PriceClass(PriceDivision division, int id) {
    this.name = "";
    this.division = division.ordinal();
    this.id = id;
  }

  /**
   * 名称
   */
  public String name = "";

  /**
   * 定義済み種類
   */
  public Integer predef;

  /**
   * 区分
   */
  private final int division;

  /**
   * 有効か
   */
  public boolean maintenance = true;

  /**
   * ID
   */
  public final int id;

  /**
   * 仮想的な価格クラスか
   */
  public boolean virtual = false;

  @Override
  public String toString() {
    return new StringBuilder()
      .append("id:").append(id)
      .append(", name:").append(name)
      .append(", predef:").append(predef)
      .toString();
  }


  @Persistent
  public static class AList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Since idMax starts at 0, the seeded classes get IDs 1 up to the number of PriceKind
     * constants, in declaration order.
     */
    public AList() {
      for (PriceKind predef: PriceKind.values()) {
        list.add(new PriceClass(predef, ++idMax));
      }
    }

    private int idMax;

    private List<PriceClass> list = new ArrayList<>();

    public PriceClass[] listMaintained() {
      List<PriceClass> result = new ArrayList<>();
      for (PriceClass pc: list) {
        if (pc.maintenance) result.add(pc);
      }
      return result.toArray(new PriceClass[0]);
    }

    /**
     * The new class gets a fresh ID but is not put in the list; call add to keep it.
     */
    public PriceClass createClass(PriceDivision division) {
      return new PriceClass(division, ++this.idMax);
    }

    public int size() {
      return list.size();
    }

    public PriceClass getRow(int row) {
      return list.get(row);
    }

    public void add(PriceClass priceClass) {
      list.add(priceClass);
    }

    public PriceClass findById(int id) {
      for (PriceClass priceClass: list) {
        if (priceClass.id == id) return priceClass;
      }
      return null;
    }

    public PriceClass findByPredef(PriceKind predef) {
      for (PriceClass priceClass: list) {
        PriceKind p = priceClass.getPredef();
        if (p == predef) return priceClass;
      }
      return null;
    }

    /**
     * Swaps the row with its upper neighbour. Row 0 or a row past the end returns false and leaves
     * the list unchanged.
     */
    public boolean moveUp(int row) {
      if (row <= 0) return false;
      if (list.size() <= row) return false;
      PriceClass priceClass = list.remove(row);
      list.add(row - 1, priceClass);
      return true;
    }

    /**
     * Swaps the row with its lower neighbour. For a list of size 3, only rows 0 and 1 are
     * accepted.
     */
    public boolean moveDown(int row) {
      if (row < 0) return false;
      if (list.size() - 1 <= row) return false;
      PriceClass priceClass = list.remove(row);
      list.add(row + 1, priceClass);
      return true;
    }

    /**
     * Returns null when each PriceKind is assigned to exactly one class, otherwise a message. The
     * duplicate check stops at the second class with the same kind, and the count check catches
     * kinds assigned to no class.
     */
    public String getError() {
      EnumSet<PriceKind> predefSet = EnumSet.noneOf(PriceKind.class);
      for (PriceClass pc: this.list) {

        // 非定義済み価格区分の場合には、判定対象外
        PriceKind predef = pc.getPredef();
        if (predef == null) continue;

        // 既に定義済み価格区分に現れていたら、重複
        if (predefSet.contains(predef)) {
          return "定義済価格への割当が重複しています";
        }

        // 定義済み価格区分に追加
        predefSet.add(predef);
      }
      // 全ての定義済み価格区分が設定されているべき
      if (predefSet.size() != PriceKind.length()) return "すべての定義済価格への割当がありません";

      return null;
    }

  }

  public static AList loadAList(Session session) {
    return DbUtil.getInstance(session, AList.class, false);
  }

  public static void ensureAList(Session session) {
    AList list = loadAList(session);
    if (list != null) return;
    list = new AList();
    DbUtil.setInstance(session, list);
  }

}
