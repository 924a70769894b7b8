/*
 * The reading step of the person import: the names of each row (person and joint names) are
 * offered for conversion, and the readings come back into the reading column of the same row;
 * without a reading column the step reports an error.
 */
package com.cm55.gs.db.person;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.imp.CustomerImportModel.ValidationResult;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.util.CounterRecord;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.io.File;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * Each test builds a PersonImport from rows of strings and a list of column functions, then checks
 * either the names it offers for reading conversion or the person records it writes.
 */
public class PersonImportTest {

  /**
   * Every method of this session returns null, which is enough for steps that only hold the
   * session; a method with a primitive return type would throw on unboxing that null.
   */
  private final Session session = (Session)Proxy.newProxyInstance(
    Session.class.getClassLoader(), new Class<?>[] { Session.class }, (p, m, a) -> null);

  /**
   * The template gets funcs[i] on column i, so the order of funcs must match the order of the
   * values in each row of data.
   */
  private PersonImport load(String[][] data, PersonColumnFunc... funcs) {
    PersonImport model = new PersonImport();
    model.setSession(session);
    model.setData(data);
    PersonImportTemplate template = new PersonImportTemplate();
    model.setTemplate(template);
    // The context is built on the same null-returning session the model holds.
    ImportContext ctx = new ImportContext(session);
    for (int i = 0; i < funcs.length; i++) template.getColumn(i).addFunc(ctx, funcs[i]);
    return model;
  }

  @Test
  public void readingsGoBackToTheRowsTheNamesCameFrom() {
    // Row 0 is all blank and must offer nothing; row 1 has a person name in column 0 and a joint
    // name in column 2, and both reading columns are blank.
    PersonImport model = load(new String[][] {
        { "", "", "", "" },
        { "山田太郎", "", "山田花子", "" } },
      new PersonColumnFunc.Name(), new PersonColumnFunc.Yomi(),
      new PersonColumnFunc.JointName1(), new PersonColumnFunc.JointYomi1());

    // The names to convert come back through getErrorLines in row order, person name before joint
    // name, with no error and no warnings.
    ValidationResult result = model.createValidation();
    assertNull(result.getError());
    assertArrayEquals(new String[] { "山田太郎", "山田花子" }, result.getErrorLines());
    assertEquals(0, result.getWarningLines().length);

    // The readings go back in that same order, so the first lands in Yomi and the second in
    // JointYomi1 of row 1; row 0 is left null.
    result.setWarningLines(new String[] { "やまだたろう", "やまだはなこ" });
    assertEquals("やまだたろう", model.getRow(1).getStringValueByClass(PersonColumnFunc.Yomi.class));
    assertEquals("やまだはなこ", model.getRow(1).getStringValueByClass(PersonColumnFunc.JointYomi1.class));
    assertNull(model.getRow(0).getStringValueByClass(PersonColumnFunc.Yomi.class));
  }

  @Test
  public void withoutAReadingColumnThereIsNothingToConvert() {
    // A single name column with no reading column gives createValidation nothing to fill, so it
    // returns an error and no type name is set.
    PersonImport model = load(new String[][] { { "山田太郎" } }, new PersonColumnFunc.Name());
    assertNotNull(model.createValidation().getError());
    assertNull(model.getTypeName());
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Test
  public void jointMembersAreStoredWithTheirReadings() throws Exception {
    // The mapping classes must be set before the database is created so that each table class has
    // its table number.
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    Class<?>[] tables = { Customer.class, CustomerRank.class, Person.class, Group2.class, NameIndex.class,
        CounterRecord.class, DbUtil.class, Household.class, Location.class };
    File file = TestDatabases.tempFile("psn-import-test");
    // This is a Firebird database in a temp file, set as the application database for the rest of
    // the test.
    Database database = TestDatabases.create(file, tables);
    AppContext.database = database;
    try {
      Session db = database.openSession(null);
      try {
        for (Class c : tables) TableMapping.getMapping(c).createIndices(db);
        DbUtil.setInstance(db, new PriceClass.AList());
        // The readings are already filled in, so processRow has nothing left to convert.
        PersonImport model = load(new String[][] { { "山田太郎", "やまだたろう", "山田花子", "やまだはなこ" } },
          new PersonColumnFunc.Name(), new PersonColumnFunc.Yomi(),
          new PersonColumnFunc.JointName1(), new PersonColumnFunc.JointYomi1());
        // This replaces the proxy session set by load, so the row is written to the real database.
        model.setSession(db);
        model.processRow(model.getRow(0));
        // A null result from commit means the write went through.
        assertNull(db.commit(null));
        // Exactly one person has the joint name, and it carries the reading from column 3.
        Person[] joint = ((Person.PersonStore) db.getStore(Person.class)).getWhere(null, "psn_name='山田花子'");
        assertEquals(1, joint.length);
        assertEquals("やまだはなこ", joint[0].psn_yomi);
      } finally {
        db.close();
      }
    } finally {
      database.close();
      file.delete();
    }
  }
}
