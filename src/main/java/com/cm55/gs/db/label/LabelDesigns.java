/*
 * Keeps the ordered list of label designs, the index of the selected design, and a counter that
 * gives each design a unique number. New and duplicated designs get the next number and become
 * selected, and deletion keeps the selection within range. After deserialization, designs that
 * still have no number are numbered from the counter.
 */
package com.cm55.gs.db.label;

import com.cm55.util.Converter;
import com.cm55.util.Persistent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ラベルデザイン群。 リストを保持。
 */
@Persistent
public class LabelDesigns implements Serializable {

  private static final long serialVersionUID = 1L;

  /** ラベルデザインリスト */
  private List<LabelDesign> list = new ArrayList<LabelDesign>();

  /** 選択されているデザインの番号。-1の場合は選択されていない状態 */
  public int selection = -1;

  /** 設計ごとの連番。1から順に振られる */
  private int maxNumber = 0;

  public int count() {
    return list.size();
  }

  public LabelDesign getDesign(int index) {
    return list.get(index);
  }

  /** デザインリストにデザインを追加。新規に追加するものはnumberが0でなければならない */
  private void addDesign(LabelDesign labelDesign) {
    // Zero means unnumbered, so a design that already has a number is rejected instead of being
    // numbered again.
    if (labelDesign.number != 0) throw new IllegalStateException("label number not zero");
    // Because of the pre-increment, the first design gets 1, and numbers are not reused after
    // deletion.
    labelDesign.number = ++maxNumber;
    list.add(labelDesign);
    selection = list.size() - 1;
  }

  /** 新規デザインを生成 */
  public LabelDesign createDesign(String title) {
    LabelDesign result = new LabelDesign();
    result.setTitle(title);
    addDesign(result);
    return result;
  }

  /** 選択されているデザインを複製 */
  public LabelDesign duplicateSelected() {
    // Needs a valid selection, since list.get throws when selection is -1.
    LabelDesign design = list.get(selection);

    // 複製
    LabelDesign result = (LabelDesign) design.clone();

    // タイトルは「コピー」をつける
    result.setTitle(result.getTitle() + "(コピー)");
    // The clone carries the source number, so it is overwritten here directly, because addDesign
    // would reject a non-zero number.
    result.number = ++maxNumber;
    list.add(result);
    selection = list.size() - 1;
    return result;
  }

  public void delete() {
    list.remove(selection);
    // Moves the selection back when the last item was removed; for example, deleting index 2 of 3
    // leaves selection 1, and deleting the only design gives -1.
    if (selection >= list.size()) selection--;
  }

  public LabelDesign getSelected() {
    if (selection < 0) return null;
    return list.get(selection);
  }

  public String[] getTitles() {
    return new Converter<LabelDesign, String>(String.class) {
      public String convert(LabelDesign s) {
        return s.getTitle();
      }
    }.convertArray(list);
  }

  /**
   * デシリアライズ後に呼び出され、番号のないデザインに番号を振る。
   * 
   * @throws ClassNotFoundException
   * @throws IOException
   */
  @SuppressWarnings("unused")
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    // defaultReadObject restores maxNumber first, so new numbers continue after those already
    // given.
    for (LabelDesign design : list) if (design.number == 0) design.number = ++maxNumber;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      if (i == selection) sb.append("*");
      sb.append(list.get(i).toString() + ", ");
    }
    return sb.toString();
  }

  /** 指定番号のラベルを検索 */
  public LabelDesign findByNumber(int number) {
    for (LabelDesign design : list) if (design.number == number) return design;
    return null;
  }

}
