/*
 * Stage that joins customer details onto rows already loaded by another stage. For each chunk,
 * loadChunk takes the Customer array the origin stage put in the shared data cache, fetches the
 * matching CustomerInfo records in one batch and caches them under this stage. Columns such as
 * NameColumn then read those cached entries row by row, so loadChunk must run after the origin
 * stage has filled the cache.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.DataCache;
import com.cm55.gs.orm.data.Stage;
import com.cm55.util.Converter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomerJoin extends Stage {

  static private final Log log = LogFactory.getLog(CustomerJoin.class);

  protected Stage originTable;

  public CustomerJoin(Stage originTable) {
    this.originTable = originTable;
  }

  abstract public class BaseInfoColumn extends ColumnDef {
    public BaseInfoColumn(String name) {
      super(name);
    }
    /**
     * Reads the entry cached under this join stage, not under the origin stage, so it only finds
     * data after loadChunk has stored it.
     */
    protected CustomerInfo findInfo(int row) {
      return (CustomerInfo)columnSet.cache.getValue(CustomerJoin.this, row);
    }
  }

  public class NameColumn extends BaseInfoColumn {
    public NameColumn(String name) {
      super(name);
    }
    @Override
    public String format(int row) {
      CustomerInfo customerInfo = findInfo(row);
      // A row that has no info entry shows as an empty string instead of throwing.
      if (customerInfo == null) return "";
      return customerInfo.name;
    }
  }

  @Override
  protected void loadChunk(DataCache dataCache) {
    Customer customers[] = (Customer[])dataCache.getData(originTable);
    // If the origin stage has cached nothing for this chunk, nothing is stored for this stage
    // either.
    if (customers == null) return;
    Long[] customerIds = new Converter<Customer, Long>(Long.class) {
      // A null customer becomes a null id, so the id array keeps one slot for each customer slot.
      public Long convert(Customer in) { if (in == null) return null; return in.f_id; }
    }.toTypedArray(customers);

    CustomerInfo[] customerInfos = CustomerInfo.findArray(session, customerIds);
    dataCache.putData(this, customerInfos);
  }
}
