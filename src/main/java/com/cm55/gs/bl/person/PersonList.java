/*
 * Keeps an ordered list of person ids, read from br_person by yomi, name and id on first use, each
 * wrapped in a PersonSlot that fetches the Person record through the session when asked. size and
 * getPerson trigger the load. indexOfPerson, addPerson and getPersonIds read the list directly, so
 * it must already be loaded or have been filled by setPersonIds. removePerson deletes the person's
 * customers and then the person in one commit, and drops the slot only when that commit succeeds.
 */
package com.cm55.gs.bl.person;

import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 得意先一覧
 */
public class PersonList {
  private static final Logger log = LoggerFactory.getLogger(PersonList.class);

  private Session session;

  private List<PersonSlot> persons;

  public PersonList(Session session) {
    this.session = session;
  }

  public int size() {
    loadPersons();
    return persons.size();
  }

  public PersonSlot getPerson(int idx) {
    loadPersons();
    return persons.get(idx);
  }

  /**
   * Matches ids with equals and returns -1 when the person is not in the list.
   */
  public int indexOfPerson(Long personId) {
    for (int i = 0; i < persons.size(); i++) {
      if (persons.get(i).personId.equals(personId)) return i;
    }
    return -1;
  }

  /**
   * Makes the next size or getPerson call query the table again.
   */
  public void reset() {
    persons = null;
  }

  private void loadPersons() {
    if (persons != null) return;

    Long[] personIds = session.queryArray(Long.class,
        "select f_id from br_person order by psn_yomi,psn_name,f_id");

    persons = new Converter<Long, PersonSlot>(PersonSlot.class) {
      @Override
      public PersonSlot convert(Long personId) {
        return new PersonSlot(personId);
      }
    }.toArrayList(personIds);
  }

  /**
   * Appends at the end without re-sorting, so the order no longer follows yomi until the list is
   * reset.
   */
  public int addPerson(Long personId) {
    persons.add(new PersonSlot(personId));
    return persons.size() - 1;
  }

  /**
   * Customers tied to the person are deleted before the person record. On DbException the
   * transaction is rolled back, the list is left unchanged and false is returned.
   */
  public boolean removePerson(int slotIdx) {
    Person person = getPerson(slotIdx).getPersonRecord();
    Transaction savept = session.setSavePoint();
    try {
      Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
      customerStore.deleteForPerson(person.f_id);
      person.delete(null);
      savept.commit();
      // The slot is removed only after the commit, so the list never loses an entry whose record
      // still exists.
      persons.remove(slotIdx);
      return true;
    } catch (DbException e) {
      savept.rollback();
      return false;
    }
  }

  public Long[] getPersonIds() {
    return new Converter<PersonSlot, Long>(Long.class) {
      @Override
      public Long convert(PersonSlot slot) {
        return slot.personId;
      }
    }.convertArray(persons);
  }

  /**
   * Replaces the list with the given ids in the given order, with no database query.
   */
  public void setPersonIds(Long[] personIds) {
    PersonSlot[] personSlots = new Converter<Long, PersonSlot>(PersonSlot.class) {
      @Override
      public PersonSlot convert(Long personId) {
        return new PersonSlot(personId);
      }
    }.toTypedArray(personIds);

    persons = new ArrayList<PersonSlot>(personSlots.length);
    for (int i = 0; i < personSlots.length; i++) {
      persons.add(personSlots[i]);
    }
  }

  /** 一人分の得意先一覧のデータ */
  public class PersonSlot {
    public final Long personId;

    private PersonSlot(Long personId) {
      this.personId = personId;
    }

    /** 人物取得 */
    public Person getPersonRecord() {
      return (Person) session.getById(personId);
    }

    public Location getPersonInfo() {
      return getPersonRecord().getBranch();
    }

    /** 人にかかわる得意先 */
    public Customer getCustomer() {
      return getPersonRecord().findCustomer();
    }
  }
}
