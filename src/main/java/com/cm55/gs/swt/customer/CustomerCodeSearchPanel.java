/*
 * A one-field panel looks up customer trades by a typed or scanned code when Return is pressed in
 * that field. The search runs inside a progress dialog and returns an array of trades. If nothing
 * is found, a warning is shown. One match is taken directly, and several matches are offered in a
 * choice dialog. The chosen trade is wrapped in a TradeSelection and dispatched to listeners. The
 * field is cleared after every search, whatever the outcome.
 */
package com.cm55.gs.swt.customer;

import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextEdit;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.StringChoiceDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.ProgressInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CustomerCodeSearchPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(CustomerCodeSearchPanel.class);
  
  /**
   * バーコードテキストフィールド
   */
  @Bound
  public CodeTextField codeText;

  public class CodeTextField extends TextEdit {

    public CodeTextField() {
      tabTraversal = false;
    }

    @Override
    public Control createControl(Composite p) {
      Control control = super.createControl(p);
      control.addTraverseListener(new TraverseListener() {
        @Override
        public void keyTraversed(TraverseEvent event) {
          // Only the Return key starts a search; every other traversal detail returns early and is
          // left to the default handling.
          if (event.detail != SWT.TRAVERSE_RETURN) return;
          searchTradeByCode();
          // Clearing happens after searchTradeByCode returns, including when nothing was found or
          // the choice dialog was cancelled, so the next code starts from an empty field.
          codeText.setText("");
        }
      });
      return control;
    }
  }

  public CustomerCodeSearchPanel() {
    panelItem = new FormItem(this,
      new CompositeItemBuilder(
        null, 
        new FieldItem("codeText", CodeTextField.class),
        null
        )
      );
  }

  @Override
  protected void initialize() {
    
  }

  private final void clearState() {
  }

  /**
   * コードによって取引を検索する
   */
  protected void searchTradeByCode() {
    // The text is read into a final local before the callback because the anonymous Callback can
    // only capture effectively final values.
    final String code = codeText.getText();
    if (log.isTraceEnabled()) log.trace("barcode "+code);
    
    // 取引を探す
    CustomerTrade[] recs = 
      new ProgressDialog(getShell(), "履歴調査中")
    .run(new Callback<CustomerTrade[]>() {
      @Override
      public CustomerTrade[] execute(ProgressInfo info) {
        TradeStore tradeStore = session.getStore(CustomerTrade.class);
        // The store is fetched inside the callback, and the search receives the dialog's
        // ProgressInfo so it can report progress while the dialog is open.
        return tradeStore.searchTrades(info, code, 30);
      }
    });
    
    // recs is dereferenced here and below, so searchTrades must return an empty array rather than
    // null when there is no match.
    if (log.isTraceEnabled()) log.trace("recs "+recs.length);
    
    // 取引が存在しない場合
    if (recs.length == 0) {
      showMessage("取引が特定できません");
      return;
    }
    
    // 取引が一つのみの場合、
    CustomerTrade targetTrade = null;
    if (recs.length == 1) {
      targetTrade = recs[0];
      
    // 複数が存在する場合
    } else {

      // 選択ダイアログを開き、選択する
      int index = new StringChoiceDialog(getShell(), "取引選択",
        new Converter<CustomerTrade, String>(String.class) {
          @Override public String convert(CustomerTrade e) {
            return "" + e;
          }
      }.toTypedArray(recs)).showAndGetIndex();

      // キャンセルされた
      if (index < 0) return;
      
      // 選択された取引
      targetTrade = recs[index];
    }
    
    if (targetTrade == null) return;
    
    // 選択された取引を送出
    openTradeDetail(targetTrade);
    
  }
  
  protected void showMessage(String message) {
    MessageDialogs.showWarning(getShell(), message);
  }
  
  /**
   * 選択された取引を送出する
   */
  protected void openTradeDetail(CustomerTrade writtenTrade) {
    // Listeners on this panel receive the trade through TradeSelection.trade. Nothing else is done
    // with the trade here.
    dispatch(new TradeSelection(writtenTrade));
  }

  /**
   * The constructor is private, so only this panel can create selection events. The trade field is
   * final and set once.
   */
  public class TradeSelection {
    public final CustomerTrade trade;
    private TradeSelection(CustomerTrade writtenTrade) {
      this.trade = writtenTrade;
    }
  }
  
  public void setFocus() {
    codeText.setFocus();
  }

}
