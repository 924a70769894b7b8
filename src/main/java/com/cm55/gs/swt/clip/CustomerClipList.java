/*
 * Keeps one shared customer-clip frame built around a CustomerClipView and lets other code read
 * the customers selected in it. The private constructor is reached only through the FrameHolder
 * factory. getInstance goes through showFrame. getCustomers and getCustomerIds use ensureFrame and
 * queryRecords to turn the frame's selected ids into Customer records, or back into their f_id
 * values.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.dialog2.WindowFrame.FrameHolder;
import com.cm55.util.ArrayUtil;
import com.cm55.util.Converter;
import com.cm55.util.ProgressInfo;

/**
 * 最近の顧客リスト
 */
public class CustomerClipList extends RecordClipFrame<Customer, CustomerClipView> {
  
  private CustomerClipList() {
    super("顧客クリップ", Icons.personIcon, new CustomerClipView());
  } 
  
  /**
   * 顧客クリップリストのフレーム参照
   */
  static FrameHolder<CustomerClipList> factory = new FrameHolder<CustomerClipList>() {

    @Override
    protected CustomerClipList createFrame() {
      return new CustomerClipList();
    }

  };

  /**
   * 顧客クリップリスト・インスタンス取得
   * @return 顧客クリップリスト
   */
  public static CustomerClipList getInstance() {
    return factory.showFrame();
  }

  @Override
  public Customer[] queryRecords(Session session) {
    Long[] ids = requireSelection();
    // No selection gives an empty array, never null, so getCustomerIds then also returns an empty
    // array.
    if (ids == null) return new Customer[0];
    Customer.CustomerStore store = (Customer.CustomerStore) session.getStore(Customer.class); 
    // dropNulls removes null entries from the getByIds result, so the array can be shorter than
    // ids.
    return ArrayUtil.dropNulls(store.getRecords((ProgressInfo)null, ids));
  }

  /**
   * 顧客クリップの顧客を全て取得する。<br>
   * @param session セッション
   * @return 顧客の配列
   */
  public static Customer[] getCustomers(Session session) {
    return factory.ensureFrame().queryRecords(session);
  }

  public static Long[] getCustomerIds(Session session) {
    return new Converter<Customer, Long>(Long.class) {
      @Override
      public Long convert(Customer e) {
        return e.f_id;
      }
    }.toTypedArray(getCustomers(session)); 
    
  }

}
