/*
 * Shows and edits the basic attributes of one goods record, with a read-only panel and an editable
 * panel that share an abstract editor base bound to the Goods class. Each panel builds its layout
 * in its constructor and fills its controls in showRecord from the current record, clearing them
 * when there is none. The edit panel also hosts child selectors for maker, main supplier, staple
 * kind, group and alternative goods, and checks JAN duplicates as the code is typed. Its save
 * copies every control back into the record, may write a purchase-price row, and writes the
 * record. The expiry-limit controls exist only when the goods-limit system feature is enabled.
 */
package com.cm55.gs.swt.goods;

import com.cm55.grid.Label2;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.CustomControl;
import com.cm55.grid.Layouts;
import com.cm55.grid.Colors;
import com.cm55.grid.LabelItem;
import com.cm55.grid.NumberLabel;
import com.cm55.grid.RowItems;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.Spacing;
import com.cm55.grid.FieldItem;
import com.cm55.grid.TextEdit;
import com.cm55.grid.IntegerField;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemList;
import com.cm55.gs.SysConfig;
import com.cm55.gs.SystemFeature;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.db.maker.GsMakerBarcodes;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.viewer.TextField;
import com.cm55.gs.swt.viewer.YomiField;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.goods.staple.StapleSelector;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.maker.MakerSelectPanel;
import com.cm55.gs.swt.chooser.GoodsSelector;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Abstract base for both panels: it only fixes the record type to Goods and passes the editor mode
 * through, leaving layout and display to the nested subclasses.
 */
public abstract class GoodsBasicPanel extends AbstractEditor<Goods> {
  
  /**
   * Tab page that presents a fresh ReadOnlyPanel under the "基本情報" title, so the basic information
   * can be viewed without editing.
   */
  public static class BasicInfoTab extends GoodsPanel implements BaseDialog.ParamDialog {
    
    /** コンストラクタ */
    public BasicInfoTab(Control parentControl) {
      super(parentControl, "基本情報", new ReadOnlyPanel());
    }
  }
  
  private static final Logger logger = LoggerFactory.getLogger(GoodsBasicPanel.class);
  
  /**
   * The flag goes to AbstractEditor together with Goods.class; ReadOnlyPanel passes false and
   * EditPanel passes true.
   */
  protected GoodsBasicPanel(boolean editorMode) {
    super(Goods.class, editorMode); 
  }
  

  /**
   * Left empty so that subclasses can override it without needing any base behaviour.
   */
  @Override
  protected void initialize() {
  }  

  /**
   * Empty on purpose, so subclasses may call super.showRecord() first without side effects.
   */
  @Override
  protected void showRecord() {
  }

  /**
   * Displays a goods record as text only, with one label per attribute and no controls that change
   * the record.
   */
  public static class ReadOnlyPanel extends GoodsBasicPanel {
    
    /**
     * The string names given to the layout items in the constructor match these field names, so
     * renaming a field means renaming its string as well.
     */
    @Bound public Label codeLabel;
    @Bound public Label nontaxableLabel;
    @Bound public Label bizExpenseLabel;
    @Bound public Label nameLabel;
    @Bound public Label yomiLabel;
    @Bound public Label specLabel;
    @Bound public Label unitLabel;
    @Bound public Label janCodeLabel;
    @Bound public Label makerLabel;
    @Bound public NumberLabel perBoardLabel;
    @Bound public NumberLabel perCaseLabel;
    @Bound public Label mainSuppLabel;
    @Bound public Label mainSuppCodeLabel;
    @Bound public Label stapleLabel;
    @Bound public Label fracSellingLabel;
    @Bound public Label fracQuantityLabel;
    @Bound public Label registeredLabel;
    @Bound public Label goodsGroupLabel;
    @Bound public Label hasExtraNameLabel;
    @Bound public Label varSalesPriceLabel;
    @Bound public Label varPurchasePriceLabel;
    /**
     * Stays unused when the goods-limit feature is off, because no item with this name is laid out
     * then; showRecord null-checks it for that reason.
     */
    @Bound public Label limitTypeLabel;
    @Bound public Label isServiceLabel;
    @Bound public Label dimensionLabel;
    @Bound public Label altGoodsLabel;
    
    public ReadOnlyPanel() {
      super(false);

      // Read once when the panel is built, so changing the feature later has no effect on a panel
      // that already exists.
      boolean goodsLimit = SysConfig.isEnabled(SystemFeature.GOODS_LIMIT);

      // Entries alternate between a caption item with no name and a named value item. When the
      // goods-limit feature is off, both limit entries become null together, which keeps that
      // pairing intact.
      Item basicItem = new LabeledItem("基本情報", new RowItems(new Spacing(5, 1),
         new SpacerItem(null, "コード："), new SpacerItem("codeLabel", ""),
         new SpacerItem(null, "登録日："), new SpacerItem("registeredLabel", ""),         
         new SpacerItem(null, "名称："), new SpacerItem("nameLabel", ""),
         new SpacerItem(null, "よみ:"), new SpacerItem("yomiLabel", ""),
         new SpacerItem(null, "規格："), new SpacerItem("specLabel", ""),
         new SpacerItem(null, "単位："), new SpacerItem("unitLabel", ""),
         new SpacerItem(null, "JANコード"), new SpacerItem("janCodeLabel", ""),
         
         new SpacerItem(null, "メーカー："), new SpacerItem("makerLabel", ""),
         new SpacerItem(null, "ﾎﾞｰﾙ入数："), new FieldItem("perBoardLabel", NumberLabel.class),
         new SpacerItem(null, "ｹｰｽ入数："), new FieldItem("perCaseLabel", NumberLabel.class),
         new SpacerItem(null, "主仕入先："), new SpacerItem("mainSuppLabel", ""),
         new SpacerItem(null, "主仕入先品番:"), new SpacerItem("mainSuppCodeLabel", ""),
         new SpacerItem(null, "定番区分："), new SpacerItem("stapleLabel", ""),
         
         goodsLimit ? new SpacerItem(null, "消費・賞味期限：") : null,
         goodsLimit ? new SpacerItem("limitTypeLabel", "") : null,
         
         
         new SpacerItem(null, "グループ："), new SpacerItem("goodsGroupLabel", ""),
         new SpacerItem(null, "サイズ："), new SpacerItem("dimensionLabel", ""),
         new SpacerItem(null, ""), new SpacerItem(null, ""),
  
         new SpacerItem(null, "非課税："), new SpacerItem("nontaxableLabel", ""),
         new SpacerItem(null, "経費："), new SpacerItem("bizExpenseLabel", ""),
  
         new SpacerItem(null, "税込売価小数点："), new SpacerItem("fracSellingLabel", ""),
         new SpacerItem(null, "数量小数点："), new SpacerItem("fracQuantityLabel", ""),
  
         new SpacerItem(null, "追加商品名："), new SpacerItem("hasExtraNameLabel", ""),

         new SpacerItem(null, "可変税込売価："), new SpacerItem("varSalesPriceLabel", ""),
         new SpacerItem(null, "可変税別仕入価："), new SpacerItem("varPurchasePriceLabel", ""),
         new SpacerItem(null, "サービス(在庫無し)："), new SpacerItem("isServiceLabel", ""),
         
         new SpacerItem(null, "代替商品："), new SpacerItem("altGoodsLabel", "")
         ));
         
      // The whole form holds a single group, and panelItem carries it to the editor base.
      panelItem = new FormItem(this, new ItemList(
        basicItem
      ));
      
    }
    
    /**
     * Quantities in NumberLabel are left-aligned here so they line up with the text labels in the
     * same column.
     */
    @Override
    protected void initialize() {
      perBoardLabel.setAlignment(SWT.LEFT);
      perCaseLabel.setAlignment(SWT.LEFT);
    }
    
    @Override
    protected void showRecord() {
      // Calls the empty base first, so nothing is drawn before this method clears or fills the
      // labels.
      super.showRecord();
      // No record means every label is blanked, so nothing from the previously shown goods stays
      // visible.
      if (record == null) {
        codeLabel.setText("");
        nontaxableLabel.setText("");
        bizExpenseLabel.setText("");
        nameLabel.setText("");
        yomiLabel.setText("");
        makerLabel.setText("");
        specLabel.setText("");
        unitLabel.setText("");
        perBoardLabel.setText("");
        perCaseLabel.setText("");
        janCodeLabel.setText("");
        mainSuppLabel.setText("");
        mainSuppCodeLabel.setText("");
        stapleLabel.setText("");
        fracSellingLabel.setText("");
        fracQuantityLabel.setText("");
        registeredLabel.setText("");
        goodsGroupLabel.setText("");
        hasExtraNameLabel.setText("");
        varSalesPriceLabel.setText("");
        varPurchasePriceLabel.setText("");
        isServiceLabel.setText("");
        // Null-checked because this label only exists when the goods-limit feature was on at
        // construction time.
        if (limitTypeLabel != null) limitTypeLabel.setText("");
        dimensionLabel.setText("");
        altGoodsLabel.setText("");
      } else {
        // Concatenating with an empty string converts the code to text whatever its numeric type.
        codeLabel.setText(""+record.gds_code);
        nontaxableLabel.setText(record.gds_nontaxable?"○：消費税非課税":"×：消費税課税");
        bizExpenseLabel.setText(record.gds_biz_expense?"○：経費":"×：通常商品");
        nameLabel.setText(record.gds_name);
        yomiLabel.setText(record.gds_yomi);
        makerLabel.setText(record.getMakerName());
        specLabel.setText(record.gds_spec);
        unitLabel.setText(record.gds_unit == null ? "" : record.gds_unit);
        perBoardLabel.setValue(record.gds_qty_per_board);
        perCaseLabel.setValue(record.gds_qty_per_case);
        janCodeLabel.setText(record.getJanString());
        mainSuppLabel.setText(record.getMainSupplierName());
        // Cleared first, so the supplier code from the previous record is not left behind when
        // this goods has no main supplier.
        mainSuppCodeLabel.setText("");
        Supplier mainSupplier = record.getMainSupplier();
        if (mainSupplier != null) {
          // The code this supplier uses for this goods is looked up by the record's id.
          mainSuppCodeLabel.setText(mainSupplier.getGoodsCode(record.f_id));
        }
        Staple kind = record.getStaple();
        // A goods with no staple kind shows "(未指定)" instead of an empty label, which separates
        // "unset" from a blank name.
        if (kind == null) stapleLabel.setText("(未指定)");
        else stapleLabel.setText(kind.stk_name);
        
        if (record.gds_frac_selling) fracSellingLabel.setText("○：税込売価に小数点");
        else fracSellingLabel.setText("×：税込売価は整数");
        
        if (record.gds_frac_quantity) fracQuantityLabel.setText("○：数量に小数点");
        else fracQuantityLabel.setText("×：数量は整数");
        
        // A missing registration date shows as empty text rather than the string "null".
        if (record.gds_registered_date == null) registeredLabel.setText("");
        else registeredLabel.setText(record.gds_registered_date.toString());
        
        hasExtraNameLabel.setText(record.gds_has_extra_name?"○：追加商品名有り":"×：追加商品名無し");
        varSalesPriceLabel.setText(record.gds_var_sales_price ? "○：税込売価可変）":"×");
        varPurchasePriceLabel.setText(record.gds_var_purchase_price ? "○：税別仕入価可変）":"×");
        
        isServiceLabel.setText(record.gds_is_service?"○：サービス(在庫無し)":"×通常商品");
        
        if (limitTypeLabel != null) limitTypeLabel.setText(record.describeLimit());
        
        // The group is fetched through the session by its id only when an id is set; otherwise
        // "(未指定)" is shown.
        if (record.gds_goods_group_id == null) goodsGroupLabel.setText("(未指定)");
        else {
          GoodsGroup group = session.getById(record.gds_goods_group_id);
          goodsGroupLabel.setText(group.ggr_name);
        }
        
        dimensionLabel.setText("幅："+record.gds_width+
          "　高さ："+record.gds_height+
          "　奥行き："+record.gds_depth+
          "　　（mm）");

        // Shows "code：full name" of the alternative goods, or "無し" when none is assigned.
        Goods altGoods = record.getAltGoods();
        if (altGoods == null) altGoodsLabel.setText("無し");
        else altGoodsLabel.setText(altGoods.gds_code+"："+altGoods.getFullName());
      }
    }
  }
  
  /**
   * Editable form for a goods record. Child selector panels are registered with addChildren, and
   * its save writes the edited values back to the record.
   */
  public static class EditPanel extends GoodsBasicPanel {

    @Bound public Label codeLabel;
    @Bound public Button nontaxableCheck;
    @Bound public Button bizExpenseCheck; 
    @Bound public TextField nameText; 
    @Bound public YomiField yomiText; 
    @Bound public TextField specText; 
    @Bound public TextField unitText; 
    @Bound public IntegerField perBoardEdit;
    @Bound public IntegerField perCaseEdit;
    @Bound public TextEdit janCodeText;
    @Bound public Button getMakerButton;
    /**
     * Shows the JAN duplicate warning that checkDuplicateJan produces; the empty string means no
     * duplicate.
     */
    @Bound public Label2 dupJanLabel;
    protected MakerSelectPanel makerSelector;
    protected SupplierSelectPanel supplierSelector;
    @Bound public TextEdit mainSuppCodeText;
    @Bound public Button fracSellingCheck; 
    @Bound public Button fracQuantityCheck;
    @Bound public Label2 registeredLabel;
    
    protected StapleSelector stapleSelector;
    
    // グループ選択
    protected GroupPanel groupSelector;
    @Bound public Button hasExtraNameCheck;
    @Bound public Button varSalesPriceCheck;
    @Bound public Button varPurchasePriceCheck;
    @Bound public Button isServiceCheck;
    /**
     * Along with windowTimeSpinner below, this is null-checked wherever it is used, because both
     * are laid out only when the goods-limit feature is on.
     */
    @Bound public RadioGroup limitTypeRadios;
    @Bound public Spinner windowTimeSpinner;
    
    @Bound public IntegerField heightEdit, widthEdit, depthEdit;

    /**
     * Anonymous subclass that rejects some choices before they reach the base selector; see the
     * constructor.
     */
    private GoodsSelector altGoodsSelector;
    
    /**
     * Turns every input control and child selector on or off together according to enabled, with
     * the optional limit controls guarded for null, and then lets the base class do its own part
     * last.
     */
    @Override
    protected void applyEnabled() {
      nontaxableCheck.setEnabled(enabled);
      bizExpenseCheck.setEnabled(enabled);
      nameText.setEnabled(enabled);
      yomiText.setEnabled(enabled);
      specText.setEnabled(enabled);
      unitText.setEnabled(enabled);
      perBoardEdit.setEnabled(enabled);
      perCaseEdit.setEnabled(enabled);
      janCodeText.setEnabled(enabled);
      getMakerButton.setEnabled(enabled);
      dupJanLabel.setEnabled(enabled);
      makerSelector.setEnabled(enabled);
      supplierSelector.setEnabled(enabled);
      mainSuppCodeText.setEnabled(enabled);
      fracSellingCheck.setEnabled(enabled);
      fracQuantityCheck.setEnabled(enabled);
      registeredLabel.setEnabled(enabled);
      
      stapleSelector.setEnabled(enabled);
      groupSelector.setEnabled(enabled);
      hasExtraNameCheck.setEnabled(enabled);
      varSalesPriceCheck.setEnabled(enabled);
      varPurchasePriceCheck.setEnabled(enabled);
      isServiceCheck.setEnabled(enabled);
      if (limitTypeRadios != null) limitTypeRadios.setEnabled(enabled);
      if (windowTimeSpinner != null) windowTimeSpinner.setEnabled(enabled);
      heightEdit.setEnabled(enabled);
      widthEdit.setEnabled(enabled);
      depthEdit.setEnabled(enabled);
      altGoodsSelector.setEnabled(enabled);
      super.applyEnabled();
    }
    
    public EditPanel() {
      super(true);
      
      // Every selector is created before the layout below, because the layout pulls each one's
      // panel item.
      addChildren(makerSelector = new MakerSelectPanel());
      
      addChildren(supplierSelector = new SupplierSelectPanel());

      addChildren(stapleSelector = new StapleSelector(null));
      
      addChildren(groupSelector = new GroupPanel());
      
      addChildren(altGoodsSelector = new GoodsSelector(null, true) {
        // Checks run only when a non-null goods is picked by the user and a record is being
        // edited; in every other case the choice goes straight to the base selector.
        @Override protected void onSelect(Goods goods, boolean byUser) {
          if (goods != null && byUser) {
            if (EditPanel.this.record != null) {
              // If this goods is already the alternative of some other goods, it may not get an
              // alternative of its own; this prevents chains of alternatives.
              Goods altSourceGoods[] = EditPanel.this.record.findAltGoods();
              // 他の商品からの代替商品になっている場合は、指定できない。
              if (altSourceGoods.length > 0) {
                // For example, with three source goods the message names the first one and then
                // reports "ほか、2 個".
                MessageDialogs.showInfo(getShell(), "この商品は既に「"+altSourceGoods[0].gds_code+"："+altSourceGoods[0].getFullName()+"」ほか、"+(altSourceGoods.length - 1)+" 個の商品の代替商品に指定されています");
                // Returning before super.onSelect means the choice is not passed on to the base
                // selector.
                return;
              }
              // 自分自身を代替商品にはできない
              if (EditPanel.this.record.f_id.equals(goods.f_id)) {
                MessageDialogs.showInfo(getShell(), "商品それ自身は設定できません");
                return;
              }
              // 既に代替商品が設定されている場合は、指定できない
              if (goods.getAltGoods() != null) {
                Goods altGoods = goods.getAltGoods();
                MessageDialogs.showInfo(getShell(), "商品「"+goods.gds_code+"："+goods.getFullName()+"」には\n"+
                    "代替商品「"+altGoods.gds_code+"："+altGoods.getFullName()+"」が指定されています。");
                return;
              }
            }
          }
          super.onSelect(goods, byUser);
        }
      });
      
      // The button's third argument names the handler getMakerFromJan, so that method's name must
      // stay in step with this string.
      Item janItem = new ItemGroup(
        new Layouts.CompositeItemBuilder(null, new FieldItem("janCodeText", TextEdit.class),
          new ButtonItem("getMakerButton" ,"メーカー取得", "getMakerFromJan")
        ),
        new LabelItem("dupJanLabel", "")
      );
      
      // As in ReadOnlyPanel, this is read at construction time and decides whether the limit
      // radios and spinner exist at all.
      boolean goodsLimit = SysConfig.isEnabled(SystemFeature.GOODS_LIMIT);
      
      // Entries alternate between caption and control. The limit caption and its group are both
      // null when the feature is off, so the pairing does not shift.
      Item upperItem = new RowItems(new Spacing(5, 1),
        new LabelItem(null, "ｺｰﾄﾞ･登録日："),
        new ItemGroup(
          new Layouts.CompositeItemBuilder(new LabelItem(null, "コード："), new SpacerItem("codeLabel", ""), null), 
          new Layouts.CompositeItemBuilder(new LabelItem(null, "　登録日："), new LabelItem("registeredLabel", ""), null)
        ),
        new LabelItem(null, "名称："), new FieldItem("nameText", TextField.class),
        new LabelItem(null, "よみ:"), new FieldItem("yomiText", YomiField.class),
        
        new LabelItem(null, "規格・単位："),
        new ItemGroup(
          new Layouts.CompositeItemBuilder(new LabelItem(null, "規格："), new FieldItem("specText", TextField.class), null),
          new Layouts.CompositeItemBuilder(new LabelItem(null, "　単位："), new FieldItem("unitText", TextField.class), null)
        ),
        new LabelItem(null, "JANコード"), janItem,
        
        new LabelItem(null, "メーカー："), makerSelector.getPanelItem(),
          
        new LabelItem(null, "入数："),
        new ItemGroup(
          new Layouts.CompositeItemBuilder(new LabelItem(null, "ﾎﾞｰﾙ入数："), new FieldItem("perBoardEdit", IntegerField.class), null),
          new Layouts.CompositeItemBuilder(new LabelItem(null, "　ｹｰｽ入数："), new FieldItem("perCaseEdit", IntegerField.class), null)
        ),
        
        
        
        new LabelItem(null, "主仕入先："), supplierSelector.getPanelItem(),
        new LabelItem(null, "主仕入先品番："), new FieldItem("mainSuppCodeText", TextEdit.class),
        new LabelItem(null, "定番区分："), stapleSelector.getPanelItem(),
        
        goodsLimit ? new LabelItem(null, "消費・賞味期限：") : null,       
        goodsLimit ? new ItemGroup(new RadioOptions("limitTypeRadios", Goods.LimitType.descriptions),
           new Layouts.CompositeItemBuilder(new LabelItem(null, "猶予期間"), new SpinnerItem("windowTimeSpinner", null),null)
        ) : null,
        
        new LabelItem(null, "グループ："), groupSelector.getPanelItem(),
        
        new LabelItem(null, "サイズ："),
        new ItemGroup(
          new Layouts.CompositeItemBuilder(new LabelItem(null, "幅："), new FieldItem("widthEdit", IntegerField.class), null),
          new Layouts.CompositeItemBuilder(new LabelItem(null, "　高さ："), new FieldItem("heightEdit", IntegerField.class), null),
          new Layouts.CompositeItemBuilder(new LabelItem(null, "　奥行き："), new FieldItem("depthEdit", IntegerField.class), null),
          new LabelItem(null, "（mm）")
        )
      );
      
      Item switchItem = new ItemGroup(
        new RowItems(new Spacing(5, 1),
          new LabelItem(null, "非課税："), new ButtonItem2("nontaxableCheck", "消費税非課税", null),
          new LabelItem(null, "経費："), new ButtonItem2("bizExpenseCheck", "経費",null),
          new LabelItem(null, "税込売価小数点："), new ButtonItem2("fracSellingCheck", "税込売価価格に小数点が可能", null),
          new LabelItem(null, "数量小数点："), new ButtonItem2("fracQuantityCheck", "数量に小数点が可能", null)
        ),
        new RowItems(new Spacing(5, 1),
          new LabelItem(null, "追加商品名："), new ButtonItem2("hasExtraNameCheck","追加商品名", null),
          new LabelItem(null, "可変税込売価："), new ButtonItem2("varSalesPriceCheck", "可変税込売価", null),
          new LabelItem(null, "可変税別仕入価："), new ButtonItem2("varPurchasePriceCheck", "可変税別仕入価", null),
          new LabelItem(null, "サービス(在庫無し)："),new ButtonItem2("isServiceCheck", "サービス(在庫無し)", null)
        )
      );
      
      Item basicItem = new LabeledItem("基本情報", new ItemList(new Spacing(5, 1),
        upperItem,
        switchItem,
        new RowItems(
          new LabelItem(null, "代替商品："),
          new Layouts.CompositeItemBuilder(
            null,
            altGoodsSelector.getPanelItem(),
            new ButtonItem(null, "表示", "showAltGoods")
      ))));

      panelItem = new FormItem(this, new ItemList(
        basicItem
      ));
      
      
      
      // Registers mainSupplierChanged by name, so that picking a supplier refreshes the
      // supplier-code field; renaming the method breaks this link.
      supplierSelector.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "mainSupplierChanged");
    }
    
    @Override
    protected void initialize() {
      // The duplicate check reruns on every change to the JAN text, not only when the record is
      // saved.
      janCodeText.addModifiedListener((CustomControl control)->checkDuplicateJan());
      // Starts disabled; showRecord enables the controls only once a record is shown.
      setEnabled(false);
    }
    
    @Override
    protected void showRecord() {
      super.showRecord();
      // With no record, every control is reset and the form is disabled, so nothing can be typed
      // that save would ignore.
      if (record == null) {
        codeLabel.setText("");
        nontaxableCheck.setSelection(false); 
        bizExpenseCheck.setSelection(false);
        nameText.setText("");
        yomiText.setText("");
        specText.setText("");
        unitText.setText("");
        makerSelector.setMaker((Maker)null);
        perBoardEdit.setText("");
        perCaseEdit.setText("");
        janCodeText.setText("");
        supplierSelector.setSupplier(null);
        stapleSelector.setValue(null);
        fracSellingCheck.setSelection(false);
        fracQuantityCheck.setSelection(false);
        hasExtraNameCheck.setSelection(false);
        varSalesPriceCheck.setSelection(false);
        varPurchasePriceCheck.setSelection(false);
        isServiceCheck.setSelection(false);
        // An index of -1 leaves no radio selected.
        if (limitTypeRadios != null) limitTypeRadios.select(-1);
        if (windowTimeSpinner != null) windowTimeSpinner.setSelection(0);
        registeredLabel.setText("");
        groupSelector.setGroup(null);
        
        heightEdit.setInt(0);
        widthEdit.setInt(0);
        depthEdit.setInt(0);
        
        altGoodsSelector.setValue(null);
        
        setEnabled(false);
      } else {
        codeLabel.setText(""+record.gds_code);
        nontaxableCheck.setSelection(record.gds_nontaxable); 
        
        bizExpenseCheck.setSelection(record.gds_biz_expense);
        
        nameText.setText(record.gds_name);
        yomiText.setText(record.gds_yomi);
        specText.setText(record.gds_spec);
        unitText.setText(record.gds_unit);
        makerSelector.setMaker(record.getMaker());
        perBoardEdit.setInt(record.gds_qty_per_board);
        perCaseEdit.setInt(record.gds_qty_per_case);
        janCodeText.setText(record.getJanString());
        // The warning colour is set before checkDuplicateJan below fills in the text.
        dupJanLabel.setForeground(Colors.ALERT);
        // The supplier has to be set before mainSupplierChanged runs, since that handler reads it
        // back from the selector.
        supplierSelector.setSupplier(record.getMainSupplier());
        mainSupplierChanged();
        stapleSelector.setValue(record.getStaple());
        
        widthEdit.setInt(record.gds_width);
        heightEdit.setInt(record.gds_height);
        depthEdit.setInt(record.gds_depth);
        
        fracSellingCheck.setSelection(record.gds_frac_selling);
        fracQuantityCheck.setSelection(record.gds_frac_quantity);
        hasExtraNameCheck.setSelection(record.gds_has_extra_name);
        varSalesPriceCheck.setSelection(record.gds_var_sales_price);
        varPurchasePriceCheck.setSelection(record.gds_var_purchase_price);
        isServiceCheck.setSelection(record.gds_is_service);
        
        if (limitTypeRadios != null) {
          limitTypeRadios.select(record.gds_limit_type);
        }
        if (windowTimeSpinner != null) {
          windowTimeSpinner.setSelection(record.gds_window_time);
        }
        
        if (record.gds_registered_date == null) {
          registeredLabel.setText("");
        } else {
          registeredLabel.setText(record.gds_registered_date.toString());
        }
        
        // Unlike ReadOnlyPanel, the group id is passed to getById even when it is null.
        GoodsGroup group = session.getById(record.gds_goods_group_id);
        groupSelector.setGroup(group);
        // Runs after janCodeText is filled, so the warning matches the JAN code just shown.
        checkDuplicateJan();
          
        altGoodsSelector.setValue(record.getAltGoods());

        
        // Enabled last, after every control holds the record's values.
        setEnabled(true);
      }
    }
    
   
    /**
     * Clears the supplier-code field and enables it only when a supplier is chosen; it then loads
     * the code that supplier uses for the current record's id.
     */
    @EventHandler
    public void mainSupplierChanged() {
      mainSuppCodeText.setText("");
      Supplier mainSupplier = supplierSelector.getSupplier();
      mainSuppCodeText.setEnabled(mainSupplier != null);
      if (mainSupplier == null) return;
      mainSuppCodeText.setText(mainSupplier.getGoodsCode(record.f_id));
    }
    
    @EventHandler  
    public void showAltGoods(SelectionEvent e) {
      Goods altGoods = altGoodsSelector.getValue();
      if (altGoods == null) return;
      new GoodsEditTabs.ViewWindow(getShell()).open(session, altGoods);
    }
    
    /**
     * Lists the goods that share the typed JAN code, removes the record being edited, and reports
     * the first remaining one. For example, a lookup that returns [self, B, C] leaves [B, C] and
     * shows "JANコード重複（B's code:B's name、ほか）". A lookup that returns only self clears the label.
     */
    public void checkDuplicateJan() {
      if (record == null) {
        dupJanLabel.setText("");
        return;
      }
      
      String janCode = janCodeText.getText();
      
      if (logger.isTraceEnabled()) logger.trace("janCodeModified " + janCode);

      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      ArrayList<Goods> list = new ArrayList<>(Arrays.asList(goodsStore.findByJan(janCode)));
      // 自分は除外する
      for (int i = list.size() - 1; i >= 0; --i) if (list.get(i).f_id.equals(record.f_id)) {
        list.remove(i);
        break;
      } 

      StringBuilder message = new StringBuilder();
      if (list.size() > 0) {
        Goods other = list.get(0);
        message.append("JANコード重複（"+other.gds_code+":"+other.getFullName());
        if (list.size() > 1) message.append("、ほか");
        message.append("）");
      }
      
      dupJanLabel.setText(message.toString());
    }
    
    @EventHandler
    public void getMakerFromJan(SelectionEvent e) {
      
      String janCode = janCodeText.getText();
      janCode = StringUtil.blankToNull(janCode);
      if (janCode == null) {
        MessageDialogs.showInfo(getShell(), "JANコードを入力してください"); return;
      }
      Maker maker = GsMakerBarcodes.load(session).getMaker(janCode);
      if (maker == null) {
        MessageDialogs.showInfo(getShell(), "メーカーが取得できません"); return;
      }
      
      Maker current = makerSelector.getMaker();
      // Asks for confirmation only when a maker is already set and it is not the same object as
      // the one found; declining keeps the current maker.
      if (current != null && current != maker) {
        if (!MessageDialogs.askConfirm(getShell(), 
            "現在設定されているメーカーと異なりますが、置き換えますか？\n取得したメーカー："+maker.getName())) return;
      }
      makerSelector.setMaker(maker);
    }
    
    @Override
    public EditorResult save() {
      if (record == null) return null;
      
      record.gds_nontaxable = nontaxableCheck.getSelection();     
      record.gds_biz_expense = bizExpenseCheck.getSelection();
      record.gds_name = nameText.getText();
      record.setYomi(yomiText.getText());
      record.gds_spec = specText.getText();
      // A blank unit is stored as null instead of an empty string, which matches the null check
      // that ReadOnlyPanel makes before showing it.
      record.gds_unit = StringUtil.blankToNull(unitText.getText());
      
      record.gds_maker_id = makerSelector.getMakerId();
      record.gds_qty_per_board = perBoardEdit.getInt();
      record.gds_qty_per_case = perCaseEdit.getInt();
      record.setJanString(janCodeText.getText());
      
      Supplier mainSupplier = supplierSelector.getSupplier();
      if (mainSupplier != null) {
        record.gds_main_supplier_id = mainSupplier.f_id;
        
        // 品番登録が変更されていれば登録
        if (!mainSupplier.getGoodsCode(record.f_id).equals(mainSuppCodeText.getText())) {
          try {
            PurchasePrice.PurchasePriceStore store = session.getStore(PurchasePrice.class);
            PurchasePrice info = store.findOrCreate(mainSupplier.f_id, record.f_id);
            info.pcp_goods_code = mainSuppCodeText.getText();
            info.write(null);
          } catch (DbException ex) {
            throw ex;
          }
        }
      } else {
        // Clearing the main supplier nulls the id only; any supplier-code rows already stored are
        // left as they are.
        record.gds_main_supplier_id = null;
      } 
      Staple kind = stapleSelector.getValue();
      record.gds_staple_id = kind == null ? null : kind.f_id;
      
      record.gds_frac_selling = fracSellingCheck.getSelection();
      record.gds_frac_quantity = fracQuantityCheck.getSelection();
      
      record.gds_has_extra_name = hasExtraNameCheck.getSelection();
      record.gds_var_sales_price = varSalesPriceCheck.getSelection();
      record.gds_var_purchase_price = varPurchasePriceCheck.getSelection();
      record.gds_is_service = isServiceCheck.getSelection();
      // Limit type and window time are only updated when their controls exist, so their stored
      // values survive editing while the feature is off.
      if (limitTypeRadios != null) {
        record.gds_limit_type = limitTypeRadios.getSelectionIndex();
      }
      if (windowTimeSpinner != null) {
        record.gds_window_time = windowTimeSpinner.getSelection();
      }
      
      record.gds_height = heightEdit.getInt();
      record.gds_width = widthEdit.getInt();;
      record.gds_depth = depthEdit.getInt();
      
      Goods altGoods = altGoodsSelector.getValue();
      record.gds_alt_goods_id = altGoods == null ? null : altGoods.f_id;
      
      // Written only after every field has been copied, so one write carries all the edits.
      record.write(this);
      return new SaveResult(record.f_id);
    }
  }
}
