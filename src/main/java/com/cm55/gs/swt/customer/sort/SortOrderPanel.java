package com.cm55.gs.swt.customer.sort;

import com.cm55.gs.bl.closing.CustomerSorts;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.util.DataSource;
import com.cm55.gs.swt.SortablePanel;

public class SortOrderPanel extends SortablePanel<Customer> {

  public SortOrderPanel() {
    setSortOrders(new SortOrder[] {new CodeSortOrder(), new KanaSortOrder()});
  }

  public static abstract class SortOrder extends SortablePanel.Order<Customer> {}
  public static class CodeSortOrder extends SortOrder {
    @Override
    public String getName() {return "コード順";}
    @Override
    public DataSource<Customer> createDataSource() {return CustomerSorts.byCode();}
  }
  public static class KanaSortOrder extends SortOrder {
    @Override
    public String getName() {return "よみ順";}
    @Override
    public DataSource<Customer> createDataSource() {return CustomerSorts.byKana();}
  }
}
