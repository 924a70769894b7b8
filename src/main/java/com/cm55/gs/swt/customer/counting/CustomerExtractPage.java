/*
 * Builds a customer extraction screen: a tabbed set of condition widgets on the left and, on the
 * right, a condition list, a result table and clip/export actions. Each condition widget is a
 * small inner panel. Its change callback writes its value into one field of the shared
 * CustomerExtractor held in criteria. The condition list and the result table are given that same
 * extractor instance in initialize. criteria is only created in initialize, so every callback
 * assumes initialize has already run. The page can be shown in a dialog that returns the extracted
 * customer ids, or in a plain panel dialog.
 */
package com.cm55.gs.swt.customer.counting;

import com.cm55.grid.TextEdit;
import com.cm55.grid.FieldItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.LabelItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.RowItems;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.GridItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.ItemList;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.Label2;
import com.cm55.grid.ItemContainer;
import com.cm55.gs.bl.closing.CustomerExtractor;
import com.cm55.gs.bl.closing.ObtainerFactory;
import com.cm55.gs.bl.condition.ConditionItemList.NodeItem;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.usercol.UserColDefTable.UserColBinding;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.classtree.ObtainedClassTreePanel;
import com.cm55.gs.swt.panel.classtree.ClassTreeBase;
import com.cm55.gs.swt.chooser.GoodsSelector;
import com.cm55.gs.swt.chooser.ItemListPanel;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.gs.swt.chooser.ResultTablePanel;
import com.cm55.gs.swt.chooser.ResultTablePanel.ColumnDef;
import com.cm55.gs.swt.chooser.TriStateRadio;
import com.cm55.gs.swt.chooser.UnitNumberSelector;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.customer.contact.BulkContactSelect.BulkContactSelectFactory;
import com.cm55.gs.swt.clip.CustomerClipList;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.export2.ExportPanel;
import com.cm55.gs.swt.date2.DateSpanField;
import com.cm55.gs.swt.date2.IntSpanEditor;
import com.cm55.gs.swt.date2.SpanSelectorPanel;
import com.cm55.gs.swt.usercolumn.DefinitionSelectionPanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Pair;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客抽出。
 */
public class CustomerExtractPage extends BasePanel {

  private static final Log log = LogFactory.getLog(CustomerExtractPage.class);

  /**
   * Wraps a new page in an output dialog titled 顧客抽出. The dialog's output is the result table's id
   * array, read through getCustomerIds.
   */
  public static class ExtractDialog extends BasePanel.AbstractOutputDialog<CustomerExtractPage, Long[]> {
    public ExtractDialog(Control parentControl) {
      super(parentControl, "顧客抽出", new CustomerExtractPage());
    }

    @Override
    protected Long[] getOutput() {
      // Passes on whatever the result table returns, including the null that doExport treats as
      // having no data.
      return panel.getCustomerIds();
    }

  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/CustExtractor.html");
  }

  /**
   * Public, unlike the other sections, but registered as a child and placed on the 基本 tab like the
   * rest.
   */
  public final NameSection nameSection = new NameSection();

  /**
   * Three-state radio for point-card registration. Each change is copied straight into
   * criteria.pointCardRegistered, so the extractor receives the radio's Boolean as is.
   */
  private final TriStateRadio pointCardToggle = new TriStateRadio("ポイントカード登録", "登録無し", "登録有り") {
    @Override
    protected void onValueChanged(Boolean value) {
      criteria.pointCardRegistered.setCondition(value);
    }
  };

  /**
   * Same pattern as the point-card radio, feeding criteria.dmRefused.
   */
  private final TriStateRadio dmToggle = new TriStateRadio("DM不可", "通常", "DM不可") {
    @Override
    protected void onValueChanged(Boolean value) {
      criteria.dmRefused.setCondition(value);
    }
  };

  /** 配達日始点 ～ 配達日終点 */
  protected final DeliveryPeriodSpan deliveryPeriod = new DeliveryPeriodSpan();

  /** 購入範囲 */
  protected final PurchasePeriodSpan purchasePeriod = new PurchasePeriodSpan();

  /** 購入額範囲 */
  protected final PurchaseAmountSpan purchaseAmountRange = new PurchaseAmountSpan();

  /** 来店回数範囲 */
  protected final VisitCountSpan visitCount = new VisitCountSpan();

  /** 返品回数範囲 */
  protected final ReturnCountSpan returnCount = new ReturnCountSpan();

  /** ポイント数範囲 */
  protected final PointCountSpan pointCountRange = new PointCountSpan();

  /** 売掛額範囲 */
  protected final SalesAmountSpan salesAmountRange = new SalesAmountSpan();

  /** 最終来店日 */
  protected final LastVisitSpan lastVisitDate = new LastVisitSpan();

  /** 売掛期間 */
  protected final SalesPeriodSpan salesPeriod = new SalesPeriodSpan();

  /** 地域範囲 */
  protected final AreaSection areaSection = new AreaSection();

  /** 生年月日範囲 */
  protected final BirthdayRangeSpan birthdayRange = new BirthdayRangeSpan();

  /** 生年範囲 */
  protected final BirthYearSpan birthYearRange = new BirthYearSpan();

  /* 誕生日範囲 */
  protected final BirthdaySpan birthdaySpan = new BirthdaySpan();

  /** 顧客ランク */
  protected final CustomerRankSection customerRankSection = new CustomerRankSection();

  /** 顧客タイプ・性別 */
  protected final CustomerTypeSection customerTypeSection = new CustomerTypeSection();

  /** 抹消タイプ */
  protected final StrikeTypeSection strikeTypeSection = new StrikeTypeSection();

  /** 商品 */
  protected final GoodsSection goodsSection = new GoodsSection();

  /** 一括コンタクト */
  protected final ContactSection contactSection = new ContactSection();

  /**
   * Restricts results to customers on the clip list when its second radio button is chosen.
   */
  protected final CustomerClassSection customerClassSection = new CustomerClassSection();

  /**
   * Selecting a user-defined column binding for Customer stores it in criteria.userDefinition.
   */
  protected final DefinitionSelectionPanel userDefinitionSpan =
      new DefinitionSelectionPanel("ユーザ定義列", Customer.class) {
        @Override
        protected void onSelectionChanged(UserColBinding defValue) {
          criteria.userDefinition.setCondition(defValue);
        }

      };

  /** 抽出条件 */
  protected CustomerExtractor criteria;

  /** 任意１ */
  protected final ClassificationSection classificationSection0 = new ClassificationSection(0);

  /** 任意２ */
  protected final ClassificationSection classificationSection1 = new ClassificationSection(1);

  /** 任意３ */
  protected final ClassificationSection classificationSection2 = new ClassificationSection(2);

  /** 任意４ */
  protected final ClassificationSection classificationSection3 = new ClassificationSection(3);

  /**
   * Shows the current conditions and receives criteria in initialize.
   */
  protected ItemListPanel areaCondition;

  /**
   * Shows the extracted customer ids. It receives criteria in initialize and is the source for
   * toClip, doExport, print and getCustomerIds.
   */
  protected ResultTablePanel resultTable;

  /** 顧客タブ設定 */
  protected CustomerTabSet exportSection;

  /**
   * Bound by name to the ButtonItem declared with id exportButton in the constructor layout.
   */
  @Bound
  public Button exportButton;

  /**
   * Registers every condition section as a child, then creates the condition list, result table
   * and export tab set. The layout is assembled last, from each child's panel item.
   */
  public CustomerExtractPage() {

    addChildren(pointCardToggle, dmToggle, nameSection, deliveryPeriod, purchasePeriod, purchaseAmountRange, visitCount, returnCount,
        pointCountRange, salesAmountRange, lastVisitDate, salesPeriod, areaSection, birthYearRange, birthdayRange, birthdaySpan,
        customerTypeSection, strikeTypeSection, customerRankSection, goodsSection, classificationSection0, classificationSection1,
        classificationSection2, classificationSection3, contactSection, customerClassSection, userDefinitionSpan);

    addChildren(areaCondition = new ItemListPanel());
    addChildren(resultTable = new ResultTablePanel() {
      {
        // Two fixed columns. The code column looks the record up through session.findRecord. The
        // name column uses the Customer store and falls back to （不明：id） when the id is not found.
        columns = new ColumnDef[] {
            new ColumnDef("ｺｰﾄﾞ", 60, 2) {
          @Override
          public String formatCell(Long id) {
            Customer customer = (Customer) session.getById(id);
            if (customer == null) return "";
            // Concatenating with an empty string turns the numeric code into cell text.
            return ""+customer.cst_code;
          }
        }, new ColumnDef("名称", 300, 0) {
          @Override
          public String formatCell(Long id) {
            Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getStore(Customer.class);
            Customer customer = customerStore.findById(id);
            if (customer != null)
              return customer.getName();
            else
              return "（不明："+id+"）";
          }
        }};
      }

      @Override
      protected void onRowSelected(Long id) {
        // A cleared selection arrives as null and is ignored.
        if (id == null) return;
        Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getStore(Customer.class);
        Customer customer = customerStore.findById(id);
        // Announces the customer to its store, then its linked person and group only when those
        // ids are set, always with null as the first argument.
        customerStore.select(null, customer);
        if (customer == null) return;
        if (customer.cst_person_id != null) {
          Person.PersonStore personStore = (Person.PersonStore) session.getStore(Person.class);
          personStore.select(null, customer.cst_person_id);
        }
        if (customer.cst_group_id != null) {
          Group2.GroupStore groupStore = (Group2.GroupStore) session.getStore(Group2.class);
          groupStore.select(null, customer.cst_group_id);
        }
      }

      @Override
      protected java.util.Comparator<Long> createComparator() {
        // Orders result ids by customer code, ascending. For codes 120 and 305, compare returns
        // 120 - 305 = -185, so the first sorts before the second.
        return new java.util.Comparator<Long>() {
          @Override
          public int compare(Long a, Long b) {
            Customer aCust = (Customer) session.getById(a);
            Customer bCust = (Customer) session.getById(b);
            return aCust.cst_code - bCust.cst_code;
          }
        };
      }

    });


    // Tab set placed under the result table, beside the clip and export buttons.
    addChildren(exportSection = new CustomerTabSet());

    // Five condition tabs. In 販売・売掛 the unlabeled amount, visit and return spans share one row,
    // each preceded by a spacer label. They sit below the purchase period, which enables them.
    Item condItem = new GroupSpec(null, null,
        new GroupSpec.ItemDefinition("\u3000基本\u3000", new ItemList(new Item[] {nameSection.getPanelItem(), birthYearRange.getPanelItem(),
            birthdayRange.getPanelItem(), birthdaySpan.getPanelItem(), customerRankSection.getPanelItem(),
            customerTypeSection.getPanelItem(), strikeTypeSection.getPanelItem(), pointCardToggle.getPanelItem(),
            dmToggle.getPanelItem()})),
        new GroupSpec.ItemDefinition("\u3000分類\u3000", new ItemList(new Item[] {areaSection.getPanelItem(),
            classificationSection0.getPanelItem(), classificationSection1.getPanelItem(),
            classificationSection2.getPanelItem(), classificationSection3.getPanelItem()})),
        new GroupSpec.ItemDefinition("販売・売掛", new ItemList(new Item[] {goodsSection.getPanelItem(), purchasePeriod.getPanelItem(),
            new LabeledItem(null, "", new RowItems(new Item[] {new SpacerItem(null, "御買上金額"), purchaseAmountRange.getPanelItem(),
                new SpacerItem(null, "来店回数"), visitCount.getPanelItem(), new SpacerItem(null, "返品回数"),
                returnCount.getPanelItem()})),
            pointCountRange.getPanelItem(), lastVisitDate.getPanelItem(), salesPeriod.getPanelItem(),
            salesAmountRange.getPanelItem(), deliveryPeriod.getPanelItem()})),
        new GroupSpec.ItemDefinition("コンタクト", new ItemList(new Item[] {contactSection.getPanelItem()})),
        new GroupSpec.ItemDefinition("その他", new ItemList(new Item[] {customerClassSection.getPanelItem(),
            userDefinitionSpan.getPanelItem()})));

    // The right side stacks the condition list above the result area in a 30/70 grid. The result
    // area puts the export tab set and the ｸﾘｯﾌﾟヘ and ｴｸｽﾎﾟｰﾄ buttons under the table, wired by
    // name to toClip and doExport.
    Item areaItem = new LabeledItem(null, "抽出条件", areaCondition.getPanelItem());
    Item resultItem = new LabeledItem(null, "抽出結果", new Layouts.ColumnLayout(null, resultTable.getPanelItem(),
        new Layouts.CompositeItemBuilder(exportSection.getPanelItem(), null,
            new ItemGroup(new Item[] {new ButtonItem(null, "ｸﾘｯﾌﾟヘ", "toClip"),
                new ButtonItem("exportButton", "ｴｸｽﾎﾟｰﾄ", "doExport")}))));
    // The conditions take 40 and the right side 60 of the horizontal split.
    this.panelItem = new FormItem(this,
        new HorizontalLayout(new Item[] {new Layouts.ColumnLayout(condItem, null, null),
            new GridItem(new Item[] {areaItem, resultItem}, new int[] {30, 70})}, new int[] {40, 60}));
  }

  @Override
  protected void initialize() {
    // Built from the session. Every change handler writes into this object, and the two panels
    // below are handed the same instance.
    criteria = new CustomerExtractor(session);
    // The amount, visit and return spans start disabled. Only PurchasePeriodSpan.changed enables
    // them, once the purchase span is not open.
    purchaseAmountRange.setEnabled(false);
    visitCount.setEnabled(false);
    returnCount.setEnabled(false);
    areaCondition.setExtractor(criteria);
    resultTable.setExtractor(criteria);
  }

  private final void doNothing() {
  };

  public void showNotBuilt(SelectionEvent e) {
    // Shows a 未作成 warning and nothing else.
    MessageDialogs.showWarning(getShell(), "未作成");
  }

  /**
   * クリップリストに移動。
   */
  @EventHandler
  public void toClip(SelectionEvent e) {
    // Copies the current result ids into the shared customer clip list.
    resultTable.copyResults(CustomerClipList.getInstance());
  }

  @EventHandler
  public void print(SelectionEvent e) {
    resultTable.print();
  }

  /**
   * エクスポートボタン。
   */
  @EventHandler
  public void doExport(SelectionEvent e) {

    // Exports the ids together with the table's extra columns, packed as a Pair, through an export
    // dialog for CustomerExtractExporter. The empty braces after ExportPanel create an anonymous
    // subclass, so its type arguments stay recorded in its class signature.
    Long[] ids = resultTable.getResultIds();
    // A null result means nothing is available, so a warning is shown and the export dialog is
    // never opened.
    if (ids == null) {
      MessageDialogs.showWarning(getShell(), "データがありません");
      return;
    }
    // カラムと顧客Idsを得る
    Pair<ResultTablePanel.ColumnDef[], Long[]> data = new Pair<>(resultTable.getExtraColumns(), ids);

    // エクスポートパネルを表示
    new ExportPanel.ExportDialog<>(getShell(),
        new ExportPanel<CustomerExtractExporter, Pair<ResultTablePanel.ColumnDef[], Long[]>>() {}).exportData(session,
            CustomerExtractExporter.class, data);
  }

  /**
   * Used by ExtractDialog. Returns the result table's ids, possibly null.
   */
  public Long[] getCustomerIds() {
    return resultTable.getResultIds();
  }

  /**
   * 顧客名称
   */
  public class NameSection extends BasePanel {

    /**
     * Bound by name to the FieldItem textEdit declared in the constructor.
     */
    @Bound
    public CategoryNameInput textEdit;

    public NameSection() {
      this.panelItem = new FormItem(this,
          new LabeledItem(null, "顧客名称", new FieldItem("textEdit", CategoryNameInput.class)));
    }

    @Override
    protected void initialize() {
      // The listener is added in initialize, after the bound field exists. Each text change then
      // calls modified by name.
      textEdit.addListener(TextEdit.TextChangedEvent.class, this, "modified");
    };

    private final void doNothing() {};

    @EventHandler
    public void modified(TextEdit.TextChangedEvent e) {
      // Every edit replaces criteria.name with the whole current text, not just the changed part.
      criteria.name.setCondition(textEdit.getText());
    }
  }

  /**
   * 最終来店日、、、日以上前
   */
  public class LastVisitSpan extends UnitNumberSelector {

    public LastVisitSpan() {
      // Number-with-unit selector read as 最終来店日 N 日以上.
      super("最終来店日", "日以上");
    }

    @Override
    protected void changed() {
      // The selector's value is stored in lastVisitDays on every change.
      criteria.lastVisitDays.setCondition(getValue());
    }

  }

  /**
   * 売掛期間、、、日以上
   */
  public class SalesPeriodSpan extends UnitNumberSelector {

    public SalesPeriodSpan() {
      super("売掛期間", "日以上");
    }

    @Override
    protected void changed() {
      // The selector's value is stored in receivableDays.
      criteria.receivableDays.setCondition(getValue());
    }
  }

  public class DeliveryPeriodSpan extends DateSpanField {
    public DeliveryPeriodSpan() {
      super("配送期間");
    }

    @Override
    protected void changed() {
      // getSpan becomes the delivery-period condition.
      DateSpan dateSpan = getSpan();
      criteria.deliverySpan.setCondition(dateSpan);
    }
  }

  public class PurchasePeriodSpan extends DateSpanField {
    public PurchasePeriodSpan() {
      super("御買上期間");
    }

    @Override
    protected void changed() {
      // Stores the purchase span, then ties the three dependent spans to it. When isOpen is true
      // they are disabled; otherwise they are enabled. A span of any length that is not open turns
      // all three on together.
      DateSpan dateSpan = getSpan();
      criteria.purchaseSpan.setCondition(dateSpan);
      boolean enabled = !dateSpan.isOpen();
      purchaseAmountRange.setEnabled(enabled);
      visitCount.setEnabled(enabled);
      returnCount.setEnabled(enabled);
    };
  }

  // 生年月日範囲
  public class BirthdayRangeSpan extends DateSpanField {

    public BirthdayRangeSpan() {
      super("生年月日範囲");
    }

    @Override
    protected void changed() {
      // The birth-date span is stored as is.
      criteria.birthDateSpan.setCondition(getSpan());
    }
  }

  public class PurchaseAmountSpan extends IntSpanEditor {
    public PurchaseAmountSpan() {
      // Unlabeled span in 円 that sits in the purchase row and starts disabled.
      super(null, "円");
    }

    @Override
    protected void changed() {
      // Stores the span in purchaseAmountSpan, which applies with the purchase period above.
      criteria.purchaseAmountSpan.setCondition(getSpan()); // TODOここをIntSpanFieldに
    }
  }

  public class VisitCountSpan extends IntSpanEditor {
    public VisitCountSpan() {
      // Unlabeled count span in 回, enabled and disabled together with the purchase amount span.
      super(null, "回");
    }

    @Override
    protected void changed() {
      // Stores the span in visitCountSpan.
      criteria.visitCountSpan.setCondition(getSpan());
    }
  }

  public class ReturnCountSpan extends IntSpanEditor {

    public ReturnCountSpan() {
      super(null, "回");
    }

    @Override
    protected void changed() {
      // Stores the span in returnCountSpan.
      criteria.returnCountSpan.setCondition(getSpan());
    }
  }

  public class PointCountSpan extends IntSpanEditor {

    public PointCountSpan() {
      super("ポイント数範囲", "ﾎﾟｲﾝﾄ");
    }

    @Override
    protected void changed() {
      // Stores the point range in pointSpan.
      criteria.pointSpan.setCondition(getSpan());
    }
  }

  public class SalesAmountSpan extends IntSpanEditor {

    public SalesAmountSpan() {
      super("売掛額範囲", "円");
    }

    @Override
    protected void changed() {
      // Stores the receivable amount range in receivableAmountSpan.
      criteria.receivableAmountSpan.setCondition(getSpan());
    }
  }

  public class BirthYearSpan extends IntSpanEditor {

    public BirthYearSpan() {
      super("生年範囲", "年");
    }

    @Override
    protected void changed() {
      // Stores the birth-year range in birthYearSpan, separate from the full birth-date span.
      criteria.birthYearSpan.setCondition(getSpan());
    }
  }

  /**
   * 顧客タイプと性別。
   */
  public class CustomerTypeSection extends BasePanel {

    /**
     * Bound to the RadioOptions typeButtons, whose buttons are built from CustomerType.labels.
     */
    @Bound
    public RadioGroup typeButtons;

    public CustomerTypeSection() {
      this.panelItem =
          new FormItem(this, new LabeledItem(null, "顧客タイプ・性別",
              new RadioOptions("typeButtons", CustomerExtractor.CustomerType.labels, "changed")));
    }

    @Override
    protected void initialize() {
      // Starts on NONE, selected by its ordinal, so button index and enum position coincide.
      typeButtons.select(CustomerExtractor.CustomerType.NONE.ordinal());
    };

    private final void doNothing() {};

    @EventHandler
    public void changed(SelectionEvent e) {
      // Each selection change stores the enum for the chosen button.
      criteria.customerType.setCondition(getSelectedType());
    }

    public CustomerExtractor.CustomerType getSelectedType() {
      // Maps the selected button index back to the enum by position, so labels must list the types
      // in enum order. Index 2, for example, yields values()[2].
      return CustomerExtractor.CustomerType.values()[typeButtons.getSelectionIndex()];
    }
  }

  public class StrikeTypeSection extends BasePanel {

    @Bound
    public RadioGroup strikedButtons;

    public StrikeTypeSection() {
      this.panelItem = new FormItem(this, new LabeledItem(null, "抹消タイプ",
          new RadioOptions("strikedButtons", CustomerExtractor.StrikeType.labels, "changed")));
    }

    @Override
    protected void initialize() {
      // Starts on NONE, selected by its ordinal.
      strikedButtons.select(CustomerExtractor.StrikeType.NONE.ordinal());
    };

    private final void doNothing() {};

    @EventHandler
    public void changed(SelectionEvent e) {
      criteria.strikeType.setCondition(getSelectedStrike());
    }

    public CustomerExtractor.StrikeType getSelectedStrike() {
      // Same positional mapping as CustomerTypeSection: button index i yields
      // StrikeType.values()[i].
      return CustomerExtractor.StrikeType.values()[strikedButtons.getSelectionIndex()];
    }
  }

  /**
   * 地区範囲セクション。
   */
  public class AreaSection extends ClassTreeBase {
    public AreaSection() {
      // Region tree selection titled 地区範囲.
      super("地区範囲", true);
    }

    @Override
    protected void initialize() {
      // The base initialize runs first. The predefined tree for ClassTree.regionDef is then loaded
      // from the session's store.
      super.initialize();
      ClassTree.ClassTreeStore store = (ClassTree.ClassTreeStore) session.getStore(ClassTree.class);
      setTree(store.getPredefinedTree(ClassTree.regionDef));
    }

    @Override
    protected void changed() {
      // Stores the currently selected region nodes in areaNodes.
      criteria.areaNodes.setCondition(getSelection());
    }
  }

  /**
   * 任意分類セクション。
   */
  public class ClassificationSection extends ObtainedClassTreePanel {
    /**
     * Which of the four slots in criteria.classificationNodes this section writes, 0 to 3.
     */
    private int index;

    public ClassificationSection(int index) {
      // Each instance gets its own obtainer from ObtainerFactory.
      super("任意分類", true, ObtainerFactory.createObtainer());
      this.index = index;
    }

    @Override
    protected void changed() {
      // Writes both the current tree's name and the chosen nodes into slot index.
      // classificationSection2, for example, updates classificationNodes[2].
      NodeItem treeNodeItem = criteria.classificationNodes[index];
      treeNodeItem.setName(tree.getName());
      treeNodeItem.setCondition(getSelection());
    }
  }

  /**
   * 顧客ランクセクション。
   */
  public class CustomerRankSection extends ObjectListBase<CustomerRank> {

    public CustomerRankSection() {
      super("顧客ランク");
    }

    @Override
    protected void loadItems() {
      // Loads all ranks from the CustomerRank store and builds labels in the same order, so label
      // i names objects[i].
      CustomerRank.Store store = (CustomerRank.Store) session.getStore(CustomerRank.class);
      this.objects = (CustomerRank[]) store.getAll(null);
      this.labels = new Converter<CustomerRank, String>(String.class) {
        @Override
        public String convert(CustomerRank rank) {
          return rank.crn_name;
        }
      }.toTypedArray(objects);
    }

    @Override
    protected void changed() {
      // The selected value is stored as the rank condition.
      criteria.customerRank.setCondition(getValue());
    }
  }

  /**
   * 一括コンタクトセクション。
   */
  public class ContactSection extends BasePanel {

    /**
     * Toggle marking that no contact set is chosen.
     */
    @Bound
    public Button noneButton;

    @Bound
    public Label2 selectionLabel;

    public ContactSection() {
      this.panelItem = new FormItem(this, new LabeledItem(null, "一括コンタクト",
          new Layouts.CompositeItemBuilder(new Layouts.CompositeItemBuilder(new ButtonItem2("noneButton", "指定無し", "noneSelection"),
              new ButtonItem(null, "選択", "selectContactSet"), null),
              new LabelItem("selectionLabel", ""), null)));
    }

    @Override
    protected void initialize() {
      // Starts in the no-selection state.
      noneButton.setSelection(true);
    }

    @EventHandler
    public void noneSelection(SelectionEvent e) {
      // Clicking 指定無し while it is already on would turn it off. Instead it is switched back on and
      // nothing else changes, so only choosing a contact set clears it.
      if (!noneButton.getSelection()) {
        noneButton.setSelection(true);
        return;
      }
      // Turning 指定無し on clears the shown title and the contact condition.
      selectionLabel.setText("");
      criteria.contactSet.setCondition(null);
    }

    @EventHandler
    public void selectContactSet(SelectionEvent e) {
      // Opens the bulk contact chooser. A null result leaves the label, button and condition
      // unchanged.
      ContactSet rec = new BulkContactSelectFactory(getShell()).execute(session);
      if (rec == null) return;
      // A chosen set turns off 指定無し, shows its title and becomes the contact condition.
      noneButton.setSelection(false);
      selectionLabel.setText(rec.ccs_title);
      criteria.contactSet.setCondition(rec);
    }

  }

  public class BirthdaySpan extends SpanSelectorPanel {

    public BirthdaySpan() {
      super("誕生日範囲");
    }

    @Override
    protected void changed() {
      // Stores the selected birthday range from getRange.
      criteria.birthdayRange.setCondition(getSpan());
    };
  }

  /**
   * 商品セクション
   */
  public class GoodsSection extends BasePanel {

    /**
     * Goods picker whose change handler writes the chosen value to criteria.goods.
     */
    protected GoodsSelector goodsSelector;

    public GoodsSection() {
      addChildren(goodsSelector = new GoodsSelector(null) {
        @Override
        protected void changed() {
          criteria.goods.setCondition(goodsSelector.getValue());
        }
      });
      this.panelItem = new FormItem(this, new LabeledItem(null, "御買上商品", goodsSelector.getPanelItem()));
    }

    @Override
    protected void initialize() {};

    private final void doNothing() {};
  }

  // 顧客クリップ指定ラジオボタン
  public class CustomerClassSection extends BasePanel {

    /**
     * Bound to the two-button RadioOptions radioButtons.
     */
    @Bound
    public RadioGroup radioButtons;

    public CustomerClassSection() {
      panelItem = new FormItem(this,
          new LabeledItem(null, "顧客クリップ", new ItemContainer.TopLeftAlign(
              new RadioOptions("radioButtons", new String[] {"指定無し", "ｸﾘｯﾌﾟ取得"}, "radioChanged"))));
    }

    @Override
    protected void initialize() {
      // Starts on 指定無し, meaning no clip restriction.
      radioButtons.select(0);
    }

    @EventHandler
    public void radioChanged(SelectionEvent e) {
      // Index 0 clears the condition. Index 1 takes the clip list's entries at this moment, so
      // later clip changes are not picked up until the radio changes again.
      if (radioButtons.getSelectionIndex() == 0) {
        criteria.clipCustomers.setCondition(null);
      } else {
        criteria.clipCustomers.setCondition(Arrays.asList(CustomerClipList.getCustomerIds(session)));
      }
    }
  }

  /**
   * Same page in a panel dialog that returns no output, unlike ExtractDialog.
   */
  public static class ExtractShell extends BasePanel.AbstractPanelDialog<CustomerExtractPage> {
    public ExtractShell(Control parentControl) {
      super(parentControl, "顧客抽出", new CustomerExtractPage());
    }
  }
}
