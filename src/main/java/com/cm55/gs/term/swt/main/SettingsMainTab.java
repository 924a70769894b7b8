/*
 * Builds the settings tab of the main window. The constructor sets the title and passes four
 * groups to setGroups: administrator, global settings, initial registration and label design. Each
 * FuncHolder entry points at one of the public static MainFunc fields below. Each field is an
 * anonymous SessionFunction with an identifier, a display name and Permission.ROOT. Its execute
 * hands a SessionAction to runWithSession, which supplies the Session that is passed to a dialog
 * parented to host.shell. The fields are created once, when the class is initialized, before any
 * constructor runs, so the holders never see null and every tab instance shares the same function
 * objects.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainFunc.Permission;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.setting2.CompanyPanel;
import com.cm55.gs.swt.customer.CustomerCodeInitPanel;
import com.cm55.gs.swt.customer.rewards.RewardsSettingPanel;
import com.cm55.gs.swt.goods.importwindow.GoodsCodeInitPanel;
import com.cm55.gs.swt.setting.InstoreJanPanel;
import com.cm55.gs.swt.inventory.ForceInventoryPrice;
import com.cm55.gs.swt.inventory.InventorySettingPanel;
import com.cm55.gs.swt.label.design.CustomerLabelEditor;
import com.cm55.gs.swt.label.design.GoodsLabelEditor;
import com.cm55.gs.swt.label.design.LendingLabelEditor;
import com.cm55.gs.swt.group.GroupImporter;
import com.cm55.gs.swt.person.PersonImporter;
import com.cm55.gs.swt.staff.RootConfigDialog;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.tax.ConsumptionTaxPanel;
import com.cm55.gs.swt.zipcode.ZipCodeListPanel;
import com.cm55.gs.term.swt.SessionAction;

/**
 * Also typed as FuncTabMarker, which RegisterMainTab in the same package is not; everything the
 * tab offers comes from the setGroups call in the constructor.
 */
public class SettingsMainTab 
  extends MainTab 
  implements FuncTabMarker  {

  /**
   * Package-private, so only code in this package can create the tab. setGroups receives the
   * groups in this array order, and each group receives its holders in the order listed.
   * FuncSeparator entries split the initial registration group into three blocks: goods code;
   * customer code and the two imports; forced inventory price.
   */
  SettingsMainTab() {
    title = "設定";
    setGroups(new FuncGroup[] {
      new FuncGroup("管理者",
        new FuncHolder(null, rootConfigFunc)
      ),
      new FuncGroup("全体設定",
        new FuncHolder(null, companyDataFunc),
        new FuncHolder("消費税", consumptionTaxFunc),
        new FuncHolder("郵便番号簿", zipCodeListFunc),
        new FuncHolder("ｲﾝｽﾄｱJAN", instoreJanFunc),
        new FuncHolder("在庫管理", inventorySettingFunc),
        new FuncHolder("ﾎﾟｲﾝﾄ設定", rewardsSettingFunc)
      ),
      new FuncGroup("初期登録",
        new FuncHolder("商品ｺｰﾄﾞ初期値", goodsCodeInitFunc),
        new FuncSeparator(),
        new FuncHolder("顧客ｺｰﾄﾞ初期値", customerCodeInitFunc),
        new FuncHolder("個人ｲﾝﾎﾟｰﾄ", personAppendImportFunc),
        new FuncHolder("ｸﾞﾙｰﾌﾟｲﾝﾎﾟｰﾄ", groupAppendImportFunc),
        new FuncSeparator(),
        new FuncHolder("在庫金額強制", forceInventoryPriceFunc)
      ),
      new FuncGroup("デザイン",
        new FuncHolder("商品ラベル", goodsLabelDesignFunc),
        new FuncHolder("顧客ラベル", customerLabelDesignFunc),
        new FuncHolder("貸出品ラベル", lendingLabelDesignFunc)
      )            
    });
  }

  public static MainFunc rootConfigFunc = new SessionFunction("rootConfig", "管理者設定", Permission.ROOT) {
    @Override
    public void execute() {
      // Root mode is left unconditionally, before runWithSession is even asked for a session, so
      // it is exited each time this entry runs, whatever the dialog does afterwards.
      StaffManager.exitRootMode();
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          RootConfigDialog.showRootConfigDialog(host.shell, session);
        }
      });
      
    }
  };
   
  /**
   * Like rootConfigFunc, this function sits in a holder whose label is null, while every other
   * holder in the tab gives explicit text.
   */
  public static MainFunc companyDataFunc = new SessionFunction("companyData", "自社情報", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          CompanyPanel.showDialog(host.shell, session);
        }
      });
    }
  };
    
  public static MainFunc consumptionTaxFunc = new SessionFunction("consumptionTax", "消費税設定", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          ConsumptionTaxPanel.open(host.shell, session);
        }
      });
    }
  };
  
  public static MainFunc zipCodeListFunc = new SessionFunction("zipCodeList", "郵便番号簿", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          ZipCodeListPanel.open(host.shell, session);
        }
      });
    }
  };
  
  public static MainFunc instoreJanFunc = new SessionFunction("instoreJan", "インストアJAN設定", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          InstoreJanPanel.show(host.shell, session);
        }
      });
    }
  };
  
  public static MainFunc inventorySettingFunc = new SessionFunction("inventorySetting", "在庫管理設定", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          InventorySettingPanel.openSettings(host.shell, session);
        }
      });
    }
  };
  
  public static MainFunc rewardsSettingFunc = new SessionFunction("rewardsSetting", "ポイント設定", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          RewardsSettingPanel.open(host.shell, session);
        }
      });
    }
  };
  
  public static MainFunc goodsCodeInitFunc = new SessionFunction("goodsCodeInit", "商品コード初期値", Permission.ROOT) {
    @Override
    public void execute() {
      // Passes false to runWithSession, as do customerCodeInitFunc, personAppendImportFunc and
      // groupAppendImportFunc; every other function in this tab passes true. The flag is forwarded
      // unchanged from here.
      runWithSession(false, new SessionAction() {
        public void execute(Session session) {
          // A new dialog object is constructed on every invocation and then opened with the
          // session, instead of calling a static open method as most entries here do.
          new GoodsCodeInitPanel.GoodsCodeInitDialog(host.shell).open(session);
        }
      });
    }
  };
  
  public static MainFunc customerCodeInitFunc = new SessionFunction("customerCodeInit", "顧客コード初期値", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        public void execute(Session session) {
          new CustomerCodeInitPanel.CustomerCodeInitDialog(host.shell).open(session);
        }
      });
    }
  };
  
  
  /**
   * This import and groupAppendImportFunc differ only in the static method they call,
   * PersonImporter.runImport versus GroupImporter.importGroups.
   */
  public static MainFunc personAppendImportFunc = new SessionFunction("personAppendImport", "個人インポート", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        public void execute(Session session) {
          PersonImporter.runImport(host.shell, session);
        }
      });
    }
  };
  
  public static MainFunc groupAppendImportFunc = new SessionFunction("groupAppendImport", "グループインポート", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(false, new SessionAction() {
        public void execute(Session session) {
          GroupImporter.importGroups(host.shell, session);
        }
      });
    }
  };
  
  /**
   * Although it shares the initial registration group with the false-flag entries above, this
   * function passes true to runWithSession.
   */
  public static MainFunc forceInventoryPriceFunc = new SessionFunction("forceInventoryPrice", "在庫金額強制", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          ForceInventoryPrice.open(host.shell, session);
        }
      });
    }
  };
  
  /**
   * The three label design functions are identical apart from the editor class whose static open
   * receives the shell and session.
   */
  public static MainFunc goodsLabelDesignFunc = new SessionFunction("goodsLabelDesign", "商品ラベルデザイン", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          GoodsLabelEditor.open(host.shell, session);
        }
      });
    }    
  };
  
  public static MainFunc customerLabelDesignFunc = new SessionFunction("customerLabelDesign", "顧客ラベルデザイン", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          CustomerLabelEditor.open(host.shell, session);
        }
      });
    }    
  };
  
  /**
   * Last of the design entries; like the others in this tab it requires Permission.ROOT.
   */
  public static MainFunc lendingLabelDesignFunc = new SessionFunction("lendingLabelDesign", "貸出品ラベルデザイン", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          LendingLabelEditor.open(host.shell, session);
        }
      });
    }    
  };
  
  
}
