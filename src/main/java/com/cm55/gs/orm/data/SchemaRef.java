/*
 * Loads the records related to an origin table's records as another stage of a SchemaSet. The
 * constructor looks for exactly one link direction: a field of the origin mapping that depends on
 * this record class (subField), or a field of this mapping that depends on the origin's class
 * (originField). With subField, loadChunk reads the origin stage's records from the same
 * DataCache, collects the referenced ids in row order and fetches the matching records through the
 * store. multiValued is taken from an origin SchemaRef or derived from whether originField is
 * unique.
 */
package com.cm55.gs.orm.data;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Collection;

public class SchemaRef<T extends Record> extends Table2<T>{

  private static final Logger log = LoggerFactory.getLogger(SchemaRef.class);
  
  /**
   * 下位のRecordへのフィールド。
   */
  protected TableMapping.FieldMapping subField;
  
  /**
   * 上位のRecordへのフィールド。
   */
  protected TableMapping.FieldMapping originField;
  
  /** この接続は一対複接続か。すなわち複数あり得るか。 */
  protected boolean multiValued = false;
  
  public SchemaRef(Class<T>tableClass, Table2 originTable) {
    super(tableClass, originTable);    
    
    if (log.isTraceEnabled()) log.trace("SubTable " + tableClass+","+originTable);
    
    // subField決定    
    TableMapping originMapping = originTable.mapping;
    // With assertions disabled, the last matching field wins if several depend on this class.
    for (TableMapping.FieldMapping fld: originMapping.getFields()) {
      if (log.isTraceEnabled()) log.trace("fld:"+fld);      
      if (!fld.getDependsOn().contains(tableClass)) continue;
      assert subField == null;
      subField = fld;
    }
    
    for (TableMapping.FieldMapping fld: mapping.getFields()) {
      if (!fld.getDependsOn().contains(originTable.recordClass)) continue;
      assert originField == null;
      originField = fld;
    }
    
    // Exactly one of the two link directions must have been found.
    assert (subField != null) != (originField != null);
    
    if (subField != null) {
      if (originTable instanceof SchemaRef) {
        // A forward link keeps the multiplicity of the chain it hangs from; a plain origin table
        // leaves it false.
        multiValued = ((SchemaRef<?>)originTable).multiValued;
      }
    } else {
      // A non-unique back link means several of these records can point to one origin record.
      multiValued = !originField.isUnique();
    }
    
  }
  
  @Override
  public void loadChunk(DataCache dataCache) {
    if (subField != null) loadSubIds(dataCache);
    else loadNothing(dataCache);
  }
  
  /**
   * 下位Recordのキーとなっているフィールドに関する、上位のRecord
   * @param dataCache
   */
  protected void loadSubIds(DataCache dataCache) {
    Record[] records = dataCache.getData(originTable);
    // If the origin stage put nothing, this stage puts nothing too, and its values read as null.
    if (records == null) return;
    
    ArrayList<Long> idList = new ArrayList<>(records.length);
    for (Record rec: records) {
      // A null placeholder keeps the id list aligned with rows so the list length still equals the
      // DataCache count.
      if (rec == null) {
        idList.add(null);
        continue;
      }
      Long id = (Long)rec.getObject(subField.getColumnName());
      idList.add(id);
    }
    // putData asserts that the fetched array has exactly count entries, one per row.
    dataCache.putData(this, recordDao.getRecordsByIds((ProgressInfo)null,(Collection)idList));
  }
    
  protected void loadNothing(DataCache dataCache) {
    // [TODO]
    // not implemented      
  }
  
}
