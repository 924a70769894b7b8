/*
 * Keeps an editable list of the user column definitions stored for one record class's table, kept
 * in ucd_number order. Edits go to the database at once: a removal deletes the definition together
 * with its values, and a renumber writes the new number and sorts again. add only appends to the
 * list without writing or sorting.
 */
package com.cm55.gs.bl.u;

import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefinitionList {

  public class Definition implements Comparable<Definition> {
    private UserColDefTable record;

    private Definition(UserColDefTable rec) {
      this.record = rec;
    }

    public UserColDefTable getRecord() {
      return record;
    }

    public String getTitle() {
      return record.ucd_title;
    }

    public int getValueCount() {
      return record.getValueCount();
    }

    @Override
    public int compareTo(Definition that) {
      // Orders by ucd_number ascending; equal numbers compare as 0.
      return record.ucd_number - that.record.ucd_number;
    }
  }

  private static final Logger log = LoggerFactory.getLogger(DefinitionList.class);

  private Class<? extends Record> recordClass;
  
  private TableMapping table;

  private List<Definition> slots = new ArrayList<>();

  public DefinitionList(Session session, Class<? extends Record> recordClass) {
    this.recordClass = recordClass;
    table = TableMapping.getMapping(recordClass);

    UserColDefTable.UserColumnDefStore store
        = (UserColDefTable.UserColumnDefStore) session.getRelated(UserColDefTable.class);

    // Only definitions whose ucd_tableno matches this class's table number are loaded.
    UserColDefTable[] recs = store.getWhere(null, "ucd_tableno=" + table.getTableNumber());

    for (UserColDefTable rec : recs) {
      slots.add(new Definition(rec));
    }

    Collections.sort(slots);
  }

  public Class<? extends Record> getRecordClass() {
    return recordClass;
  }

  public int getTableNo() {
    return table.getTableNumber();
  }

  public int size() {
    return slots.size();
  }

  public Definition getDefinition(int row) {
    return slots.get(row);
  }

  /**
   * The definition goes at the end whatever its number, so the order may break until the next
   * renumber sorts it again.
   */
  public int add(UserColDefTable def) {
    int index = slots.size();
    slots.add(new Definition(def));
    return index;
  }

  public void removeDefinition(int row) {

    Definition slot = slots.get(row);
    // The record and its values are deleted before the entry leaves the list.
    slot.record.deleteWithValues(null);
    slots.remove(row);
  }

  /**
   * Returns the definition's index after sorting. Example: moving the first of numbers 1, 2, 3 to
   * number 5 returns 2. A number already used by another definition throws before anything is
   * written.
   */
  public int renumber(int row, int number) {

    Definition slot = slots.get(row);

    // 現在の順番と同じ番号にしたい場合には何もしない
    if (slot.record.ucd_number == number) return row;

    // 同じ番号のスロットがあれば
    for (Definition check : slots) {
      if (check == slot) continue;
      if (check.record.ucd_number == number) {
        throw new IllegalArgumentException("同じ番号があります");
      }
    }
    slot.record.ucd_number = number;
    slot.record.write(null);
    Collections.sort(slots);

    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i) == slot) return i;
    }
    assert (false);
    return -1;
  }

  public int nextNumber() {
    // Returns the highest ucd_number plus one, or 1 when the list is empty.
    int number = 0;
    for (Definition slot : slots) {
      number = Math.max(number, slot.record.ucd_number);
    }
    return number + 1;
  }
}
