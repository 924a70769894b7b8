/*
 * Abstract Stage for one record class: the constructor resolves its TableMapping, and init looks
 * up its Store through the session. getRecord builds a one-row DataCache through the owning
 * SchemaSet and returns this stage's value for that row. init runs from the SchemaSet constructor,
 * so recordDao and dataList are only set once the stage has been passed to a SchemaSet.
 */
package com.cm55.gs.orm.data;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;

public abstract class Table2<T extends Record> extends Stage {

  /** このTableが基本とするレコードクラス */
  protected Class<T> recordClass;
  
  /** このTableが基本とするマッピング */
  protected TableMapping mapping;
      
  /**
   * 基本となるTable<T>。<T>は一意のレコードのみを表現する場合。
   */
  protected Table2<T> originTable;

  /** 
   * このTableの持つレコードに対するDao
   */
  protected Store<T> recordDao;
    
  public Table2(Class<T> tableClass, Table2<T> originTable) {
    recordClass = tableClass;
    this.originTable = originTable;
    // The mapping is set during construction, so subclass constructors such as SchemaRef's can
    // read it at once.
    mapping = TableMapping.getMapping(tableClass);
  }

  @Override
  protected void init(SchemaSet dataList, Stage[] formers) {
    super.init(dataList, formers);
    // Runs after super.init and uses the session field inherited from Stage to get the store for
    // this record class.
    recordDao = (Store<T>)session.getRelated(recordClass);
  }
  
  public T getRecord(int row) {
    // Loads every stage of the owning SchemaSet for that one row, not just this one.
    DataCache dataCache = dataList.createDataCache(row,1);
    return dataCache.getValue(this, row);
  }
  
}
