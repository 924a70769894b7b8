/*
 * Builds the goods tab of the main window: a title plus grouped menu entries that each open one
 * goods-related window. Every entry is a static MainFunc whose execute method hands runWithSession
 * a callback; inside that callback the target panel is opened with the supplied Session and
 * host.shell as its parent. The constructor then arranges these shared static instances into
 * labelled groups, with separators, through setGroups. The functions are static and the tab is
 * built from them, so the same MainFunc objects back every GoodsMainTab instance.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainFunc.Permission;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.usercolumn.UserColumnPanel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.goods.staple.StapleKindPanel;
import com.cm55.gs.swt.goods.GoodsListPanel;
import com.cm55.gs.swt.goods.GoodsListInfoPanel;
import com.cm55.gs.swt.goods.GoodsMultiEditPanel;
import com.cm55.gs.swt.goods.DuplicateJanCheckPanel;
import com.cm55.gs.swt.goods.JanMakerCheckPanel;
import com.cm55.gs.swt.goods.set.SetListPanel;
import com.cm55.gs.swt.goods.importwindow.GoodsImportLauncher;
import com.cm55.gs.swt.goods.importwindow.PriceImportLauncher;
import com.cm55.gs.swt.goods.imp.GoodsImportExporter;
import com.cm55.gs.swt.goods.group.GroupListPanel;
import com.cm55.gs.swt.goods.actions.GoodsClassTree;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow;
import com.cm55.gs.swt.goods.price.GrossProfitPanel;
import com.cm55.gs.swt.goods.price.GoodsPriceSchedulePanel;
import com.cm55.gs.swt.goods.price.PriceClassListPanel;
import com.cm55.gs.swt.goods.price.PricePlanPanel;
import com.cm55.gs.swt.goods.ledger.GoodsLedgerPanel;
import com.cm55.gs.swt.label.GoodsLabelPrint;
import com.cm55.gs.swt.label.LabelPrintWithCopies;
import com.cm55.gs.swt.label.NonpluLabelPanel;
import com.cm55.gs.swt.export.EzsExportPanel;
import com.cm55.gs.term.swt.SessionAction;

/**
 * 商品メインウインドウタブ。
 */
public class GoodsMainTab extends MainTab {

  /**
   * Each entry is an anonymous SessionFunction subclass built from an identifier, a display title
   * and a Permission. The identifier matches the field name. Java static initialization finishes
   * these fields before the constructor below reads them, so the FuncHolders never see null
   * functions.
   */
  public static MainFunc goodsStapleKind = new SessionFunction("goodsStapleKind", "商品定番区分", Permission.ROOT) {
    @Override
    public void execute() {
      // The panel is never opened directly from execute. runWithSession receives true and this
      // SessionAction, and only the callback gets a Session to pass on. Every entry in this class
      // follows the same shape and passes true.
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          StapleKindPanel.open(host.shell, session);
        }
      });
    }
  };

  /**
   * The user-defined column editor is generic over an entity type; passing Goods.class binds this
   * entry to goods columns.
   */
  public static MainFunc goodsUserColDef = new SessionFunction("goodsUserColDef", "商品ユーザ定義列", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          UserColumnPanel.open(host.shell, session, Goods.class);
        }
      });
    }
  };

  /**
   * Uses showDialog rather than open, but it still receives the parent shell and the session like
   * the other setting entries.
   */
  public static MainFunc priceClassList = new SessionFunction("priceClassList", "商品価格種類", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          PriceClassListPanel.showDialog(host.shell, session);
        }
      });
    }
  };

  /**
   * Goods import and price import (next entry) go through the same launcher package but through
   * separate static entry points.
   */
  public static MainFunc goodsImport = new SessionFunction("goodsImport", "商品インポート", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          GoodsImportLauncher.showGoodsImportDialog(host.shell, session);
        }
      });
    }
  };

  public static MainFunc priceImport = new SessionFunction("priceImport", "価格インポート", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          PriceImportLauncher.showPriceImportDialog(host.shell, session);
        }
      });
    }
  };

  public static MainFunc goodsList = new SessionFunction("goodsList", "商品一覧", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          // A new factory is created on every invocation with the current shell, so nothing is
          // carried over from an earlier click through this field.
          GoodsListPanel.GoodsListFactory launcher = new GoodsListPanel.GoodsListFactory(host.shell);
          launcher.open(session);
        }
      });
    }
  };

  public static MainFunc goodsClassTree = new SessionFunction("goodsClassTree", "商品分類", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          GoodsClassTree.open(host.shell, session);
        }
      });
    }
  };

  public static MainFunc setGoodsList = new SessionFunction("setGoodsList", "セット仕入商品リスト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          SetListPanel.SetListFactory launcher = new SetListPanel.SetListFactory(host.shell);
          launcher.open(session);
        }
      });
    }
  };

  public static MainFunc goodsGroupList = new SessionFunction("goodsGroupList", "商品グループリスト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          // The launcher is constructed and opened in one expression; no reference to it is kept.
          new GroupListPanel.Launcher(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc goodsListEdit = new SessionFunction("goodsListEdit", "商品連続編集", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          // Like the other window-style entries, the shell goes to the constructor and the session
          // goes to open, so the window is tied to the session active in this callback.
          new GoodsMultiEditPanel.ContinuousEditWindow(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc janMakerCheck = new SessionFunction("janMakerCheck", "JANメーカーチェック", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          // Both JAN checks (this one and janDuplicatedCheck) open their own dialogs with the same
          // shell/session pattern. They share no state.
          new JanMakerCheckPanel.JanMakerCheckDialog(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc janDuplicatedCheck = new SessionFunction("janDuplicatedCheck", "JAN重複チェック", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new DuplicateJanCheckPanel.DuplicateJanCheckWindow(host.shell).open(session);
        }
      });
    }
  };

  /**
   * The remaining check and extract entries keep Permission.ROOT.
   */
  public static MainFunc grossProfitCheck = new SessionFunction("grossProfitCheck", "商品粗利チェック", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new GrossProfitPanel.GrossProfitPanelDialog(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc goodsExtract = new SessionFunction("goodsExtract", "商品抽出", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new GoodsExtractWindow.ExtractWindowAction(host.shell).open(session);
        }
      });
    }
  };

  /**
   * Declared with Permission.NONE, while priceSchedule2 below uses Permission.ROOT. Both sit in
   * the same utility group but open different panel factories.
   */
  public static MainFunc priceSchedule = new SessionFunction("priceSchedule", "商品価格予定", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new PricePlanPanel.PricePlanPanelFactory(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc priceSchedule2 = new SessionFunction("priceSchedule2", "商品価格予定2", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new GoodsPriceSchedulePanel.GoodsPriceSchedulePanelFactory(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc oldGoodsExport = new SessionFunction("oldGoodsExport", "旧商品エクスポート", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          // Unlike the other entries, this one calls export directly instead of open. The dialog
          // constructor receives true, and both trailing arguments are passed as null.
          new GoodsLedgerPanel.ExportDialog(host.shell, true).export(session, null, null);
        }
      });
    }
  };

  public static MainFunc goodsImportExport = new SessionFunction("goodsImportExport", "商品インポート・エクスポート", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          // A static show call taking shell and session, the same shape as the import launchers
          // above.
          GoodsImportExporter.show(host.shell, session);
        }
      });
    }
  };

  /**
   * This entry and the three label-printing entries below are declared with Permission.NONE.
   */
  public static MainFunc goodsListInfo = new SessionFunction("goodsListInfo", "商品連続情報", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new GoodsListInfoPanel.GoodsListFrame(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc goodsLabelPrint = new SessionFunction("goodsLabelPrint", "商品ラベル印刷", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          // The label print window's constructor receives true as a second argument;
          // LabelPrintWithCopies.Window2 in the next entry takes only the shell.
          new GoodsLabelPrint.LabelPrintWindow(host.shell, true).open(session);
        }
      });
    }
  };

  public static MainFunc goodsLabelPrint2 = new SessionFunction("goodsLabelPrint2", "商品ラベル印刷２", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new LabelPrintWithCopies.Window2(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc nonpluLabelPrint = new SessionFunction("nonpluLabelPrint", "NON-PLUラベル印刷", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new NonpluLabelPanel.NonpluLabelWindow(host.shell).open(session);
        }

      });
    }
  };

  /**
   * Runs ExportOutputTask.run with the session instead of opening a window, so this entry starts
   * an export task directly from the menu.
   */
  public static MainFunc egsGoodsExport = new SessionFunction("egsGoodsExport", "ｲｰｼﾞｰｼｪﾙﾌ用商品エクスポート", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new EzsExportPanel.ExportOutputTask(host.shell).open(session);
        }
      });
    }
  };

  /**
   * Package-private, so only code in this package can create the tab. The title is assigned before
   * the groups are installed.
   */
  GoodsMainTab() {
    title = "商品";

    // Groups and holders appear in display order. Each FuncHolder pairs a short half-width caption
    // with one of the static functions, and each FuncSeparator splits a group into subsections.
    // goodsList, goodsClassTree and goodsExtract get a null caption, while all others get an
    // explicit one. All 23 functions declared above are placed exactly once.
    setGroups(new FuncGroup[] {
        new FuncGroup("設定",
            new FuncHolder("定番区分", goodsStapleKind), new FuncSeparator(),
            new FuncHolder("ﾕｰｻﾞ定義列", goodsUserColDef), new FuncSeparator(),
            new FuncHolder("価格種類", priceClassList)
        ),
        new FuncGroup("編集",
            new FuncHolder("商品ｲﾝﾎﾟｰﾄ", goodsImport),
            new FuncHolder("価格ｲﾝﾎﾟｰﾄ", priceImport), new FuncSeparator(),
            new FuncHolder(null, goodsList),
            new FuncHolder(null, goodsClassTree),
            new FuncHolder("ｾｯﾄ仕入商品", setGoodsList),
            new FuncHolder("商品ｸﾞﾙｰﾌﾟ", goodsGroupList),
            new FuncSeparator(),
            new FuncHolder("連続編集", goodsListEdit)
        ),
        new FuncGroup("ﾁｪｯｸ･抽出",
            new FuncHolder("JANﾒｰｶｰﾁｪｯｸ", janMakerCheck),
            new FuncHolder("JAN重複ﾁｪｯｸ", janDuplicatedCheck),
            new FuncSeparator(),
            new FuncHolder("粗利ﾁｪｯｸ", grossProfitCheck),
            new FuncSeparator(),
            new FuncHolder(null, goodsExtract)
        ),
        new FuncGroup("ﾕｰﾃｨﾘﾃｨ",
            new FuncHolder("価格予定", priceSchedule),
            new FuncHolder("価格予定2", priceSchedule2),
            new FuncSeparator(),
            new FuncHolder("ｴｸｽﾎﾟｰﾄ", oldGoodsExport),
            new FuncHolder("ｲﾝ･ｴｸｽﾎﾟｰﾄ", goodsImportExport),
            new FuncSeparator(),
            new FuncHolder("連続情報", goodsListInfo)
        ),
        new FuncGroup("ラベル印刷",
            new FuncHolder("ﾗﾍﾞﾙ印刷", goodsLabelPrint),
            new FuncHolder("ﾗﾍﾞﾙ印刷2", goodsLabelPrint2),
            new FuncHolder("NON-PLUﾗﾍﾞﾙ", nonpluLabelPrint)
        ),
        new FuncGroup("他ソフト",
            new FuncHolder("ｲｰｼﾞｰｼｪﾙﾌ", egsGoodsExport)
        )
    });
  }
}
