/*
 * Defines the main window's address-book tab (titled 名簿) as static MainFunc entries. Each entry
 * pairs a registration name, a display label and a Permission with an execute() method that opens
 * one dialog or panel. Every execute() goes through runWithSession with a SessionAction, so the
 * dialog gets the Session supplied by that call and uses host.shell as its parent. The constructor
 * places these entries into titled FuncGroups with separators. MainTabs later reads those groups,
 * registers each function by name, and sets host on each function while building its button,
 * before that button can call execute().
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainFunc.Permission;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.CustomerDeletePanel;
import com.cm55.gs.swt.customer.CustomerPicker;
import com.cm55.gs.swt.customer.contact.ContactKindPanel;
import com.cm55.gs.swt.customer.contact.ContactSetListPanel;
import com.cm55.gs.swt.customer.contact.IndivContactList;
import com.cm55.gs.swt.customer.counting.CustomerExtractPage;
import com.cm55.gs.swt.customer.menu.CustomerPanel;
import com.cm55.gs.swt.customer.rank.RankManagerPanel;
import com.cm55.gs.swt.customer.rewards.OpeKindListPanel;
import com.cm55.gs.swt.customer.rewards.RewardsCount;
import com.cm55.gs.swt.customer.rewards.RewardsOpeListPanel;
import com.cm55.gs.swt.label.CustomerLabelPrintPanel;
import com.cm55.gs.swt.maker.MakerCodeList;
import com.cm55.gs.swt.maker.MakerList;
import com.cm55.gs.swt.maker.MakerMerger;
import com.cm55.gs.swt.maker.ModeSelectPanel;
import com.cm55.gs.swt.maker.MakerListPanel;
import com.cm55.gs.swt.people.MailSearchPanel;
import com.cm55.gs.swt.panel.PhoneSearchPanel;
import com.cm55.gs.swt.area.AreaEditor;
import com.cm55.gs.swt.person.PersonClassTreePanel;
import com.cm55.gs.swt.person.PersonList;
import com.cm55.gs.swt.person.PersonSearchPanel;
import com.cm55.gs.swt.staff.StaffList;
import com.cm55.gs.swt.supplier.SupplierListPanel;
import com.cm55.gs.swt.usercolumn.UserColumnPanel;
import com.cm55.gs.term.swt.SessionAction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * The constructor is package-private, so only code in this package creates the tab. The function
 * fields are static, so every instance and every MainTabs built from this tab share the same
 * function objects.
 */
public class AddressBookTab extends MainTab {
  private static final Logger log = LoggerFactory.getLogger(AddressBookTab.class);

  /** 個人一覧 */
  public static MainFunc personListFunction = new SessionFunction("personList",
      "個人一覧", Permission.ROOT) {
    @Override
    public void execute() {
      // The person, area, group, search, staff and contact entries pass false as the first
      // argument to runWithSession. The supplier, maker, customer and rewards entries pass true.
      runWithSession(false, new SessionAction() {
        @Override
        public void execute(Session conn) {
          // The window is parented on host.shell, which relies on MainTabs having set host when it
          // built this function's button. The session goes to open(), not to the constructor.
          new PersonList.PersonListItem(host.shell).open(conn);
        }
      });
    }
  };

  /** 地域分類 */
  public static MainFunc areaTreeFunction = new SessionFunction("areaTree",
      "地域分類", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        @Override
        public void execute(Session conn) {
          // The cast assumes getRelated(ClassTree.class) returns a ClassTreeStore. Any other type
          // throws ClassCastException before the editor opens.
          ClassTreeStore classTreeStore = (ClassTreeStore) conn.getRelated(ClassTree.class);
          // The tree is fixed by ClassTree.regionDef, so the editor always opens on that
          // predefined tree rather than one the user chooses.
          ClassTree classTree = classTreeStore.getPredefinedTree(ClassTree.regionDef);
          // Unlike most entries here, the dialog receives both the session and the tree through
          // init() instead of an open() call.
          new AreaEditor.AreaDialog(host.shell).init(conn, classTree);
        }
      });
    }
  };

  /** グループ・個人編集 */
  public static MainFunc groupPersonEditFunction = new SessionFunction("groupPersonEdit",
      "ｸﾞﾙｰﾌﾟ･個人編集", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        @Override
        public void execute(Session session) {
          // A static helper builds and opens the dialog. The shell and session are both passed
          // explicitly, as in the other static open calls in this file.
          PersonClassTreePanel.openDialog(host.shell, session);
        }
      });
    }
  };


  /** 人物検索 */
  public static MainFunc personSearchFunction = new SessionFunction("personSearch",
      "個人検索", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        @Override
        public void execute(Session conn) {
          // The holder object is created with the shell and then opened with the session, the same
          // two-step pattern as the phone and mail searches below.
          new PersonSearchPanel.PersonSearchPanelHolder(host.shell).open(conn);
        }
      });
    }
  };

  /** 顧客電話番号検索 */
  public static MainFunc customerPhoneSearchFunction = new SessionFunction("customerPhoneSearch",
      "電話番号検索", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        @Override
        public void execute(Session conn) {
          new PhoneSearchPanel.PhoneSearchDialog(host.shell).open(conn);
        }
      });
    }

  };

  /** 顧客メール検索 */
  public static MainFunc customerMailSearchFunction = new SessionFunction("customerMailSearch",
      "ﾒｰﾙｱﾄﾞﾚｽ検索", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        @Override
        public void execute(Session conn) {
          new MailSearchPanel.MailSearchDialog(host.shell).open(conn);
        }
      });
    }
  };

  /** スタッフ一覧 */
  public static MainFunc staffListFunction = new SessionFunction("staffList", "スタッフ一覧",
      Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        @Override
        public void execute(Session conn) {
          new StaffList.StaffListWindow(host.shell).open(conn);
        }
      });
    }
  };

  /** 仕入先一覧 */
  public static MainFunc supplierListFunction = new SessionFunction("supplierList", "仕入先一覧",
      Permission.ROOT) {
    @Override
    public void execute() {
      // From this entry on, the maker, supplier, customer and rewards functions pass true to
      // runWithSession instead of false.
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session conn) {
          new SupplierListPanel.SupplierListDialog(host.shell).open(conn);
        }
      });
    }
  };

  /** メーカー一覧 */
  public static MainFunc makerListFunction = new SessionFunction("makerList", "ﾒｰｶｰ一覧",
      Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session conn) {
          new MakerListPanel.MakerListDialog(host.shell).open(conn);
        }
      });
    }
  };

  /** メーカー分類 */
  public static MainFunc makerTreeFunction = new SessionFunction("makerTree", "ﾒｰｶｰ分類",
      Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session conn) {
          // Despite the 分類 label, this entry opens MakerList's window, while the メーカー一覧 entry
          // above opens MakerListPanel.
          new MakerList.MakerListWindow(host.shell).open(conn);
        }
      });
    }
  };

  /** メーカー/仕入先対応 */
  public static MainFunc makerSupplierFunction = new SessionFunction("makerSupplier",
      "ﾒｰｶｰ/仕入先対応", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session conn) {
          new ModeSelectPanel.MakerSelectDialog(host.shell).open(conn);
        }
      });
    }
  };

  /** メーカーコード一覧 */
  public static MainFunc makerCodeListFunction = new SessionFunction("makerCodeList", "ﾒｰｶｰｺｰﾄﾞ一覧",
      Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session conn) {
          new MakerCodeList.MakerCodeListDialog(host.shell).open(conn);
        }
      });
    }
  };

  /** メーカー整理 */
  public static MainFunc makerRetirementFunction = new SessionFunction("makerRetirement", "ﾒｰｶｰ整理",
      Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session conn) {
          // No window is built here. MakerMerger.mergeDuplicates receives the shell and session
          // directly, so any dialogs or prompts come from that method.
          MakerMerger.mergeDuplicates(host.shell, conn);
        }
      });
    }
  };

  /** 顧客ランク */
  public static MainFunc customerRankFunction = new SessionFunction("customerRank", "顧客ランク",
      Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          RankManagerPanel.open(host.shell, session);
        }
      });
    }
  };

  /** 顧客ユーザ定義列 */
  public static MainFunc customerUserColDefFunction = new SessionFunction("customerUserColDef",
      "顧客ユーザ定義列", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          // Passing Customer.class tells the shared UserColumnPanel which entity's user-defined
          // columns to edit.
          UserColumnPanel.open(host.shell, session, Customer.class);
        }
      });
    }
  };

  /** 顧客分類 */
  public static MainFunc customerTreeFunction = new SessionFunction("customerTree", "顧客分類",
      Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          CustomerPanel.open(host.shell, session);
        }
      });
    }
  };

  /** 顧客検索 */
  public static MainFunc customerSearchFunction = new SessionFunction("customerSearch", "顧客検索",
      Permission.NONE) {
    // This entry and the label-print entry are declared with Permission.NONE. Every other entry in
    // this tab uses Permission.ROOT.
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          // 検索パネルを開く
          new CustomerPicker.CustomerPickerDialog(host.shell).open(session);
        }
      });
    }
  };

  /** 顧客削除 */
  public static MainFunc customerDeleteFunction = new SessionFunction("customerDelete", "顧客削除",
      Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          new CustomerDeletePanel.CustomerDeleteDialog(host.shell).open(session);
        }
      });
    }
  };

  /** 顧客抽出 */
  public static MainFunc customerExtractFunction = new SessionFunction("customerExtract", "顧客抽出",
      Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          new CustomerExtractPage.ExtractShell(host.shell).open(session);
        }
      });
    }
  };

  /** 顧客ラベル印刷 */
  public static MainFunc customerLabelPrintFunction = new SessionFunction("customerLabelPrint",
      "顧客ﾗﾍﾞﾙ", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          // A boolean flag of true is passed to the dialog constructor along with the shell. This
          // is the only dialog in the tab built with an extra constructor argument.
          new CustomerLabelPrintPanel.CustomerLabelPrintDialog(host.shell, true).open(session);
        }
      });
    }
  };

  /** 顧客のコンタクトタイプ一覧 */
  public static MainFunc contactKindFunction = new SessionFunction("contactKind",
      "顧客コンタクト区分", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        @Override
        public void execute(Session conn) {
          ContactKindPanel.open(host.shell, conn);
        }
      });
    }
  };
  
  /** 一括コンタクト */
  public static MainFunc contactSetFunction = new SessionFunction("contactSet",
      "顧客一括コンタクト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        @Override
        public void execute(Session conn) {
          new ContactSetListPanel.ContactSetListFactory(host.shell).open(conn);
        }
      });
    }
  };

  /** 個別コンタクトリスト */
  public static MainFunc indivContactListFunction = new SessionFunction("indivContactList",
      "個別コンタクトリスト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        @Override
        public void execute(Session conn) {
          // openFor always receives null as its second argument from this entry.
          new IndivContactList.IndivContactListFactory(host.shell).loadContent(conn, null);
        }
      });
    }
  };
  
  /**
   * The three rewards entries have no Javadoc. In the constructor their holders carry the shorter
   * titles 操作区分, 集計表 and 操作・履歴, which buildGroupView uses as button text.
   */
  public static MainFunc rewardsOpeKindFunction = new SessionFunction("rewardsOpeKind",
      "ポイント操作区分", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          OpeKindListPanel.open(host.shell, session);
        }
      });
    }
  };

  public static MainFunc rewardsOperationFunction = new SessionFunction("rewardsOperation",
      "ポイント操作・履歴", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          new RewardsOpeListPanel.RewardsOpeListDialog(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc rewardsCountingFunction = new SessionFunction("rewardsCounting",
      "ポイント集計表", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          // The counting report is opened through RewardsCount's Factory, using the shell and the
          // session.
          new RewardsCount.Factory(host.shell).open(session);
        }
      });
    }
  };

  /**
   * The group order here becomes the order of the labelled groups on the tab page. Within a group,
   * FuncSeparator entries become spacers and each FuncHolder becomes one button.
   */
  AddressBookTab() {
    // MainTabs reads this title through getTitle() both for the tab's tree node and for the tab
    // page label.
    title = "名簿";
    // Every FuncHolder must wrap a SessionFunction, because MainTabs.buildGroupView casts to it.
    // Button order follows these lists, not the field order: for example, rewardsCountingFunction
    // comes before rewardsOperationFunction here.
    setGroups(new FuncGroup[] {
        new FuncGroup("個人・グループ", 
            new FuncHolder(null, personListFunction), 
            new FuncHolder(null, areaTreeFunction), 
            new FuncHolder(null, groupPersonEditFunction),
            new FuncSeparator(),
            new FuncHolder(null, personSearchFunction), 
            new FuncHolder(null, customerPhoneSearchFunction), 
            new FuncHolder(null, customerMailSearchFunction), 
            new FuncSeparator(),
            new FuncHolder(null, staffListFunction)), 
        new FuncGroup(
            "ﾒｰｶｰ・仕入先",
            new FuncHolder(null, supplierListFunction), 
            new FuncHolder(null, makerListFunction),
            new FuncHolder(null, makerTreeFunction),
            new FuncSeparator(),
            new FuncHolder(null, makerSupplierFunction),
            new FuncSeparator(),
            new FuncHolder(null, makerCodeListFunction),
            new FuncHolder(null, makerRetirementFunction)),
        new FuncGroup("顧客", 
            new FuncHolder(null, customerRankFunction),
            new FuncHolder("ユーザ定義列", customerUserColDefFunction),
            new FuncSeparator(),
            new FuncHolder(null, customerTreeFunction), 
            new FuncHolder(null, customerSearchFunction), 
            new FuncHolder(null, customerDeleteFunction), 
            new FuncSeparator(),
            new FuncHolder(null, customerExtractFunction),
            new FuncSeparator(),
            new FuncHolder("ラベル印刷", customerLabelPrintFunction)),
        new FuncGroup("顧客ｺﾝﾀｸﾄ",
            new FuncHolder("ｺﾝﾀｸﾄ区分", contactKindFunction),
            new FuncHolder("一括ｺﾝﾀｸﾄ", contactSetFunction),
            new FuncHolder("個別ｺﾝﾀｸﾄ", indivContactListFunction)
            ),
        new FuncGroup("ポイント", 
            new FuncHolder("操作区分", rewardsOpeKindFunction),
            new FuncSeparator(),
            new FuncHolder("集計表", rewardsCountingFunction),
            new FuncHolder("操作・履歴", rewardsOperationFunction)
            )
        });
  }

}
