/*
 * Customers on a Firebird database the test creates (the server from scripts/firebird.sh): a
 * customer stands for either a person or a group (the other column left empty), as the supplier
 * list makes one for each new supplier group, and several customers share a closing day.
 */
package com.cm55.gs.db.customer;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.util.CounterRecord;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One Firebird database is made per class in createDatabase, stored in AppContext.database, and
 * closed and deleted in dropDatabase. Each test opens its own session on it. The test writes two
 * groups and one person, takes the customer each one yields, and checks which id column each
 * customer fills. It also checks that all three share closing day 0 and that the groups' customers
 * get distinct codes.
 */
public class CustomerCreationTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    Class<?>[] tables = { Customer.class, CustomerRank.class, Person.class, Group2.class, NameIndex.class,
        CounterRecord.class, DbUtil.class };
    file = TestDatabases.tempFile("cst-test");
    database = TestDatabases.create(file, tables);
    AppContext.database = database;
    Session session = database.openSession(null);
    try {
      // Indices are created for every table listed above, in the same session as the stored
      // instance that follows, and all are committed together.
      for (Class<?> c: tables) TableMapping.getMapping((Class) c).createIndices(session);
      DbUtil.setInstance(session, new PriceClass.AList());
      session.commit(null);
    } finally {
      session.close();
    }
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  /**
   * Writes a group with only its name set. The caller commits it.
   */
  private static Group2 group(Session session, String name) {
    Group2 group = ((Group2.GroupStore) session.getStore(Group2.class)).newRecord();
    group.grp_name = name;
    group.write(null);
    return group;
  }

  @Test
  public void personOrGroupCustomersShareAClosingDay() {
    Session session = database.openSession(null);
    try {
      Customer a = group(session, "ABC商事").findCustomer();
      Customer b = group(session, "XYZ物産").findCustomer();
      Person person = ((Person.PersonStore) session.getStore(Person.class)).newRecord();
      person.psn_name = "山田太郎";
      person.write(null);
      Customer c = person.getCustomerRecord();
      // commit returns null when it succeeds.
      assertNull(session.commit(null));

      assertNull(a.cst_person_id);
      assertNotNull(a.cst_group_id);
      assertNull(c.cst_group_id);
      assertEquals(person.f_id, c.cst_person_id);
      // The count of 3 holds because the database is made fresh for this class and this is its
      // only test that writes customers.
      assertEquals(3, ((Customer.CustomerStore) session.getStore(Customer.class))
          .getIdsByClosingDay(0).size());
      assertNotEquals(a.cst_code, b.cst_code);
    } finally {
      session.close();
    }
  }
}
