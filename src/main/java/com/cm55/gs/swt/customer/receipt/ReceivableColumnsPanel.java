/*
 * Extends the customer picker list with two receivable columns and provides a search dialog that
 * uses it. 個別売掛 sums the receivables of the listed customer alone. 関連総売掛 sums those of the
 * customer together with the ids returned by getRelatedIds. Both figures are computed through the
 * trade store on each cell request, with no caching.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.customer.CustomerPicker;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

/**
 * 売掛情報付きで表示する顧客一覧。
 */
public class ReceivableColumnsPanel extends CustomerPicker {

  private static final Logger logger = LoggerFactory.getLogger(ReceivableColumnsPanel.class);

  @Override
  protected List<Column> getColumns() {
    // The parent's columns are kept, and the two receivable columns are appended after them.
    List<Column> columnList = super.getColumns();
    columnList.add(new RightTextColumn("個別売掛", "0123456789012345") {
      @Override
      protected String getText(int row) {
        Customer customer = searcher.getRecord(row);
        return customerReceivable(customer).formatNonZero();
      }
    });

    columnList.add(new RightTextColumn("関連総売掛", "0123456789012345") {
      @Override
      protected String getText(int row) {
        Customer customer = searcher.getRecord(row);
        return associateReceivable(customer).formatNonZero();
      }
    });
    return columnList;
  }

  /** 顧客本人の売掛 */
  protected GsMoney customerReceivable(Customer customer) {
    if (logger.isTraceEnabled()) logger.trace("customerReceivable " + customer);
    
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class);
    // A one-element id set gives the sum for this customer only.
    Set<Long> customerIds = new HashSet<>();
    customerIds.add(customer.f_id);
    return new GsMoney(tradeStore.sumReceivable(customerIds));
  }

  /** 関連顧客を含めた売掛 */
  protected GsMoney associateReceivable(Customer customer) {
    if (logger.isTraceEnabled()) logger.trace("associateReceivable " + customer);
    
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class);
    Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
    // Because a set is used, a customer that also appears among its own related ids is counted
    // once.
    Set<Long> customerIds = new HashSet<>();
    customerIds.add(customer.f_id);
    
    // 関連顧客の売り掛けも入れる
    customerIds.addAll(customerStore.getRelatedIds(customer.f_id));
    
    return new GsMoney(tradeStore.sumReceivable(customerIds));
  }

  /** 専用の売掛顧客検索ダイアログ */
  public static class ReceivableCustomerSearch extends SearchPanel.SelectionDialog<Customer> {
    public ReceivableCustomerSearch(Control control) {
      super(control, "売掛顧客検索", new ReceivableColumnsPanel());
    }
  }
}
