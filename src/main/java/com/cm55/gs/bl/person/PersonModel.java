/*
 * The person list of the person screen, as it reads it: the persons of PersonList (ordered by
 * reading, then name), each seen as a slot with its id, its person record and the customer tied
 * to it. Adding, deleting and reordering go to the PersonList underneath.
 */
package com.cm55.gs.bl.person;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;

/**
 * 人物一覧（PersonList）
 */
public class PersonModel {

  private final PersonList list;

  public PersonModel(Session session) {
    list = new PersonList(session);
  }

  public int getCount() {
    return list.size();
  }

  public Slot getSlot(int index) {
    return new Slot(list.getPerson(index));
  }

  /** 人物IDの位置。無ければ-1 */
  public int indexOf(Long personId) {
    list.size();
    return list.indexOfPerson(personId);
  }

  public void reset() {
    list.reset();
  }

  /** 人物を末尾に加え、その位置を返す */
  public int add(Long personId) {
    list.size();
    return list.addPerson(personId);
  }

  /** 人物とその得意先を削除する。できなければfalse */
  public boolean deleteAt(int index) {
    return list.removePerson(index);
  }

  public Long[] getIds() {
    list.size();
    return list.getPersonIds();
  }

  public void setIds(Long[] ids) {
    list.setPersonIds(ids);
  }

  /**
   * 一人分
   */
  public static class Slot {
    public final Long id;
    private final PersonList.PersonSlot slot;

    private Slot(PersonList.PersonSlot slot) {
      this.slot = slot;
      this.id = slot.personId;
    }

    public Person getPerson() {
      return slot.getPersonRecord();
    }

    public Customer findCustomer() {
      return slot.getCustomer();
    }
  }
}
