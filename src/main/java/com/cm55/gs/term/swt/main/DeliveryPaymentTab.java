/*
 * Builds the delivery-and-payment tab of the main window. Each static MainFunc is an anonymous
 * SessionFunction whose execute() passes a SessionAction to runWithSession(true, …), and that
 * action opens one list, panel or dialog on host.shell with the Session it receives. The
 * constructor sets the tab title and places these same static instances into two FuncGroups: the
 * first holds delivery lists and undelivered-reason maintenance, and the second holds payment
 * setup and receipt reports. The three receipt-related functions override isEnabled so that they
 * depend on the CREDIT_SALE system feature.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SystemFeature;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.PayMethodListPanel;
import com.cm55.gs.swt.customer.receipt.ReceiptTotalPanel;
import com.cm55.gs.swt.customer.receipt.ReceivedHistoryPanel;
import com.cm55.gs.swt.delivery.DeliveryList;
import com.cm55.gs.swt.delivery.UndeliveredList;
import com.cm55.gs.swt.delivery.UndeliveredReasonPage;
import com.cm55.gs.swt.delivery2.BankListPanel;
import com.cm55.gs.swt.delivery2.RecoveryMethodPanel;
import com.cm55.gs.swt.delivery2.TimeSlotPanel;
import com.cm55.gs.term.swt.SessionAction;

public class DeliveryPaymentTab extends MainTab {

	/**
	 * Only this function and undeliveredFunc are declared with Permission.NONE. Every other
	 * function in this tab requires ROOT.
	 */
	public static MainFunc deliveryFunc = new SessionFunction("deliveryList", "配送リスト", MainFunc.Permission.NONE) {
		@Override
		public void execute() {
			// Every function in this tab calls runWithSession with true, while the developer and
			// standalone tabs pass false. Keep the flag consistent when adding entries here.
			runWithSession(true, new SessionAction() {
				public void execute(Session conn) {
					new DeliveryList.Dialog(host.shell).open(conn);
				}
			});
		}
	};

  /**
   * This function opens the panel through a static open(shell, session) helper rather than by
   * building a Dialog object. The same pattern is used by the reason, pay-method, bank and
   * recovery-method entries.
   */
  public static MainFunc timeSlotFunc = new SessionFunction("timeSlotList", "時間帯リスト", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          TimeSlotPanel.open(host.shell, conn);
        }
      });
    }
  };

	public static MainFunc undeliveredFunc = new SessionFunction("undeliveredList", "持帰履歴", MainFunc.Permission.NONE) {
		@Override
		public void execute() {
			runWithSession(true, new SessionAction() {
				public void execute(Session conn) {
					new UndeliveredList.Dialog(host.shell).open(conn);
				}
			});
		}
	};

	/**
	 * This entry maintains the reason list used by the undelivered history. It is ROOT-only, while
	 * the history view itself is open to everyone.
	 */
	public static MainFunc undeliveredReasonFunc = new SessionFunction("undeliveredReasons", "持帰理由", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(true, new SessionAction() {
				public void execute(Session conn) {
					UndeliveredReasonPage.show(host.shell, conn);
				}
			});
		}
	};

	public static MainFunc customerPayMethodFunc = new SessionFunction("customerPayMethod", "顧客支払方法", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(true, new SessionAction() {
				public void execute(Session conn) {
					PayMethodListPanel.open(host.shell, conn);
				}
			});
		}
	};

	public static MainFunc bankFunc = new SessionFunction("bankList", "金融機関リスト", MainFunc.Permission.ROOT) {
		@Override
		public void execute() {
			runWithSession(true, new SessionAction() {
				public void execute(Session conn) {
					BankListPanel.open(host.shell, conn);
				}
			});
		}
	};

  public static MainFunc recoveryMethodFunc =  new SessionFunction("recoveryMethodList", "回収方法", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          RecoveryMethodPanel.open(host.shell, conn);
        }
      });
    }
    // The enabled state is read from SysConfig on every call. It is not cached, so a change to the
    // CREDIT_SALE permission takes effect the next time the menu asks.
    @Override
    public boolean isEnabled() {
      return SysConfig.isAllowed(SystemFeature.CREDIT_SALE);
    }
  };
  
  /**
   * This function shares the CREDIT_SALE gate with recoveryMethodFunc and receivedCountingFunc.
   * The "入金" group may therefore show entries that cannot be used when that feature is off.
   */
  public static MainFunc receivedHistoryFunc =  new SessionFunction("receivedHistory", "入金履歴", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new ReceivedHistoryPanel.Dialog(host.shell).open(conn);
        }
      });
    }
    @Override
    public boolean isEnabled() {
      return SysConfig.isAllowed(SystemFeature.CREDIT_SALE);
    }
    
  };
  
  public static MainFunc receivedCountingFunc =  new SessionFunction("receivedCounting", "入金集計", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new ReceiptTotalPanel.ReceiptTotalWindow(host.shell).open(conn);
        }
      });
    }
    
    @Override
    public boolean isEnabled() {
      return SysConfig.isAllowed(SystemFeature.CREDIT_SALE);
    }
  };

  /**
   * The constructor is package-private, so only code in this package can create the tab. The func
   * objects are static, so every instance of the tab shares the same MainFunc objects.
   */
  DeliveryPaymentTab() {

    title = "配送・入金";
    // Group order and holder order here set the on-screen layout, and FuncSeparator inserts a
    // break between subsets. The first holder passes null as its label, while all the others give
    // an explicit one.
    setGroups(new FuncGroup[] {

        new FuncGroup("配送", 
            new FuncHolder(null, deliveryFunc), 
            new FuncHolder("時間帯", timeSlotFunc),
            new FuncSeparator(),
            new FuncHolder("持帰記録", undeliveredFunc),
            new FuncHolder("持帰理由", undeliveredReasonFunc)
            ),

        new FuncGroup("入金",
            new FuncHolder("顧客支払方法", customerPayMethodFunc),
            new FuncHolder("金融機関", bankFunc),
            new FuncHolder("回収方法", recoveryMethodFunc),
            new FuncSeparator(),
            new FuncHolder("入金履歴", receivedHistoryFunc),
            new FuncHolder("入金集計", receivedCountingFunc)
            )

    });
  }

}
