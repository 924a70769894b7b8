/*
 * Supplies the person import: the template reads input with the person column set, and its AList
 * creates new person templates.
 */
package com.cm55.gs.db.person;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

@Persistent
public class PersonImportTemplate extends ImportTemplate {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(PersonImportTemplate.class);

  @Override
  public ColumnSet createReader(ImportContext ctx) {
    return PersonColumnFunc.buildColumns(ctx);
  }

  @Persistent
  public static class AList extends ImportTemplate.AList {

    private static final long serialVersionUID = 1L;

    @Override
    protected ImportTemplate newTemplate() {
      return new PersonImportTemplate();
    }

  }
}
