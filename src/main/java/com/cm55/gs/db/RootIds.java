/*
 * Keeps the program's registry of record table classes, along with its classification tree
 * definitions and location types, and checks at startup that the registry is consistent before
 * passing it on. allTables lists every table class in any order. tableNumbers places each class at
 * the index that is its table number, with null for numbers not in use. initialize() runs once: it
 * checks that allTables has no null or repeated entry and that each class has its own
 * three-character abbreviation from the Table2 annotation, then that both arrays hold the same
 * classes. It ends the process with exit code 1 at the first failure, and only when every check
 * passes does it hand tableNumbers to TableMapping and register the tree definitions with
 * ClassTree.
 */
package com.cm55.gs.db;

import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ErrorRecord;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.HouseTrackTable;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Mail;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.PersonNote;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.br.PostalAddress;
import com.cm55.gs.db.bug.BugCategory;
import com.cm55.gs.db.bug.BugDetail;
import com.cm55.gs.db.bug.BugTitle;
import com.cm55.gs.db.counting.BargainSum;
import com.cm55.gs.db.counting.BuyingGoodsSum;
import com.cm55.gs.db.counting.CustomerSum;
import com.cm55.gs.db.counting.GoodsSalesSum;
import com.cm55.gs.db.counting.HourlySum;
import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.counting.RegisterReportSum;
import com.cm55.gs.db.counting.SalesGoodsDetailSum;
import com.cm55.gs.db.counting.SalesStaffSum;
import com.cm55.gs.db.counting.TerminalSalesSum;
import com.cm55.gs.db.counting.WeekdaySum;
import com.cm55.gs.db.customer.CustomerAttr;
import com.cm55.gs.db.customer.CustomerBilling;
import com.cm55.gs.db.customer.CustomerBillingDetail;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.db.customer.CustomerContactHistory;
import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.db.customer.CustomerDeposit;
import com.cm55.gs.db.customer.CustomerDepositDetail;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerPoint;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerOrder;
import com.cm55.gs.db.customer.CustomerOrderGoods;
import com.cm55.gs.db.customer.CustomerOrderGroup;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReturnGoods;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.db.customer.ReturnReason;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.customer.TradeGroup;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.db.delivery.DeliveryGroup;
import com.cm55.gs.db.delivery.DeliveryRecord;
import com.cm55.gs.db.delivery.DeliveryStatus;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsAlias;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.GoodsPriceHistory;
import com.cm55.gs.db.goods.GoodsRecord;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceState;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.DepotZone;
import com.cm55.gs.db.inventory.GoodsInvRecord;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.InventoryAdjust;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.inventory.InventoryCost;
import com.cm55.gs.db.inventory.InventoryLocation;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.InventorySnapshot;
import com.cm55.gs.db.inventory.InventorySnapshotDetail;
import com.cm55.gs.db.inventory.InventoryUnderflow;
import com.cm55.gs.db.inventory.LocationStock;
import com.cm55.gs.db.lending.LendHistory;
import com.cm55.gs.db.lending.LendIndiv;
import com.cm55.gs.db.lending.LendReturn;
import com.cm55.gs.db.lending.Lending;
import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerContact;
import com.cm55.gs.db.potdata.PotDataItem;
import com.cm55.gs.db.pot.PotDataRecord;
import com.cm55.gs.db.tempprice.PriceStore;
import com.cm55.gs.db.register.RegisterCash;
import com.cm55.gs.db.register.RegisterCashCount;
import com.cm55.gs.db.register.RegisterJournal;
import com.cm55.gs.db.register.RegisterJournalItem;
import com.cm55.gs.db.register.RegisterSession;
import com.cm55.gs.db.register.RegisterSetting;
import com.cm55.gs.db.report.ReportColumn;
import com.cm55.gs.db.report.ReportCondition;
import com.cm55.gs.db.report.ReportDef;
import com.cm55.gs.db.report.ReportGroup;
import com.cm55.gs.db.report.ReportSort;
import com.cm55.gs.db.report.ReportTotal;
import com.cm55.gs.db.server.Base;
import com.cm55.gs.db.server.DailyWork;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.server.ServerMessage;
import com.cm55.gs.db.server.ServerWarning;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.server.TerminalSettings;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.db.stocktake.StocktakeInput;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierAuxStore;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SupplierPhone;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable;
import com.cm55.gs.db.supplier.SupplierReturn;
import com.cm55.gs.db.supplier.contact.SupplierFax;
import com.cm55.gs.db.supplier.contact.SupplierMail;
import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.db.trx.TrxRecord;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.db.usercol.UserColumnDefLink;
import com.cm55.gs.db.util.CounterRecord;
import com.cm55.gs.db.util.UtilMail;
import com.cm55.gs.db.util.UtilPhone;
import com.cm55.gs.orm.Record;
import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.pay.PayCause;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.supplier.SupplierOrderKind;
import com.cm55.gs.db.supplier.SupplierReturnReason;
import com.cm55.gs.db.supplier.debt.DebtNote;
import com.cm55.gs.db.customer.Totals;
import com.cm55.gs.db.customer.RewardsOperation;
import com.cm55.gs.db.customer.CustomerDebitNote;
import com.cm55.gs.db.customer.CustomerRewardsOpeKind;
import com.cm55.gs.db.customer.DeliveryNoteBinder;
import com.cm55.gs.db.util.CounterStock;
import com.cm55.gs.db.pot.PotMaster;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.delivery.UndeliveredReason;
import com.cm55.gs.db.delivery.UndeliveredRecord;
import com.cm55.gs.db.supplier.debt.DebtGoods;
import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.Bill;
import com.cm55.gs.db.register.RegisterBalance;
import com.cm55.gs.db.register.RegisterActivity;
import com.cm55.gs.db.register.RegisterCollectSlot;
import com.cm55.gs.db.register.RegisterActKind;
import com.cm55.gs.db.register.RegisterSound;
import com.cm55.gs.db.register.RegisterCollection;
import com.cm55.gs.db.inventory.EarliestLimit;
import com.cm55.gs.db.inventory.FillUpMove;
import com.cm55.gs.db.inventory.GoodsInvLog;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.LossGoods;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.inventory.FillUpMoveGoods;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.br.PhoneIndex;
import com.cm55.gs.db.br.MailIndex;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static data and the one-time initialize() step, so no instance is ever needed.
 */
public class RootIds {

  /**
   * Reports abbreviation failures in initialize(); the other consistency failures there are
   * printed straight to System.err.
   */
  private static final Logger logger = LoggerFactory.getLogger(RootIds.class);
  
  /**
   * Lists each table class once, in any order, and is checked against tableNumbers by
   * initialize(). A class added here but not to tableNumbers, or the other way round, stops
   * startup. The array is read when initialize() is called, so it must be complete by then.
   */
  public static Class<?>[] allTables = new Class<?>[] {
    DbUtil.class,
    SettingsStore.class,
    Group2.class,
    GroupMember.class,
    ErrorRecord.class,
    Household.class,
    Location.class,
    Person.class,
    HouseTrackTable.class,
    Phone.class,
    PersonNote.class,
    Mail.class,
    PostalAddress.class,
    ClassTree.class,
    NameIndex.class,
    UtilMail.class,
    UtilPhone.class,
    Staff.class,
    IdentityKeys.class,
    ServerWarning.class,
    Customer.class,
    CustomerRank.class,
    CustomerContactKind.class,
    CustomerContact.class,
    CustomerContactHistory.class,
    Terminal.class,
    TerminalSettings.class,
    Base.class,
    Trace.class,
    Maker.class,
    Supplier.class,
    SupplierAuxStore.class,
    Goods.class,
    GoodsExtra.class,
    OrderPolicy.class,
    PurchasePrice.class,
    MakerContact.class,
    Depot.class,
    DepotLocation.class,
    GoodsRecord.class,
    InventoryAllocation.class,
    Staple.class,
    GoodsGroup.class,
    DepotInventory.class,
    InventoryMove.class,
    GoodsInventory.class,
    GoodsInvRecord.class,
    InventoryUnderflow.class,
    DepotFill.class,
    InventorySnapshot.class,
    InventorySnapshotDetail.class,
    GoodsPriceHistory.class,
    GoodsAlias.class,
    PriceSlot.class,
    PriceState.class,
    LocationStock.class,
    InventoryAdjust.class,
    DepotZone.class,
    InventoryLocation.class,
    SupplierPhone.class,
    SupplierFax.class,
    SupplierMail.class,
    CustomerAttr.class,
    CustomerPoint.class,
    SalesCategory.class,
    CustomerTrade.class,
    CustomerTradeGoods.class,
    TradeGroup.class,
    CustomerReward.class,
    CustomerReceiving.class,
    PayAllocation.class,
    CustomerGoodsState.class,
    PaymentMethod.class,
    TimeSlot.class,
    CustomerReturnGoods.class,
    ReturnReason.class,
    Bank.class,
    CustomerDeposit.class,
    CustomerDepositDetail.class,
    CustomerOrder.class,
    CustomerOrderGroup.class,
    CustomerOrderGoods.class,
    SupplierOrder.class,
    SuppOrderGoods.class,
    OrderChain.class,
    SupplierIncoming.class,
    BuyingGroup.class,
    SupplierBuyingGoods.class,
    SupplierIncomingGroup.class,
    SupplierReturn.class,
    OrderGroup.class,
    SupplierPriceDiffTable.class,
    SupplierDeduction.class,
    Delivery.class,
    DeliveryGoods.class,
    DeliveryRecord.class,
    DeliveryGroup.class,
    DeliveryStatus.class,
    CustomerBilling.class,
    CustomerBillingDetail.class,
    RegisterSession.class,
    RegisterJournal.class,
    RegisterJournalItem.class,
    RecoveryMethod.class,
    RegisterCash.class,
    RegisterCashCount.class,
    RegisterSetting.class,
    PriceStore.class,
    PotDataRecord.class,
    PotDataItem.class,
    Stocktake.class,
    StocktakeAction.class,
    StocktakeInput.class,
    StocktakeData.class,
    Bargain.class,
    ReportDef.class,
    ReportColumn.class,
    ReportCondition.class,
    ReportSort.class,
    ReportGroup.class,
    ReportTotal.class,
    BugCategory.class,
    BugTitle.class,
    BugDetail.class,
    RecountMark.class,
    CustomerSum.class,
    TerminalSalesSum.class,
    HourlySum.class,
    GoodsSalesSum.class,
    SalesGoodsDetailSum.class,
    WeekdaySum.class,
    SalesStaffSum.class,
    BuyingGoodsSum.class,
    BargainSum.class,
    RegisterReportSum.class,
    CounterRecord.class,
    UserColDefTable.class,
    UserColumnDefLink.class,
    InventoryCost.class,
    MailLog.class,
    ServerMessage.class,
    Lending.class,
    LendIndiv.class,
    LendHistory.class,
    LendReturn.class,
    RepairTrust.class,
    TrxRecord.class,
    SupplierOrderKind.class,
    SupplierReturnReason.class,
    DebtNote.class,
    DeliveryCustomer.class,
    ContactSet.class,
    PaySchedule.class,
    PayCause.class,
    GoodsLocation.class,
    DailyWork.class,
    Totals.class,
    RewardsOperation.class,
    CustomerDebitNote.class,
    CustomerRewardsOpeKind.class,
    DeliveryNoteBinder.class,
    CounterStock.class,
    PotMaster.class,
    SetParent.class,
    SetChild.class,
    UndeliveredReason.class,
    UndeliveredRecord.class,
    DebtGoods.class,
    PaySlot.class,
    PayTable.class,
    PayMethod.class,
    Bill.class,
    RegisterBalance.class,
    RegisterActivity.class,
    RegisterCollectSlot.class,
    RegisterActKind.class,
    RegisterSound.class,
    RegisterCollection.class,
    EarliestLimit.class,
    FillUpMove.class,
    GoodsInvLog.class,
    Loss.class,
    LossGoods.class,
    LossReason.class,
    FillUpMoveGoods.class,
    SqlRegistry.class,
    MakerSupplier.class,
    PhoneIndex.class,
    MailIndex.class
  };

  // index = table number; null marks an unused number
  @SuppressWarnings("unchecked")
  public static Class<? extends Record>[] tableNumbers = new Class[] {
    /*0*/ DbUtil.class,
    Group2.class,
    ErrorRecord.class,
    Household.class,
    Location.class,
    Person.class,
    HouseTrackTable.class,
    InventoryAdjust.class,
    Phone.class,
    PersonNote.class,
    /*10*/ Mail.class,
    PostalAddress.class,
    ClassTree.class,
    NameIndex.class,
    UtilMail.class,
    DepotZone.class,
    InventoryLocation.class,
    SupplierFax.class,
    SupplierMail.class,
    SupplierPhone.class,
    /*20*/ RegisterSetting.class,
    Staff.class,
    IdentityKeys.class,
    null,
    Customer.class,
    Terminal.class,
    Trace.class,
    GoodsGroup.class,
    BugCategory.class,
    Maker.class,
    /*30*/ Supplier.class,
    Goods.class,
    BugTitle.class,
    PriceSlot.class,
    BugDetail.class,
    SettingsStore.class,
    StocktakeInput.class,
    OrderPolicy.class,
    PurchasePrice.class,
    InventoryUnderflow.class,
    /*40*/ GoodsInventory.class,
    MakerContact.class,
    Depot.class,
    DepotLocation.class,
    GoodsRecord.class,
    InventoryAllocation.class,
    InventoryMove.class,
    null,
    PriceState.class,
    GoodsPriceHistory.class,
    /*50*/ GoodsAlias.class,
    CustomerAttr.class,
    Lending.class,
    ReportDef.class,
    ReportColumn.class,
    ReportCondition.class,
    ReportSort.class,
    ReportGroup.class,
    ReportTotal.class,
    SalesCategory.class,
    /*60*/ CustomerPoint.class,
    CustomerTrade.class,
    CustomerTradeGoods.class,
    TradeGroup.class,
    CustomerReward.class,
    SupplierPriceDiffTable.class,
    CustomerRank.class,
    CustomerReceiving.class,
    PayAllocation.class,
    CustomerGoodsState.class,
    /*70*/ PaymentMethod.class,
    TimeSlot.class,
    CustomerReturnGoods.class,
    ReturnReason.class,
    Bank.class,
    SalesStaffSum.class,
    SupplierOrder.class,
    SuppOrderGoods.class,
    OrderChain.class,
    TerminalSettings.class,
    /*80*/ SupplierIncoming.class,
    BuyingGroup.class,
    SupplierBuyingGoods.class,
    SupplierIncomingGroup.class,
    SupplierReturn.class,
    OrderGroup.class,
    BuyingGoodsSum.class,
    UtilPhone.class,
    GroupMember.class,
    CustomerDepositDetail.class,
    /*90*/ Delivery.class,
    DeliveryGoods.class,
    DeliveryRecord.class,
    CustomerDeposit.class,
    BargainSum.class,
    DepotInventory.class,
    InventorySnapshot.class,
    CustomerBilling.class,
    CustomerBillingDetail.class,
    CustomerSum.class,
    /*100*/ TerminalSalesSum.class,
    HourlySum.class,
    GoodsSalesSum.class,
    WeekdaySum.class,
    RegisterSession.class,
    RegisterJournal.class,
    RegisterJournalItem.class,
    CounterRecord.class,
    RecoveryMethod.class,
    RegisterCash.class,
    /*110*/ RegisterCashCount.class,
    Staple.class,
    InventorySnapshotDetail.class,
    DepotFill.class,
    LocationStock.class,
    RegisterReportSum.class,
    RecountMark.class,
    PriceStore.class,
    PotDataRecord.class,
    PotDataItem.class,
    /*120*/ DeliveryGroup.class,
    DeliveryStatus.class,
    UserColDefTable.class,
    UserColumnDefLink.class,
    InventoryCost.class,
    SalesGoodsDetailSum.class,
    ServerWarning.class,
    SupplierDeduction.class,
    GoodsExtra.class,
    MailLog.class,
    /*130*/ ServerMessage.class,
    LendIndiv.class,
    LendHistory.class,
    LendReturn.class,
    Stocktake.class,
    StocktakeAction.class,
    StocktakeData.class,
    CustomerContactKind.class,
    CustomerContact.class,
    CustomerContactHistory.class,
    /*140*/ SupplierAuxStore.class,
    RepairTrust.class,
    Base.class,
    TrxRecord.class,
    Bargain.class,
    CustomerOrder.class,
    CustomerOrderGroup.class,
    CustomerOrderGoods.class,
    GoodsInvRecord.class,
    SupplierOrderKind.class,
    /*150*/ SupplierReturnReason.class,
    DebtNote.class,
    DeliveryCustomer.class,
    ContactSet.class,
    PaySchedule.class,
    PayCause.class,
    GoodsLocation.class,
    DailyWork.class,
    Totals.class,
    RewardsOperation.class,
    /*160*/ CustomerDebitNote.class,
    CustomerRewardsOpeKind.class,
    DeliveryNoteBinder.class,
    CounterStock.class,
    PotMaster.class,
    SetParent.class,
    SetChild.class,
    UndeliveredReason.class,
    UndeliveredRecord.class,
    DebtGoods.class,
    /*170*/ PaySlot.class,
    PayTable.class,
    PayMethod.class,
    Bill.class,
    RegisterBalance.class,
    RegisterActivity.class,
    RegisterCollectSlot.class,
    RegisterActKind.class,
    RegisterSound.class,
    RegisterCollection.class,
    /*180*/ EarliestLimit.class,
    FillUpMove.class,
    GoodsInvLog.class,
    Loss.class,
    LossGoods.class,
    LossReason.class,
    FillUpMoveGoods.class,
    SqlRegistry.class,
    MakerSupplier.class,
    PhoneIndex.class,
    /*190*/ MailIndex.class,
  };

  /**
   * Must run before the table mapping is used, because it is the only code here that passes
   * tableNumbers to TableMapping and registers the category trees. Each failed check prints a
   * message and calls System.exit(1) instead of throwing, so a bad registry never gets past
   * startup.
   */
  public static void initialize() {
    // Guards against a second call only when assertions are enabled with -ea; without them a
    // second call repeats every check and registration.
    assert !initialized;
    // Set before any check runs, so a call that ends in System.exit still counts as having run.
    initialized = true;
    // ALL_TABLESとTABLE_NUMBERSが整合しているか検査
    Set<Class<?>> allTableSet = new HashSet<>();
    // Maps each abbreviation already seen to the class that claimed it, so a repeat can name both
    // classes in the error message.
    Map<String, Class<?>> abbrs = new HashMap<>();
    // First pass: works only on allTables, checking for nulls, repeated classes and abbreviations,
    // and filling allTableSet for the second pass.
    for (Class<?> tableClass:allTables) {
      // A null entry would break the set and annotation lookups below, so it is treated as fatal.
      if (tableClass == null) {
        System.err.println("null class in ALL_TABLES");
        System.exit(1); // エラー終了
      }
      // Catches a class listed twice in allTables; the set lookup uses Class identity.
      if (allTableSet.contains(tableClass)) {
        System.err.println("duplicated in ALL_TABLES: "+tableClass);
        System.exit(1); // エラー終了
      }
      // allTableSet now holds each class of allTables exactly once; the second pass removes
      // entries from it as they are matched.
      allTableSet.add(tableClass);
      
      // Reads the Table2 annotation on the record class; the abbreviation is taken from whichever
      // of its naming attributes is filled in.
      Table2 tableMap = tableClass.getAnnotation(Table2.class);
      // abbrOf returns the first non-empty attribute, so a class whose abbr() is empty but whose
      // prefix() is set is checked by its prefix.
      String abbr = abbrOf(tableMap);
      // Every abbreviation must be exactly three characters. A four-character value fails here,
      // and so does the empty result abbrOf gives when no attribute is set.
      if (abbr.length() != 3) {
        logger.error(tableClass.getName()+"'s abbr "+abbr);
        System.exit(1); // エラー終了
      }
      // Rejects an abbreviation already claimed by an earlier class in allTables. The first class
      // to use it keeps it, and the later one stops startup.
      if (abbr == null || abbrs.containsKey(abbr)) {
        // abbrs.get(abbr) names the earlier class that owns the abbreviation, so the message shows
        // both sides of the clash.
        logger.error(tableClass.getName()+": abbr \""+abbr+"\" null or already used "+abbrs.get(abbr));
        System.exit(1); // エラー終了
      }
      // Records the owner only after both checks pass, so abbrs holds one class for each accepted
      // abbreviation.
      abbrs.put(abbr, tableClass);
    }
    // テーブル全数検査
    for (Class<?> tableClass:tableNumbers) {
      // Null slots are table numbers not in use (indexes 23 and 47) and take no part in the match.
      if (tableClass == null) continue;
      // Fails for a class that is missing from allTables. Because matched classes are removed
      // below, it also fails for a class that appears twice in tableNumbers: the second copy is no
      // longer in the set.
      if (!allTableSet.contains(tableClass)) {
        System.err.println("not in ALL_TABLES:"+tableClass);
        System.exit(1);
      }
      // Removing each matched class means whatever remains after the loop is in allTables but has
      // no table number.
      allTableSet.remove(tableClass);
    }
    // Any class still in the set has no slot in tableNumbers; every such class is printed before
    // the process exits.
    if (allTableSet.size() > 0) {
      System.err.println("not int TABLE_NUMBERS ...");
      for (Class<?> remaining: allTableSet) {
        System.err.println("  "+remaining);
      }
      System.exit(1);
    }
    // Passes the array with its nulls still in place, so each class reaches the mapping at the
    // index that is its table number. Moving a class to another slot changes its number.
    TableMapping.setMappingClasses(tableNumbers);
    // Tree definitions are passed by position after the capacity, with a null in the fourth tree
    // slot; keep this order when adding a definition. The static TreeDef fields below are already
    // set here, because class initialization finishes before any static method runs.
    ClassTree.registerDefs(CATEGORY_CAPACITY,
      goodsCategoryDefault,
      goodsCategorySeasonal, goodsCategoryFixed, null, goodsCategoryByMaker,
      goodsCategoryBySupplier, makerSupplierCategory, supplierMakerCategory,
      makerCategory, regionCustomerCategory, goodsCategoryByGroup
    );
  }

  /**
   * Declared after initialize() but still set to false during class initialization, before any
   * outside call can reach initialize().
   */
  private static boolean initialized = false;

  /** 略称。レコードクラスにより abbr, prefix, sequence, memPrefix, recVar, alias のいずれかで書かれる */
  private static String abbrOf(Table2 t) {
    // Tries the six Table2 attributes in a fixed order, abbr first and alias last, and stops at
    // the first non-empty one; changing this order can change the abbreviation chosen for a class.
    for (String s: new String[] { t.abbr(), t.prefix(), t.sequence(), t.memPrefix(), t.recVar(), t.alias() })
      if (s.length() > 0) return s;
    // The empty result is caught by the three-character check in initialize() and stops startup.
    return "";
  }

  /**
   * Basic goods classification over Goods, handled by Goods.GoodsTargetHandler; it uses the
   * four-argument form with false as its flag.
   */
  public static final ClassTree.TreeDef goodsCategoryDefault = new ClassTree.TreeDef(
    "基本商品分類", Goods.GoodsTargetHandler.class, Goods.class, false // 基本商品分類
  );

  /**
   * Seasonal goods classification; it shares the handler, target class and flag of the basic
   * classification and differs only in name.
   */
  public static final ClassTree.TreeDef goodsCategorySeasonal = new ClassTree.TreeDef(
    "季節商品分類", Goods.GoodsTargetHandler.class, Goods.class, false // 季節商品分類
  );

  /**
   * Fixed-line goods classification over Goods, handled by Staple.StapleTreeHandler instead of the
   * Goods handler.
   */
  public static final ClassTree.TreeDef goodsCategoryFixed = new ClassTree.TreeDef(
    "定番商品分類", Staple.StapleTreeHandler.class, Goods.class, false
  );

  /**
   * Goods classification by maker, built by MakerGoodsTree; this and the following trees use the
   * five-argument form, passing true as the extra flag.
   */
  public static final ClassTree.TreeDef goodsCategoryByMaker = new ClassTree.TreeDef(
    "メーカー別商品分類", com.cm55.gs.bl.maker2.MakerGoodsTree.class,
    Goods.class, false, true // メーカー別商品分類
  );

  /**
   * Goods classification by supplier, with SupplierTreeAdjuster as its handler class.
   */
  public static final ClassTree.TreeDef goodsCategoryBySupplier = new ClassTree.TreeDef(
    "仕入先別商品分類", com.cm55.gs.bl.supplier.classify.SupplierTreeAdjuster.class,
    Goods.class, false, true // 仕入先別商品分類
  );

  /**
   * Goods classification by goods group, with GoodsGroupTree as its handler class; it is passed
   * last to registerDefs although it is declared here.
   */
  public static final ClassTree.TreeDef goodsCategoryByGroup = new ClassTree.TreeDef(
    "グループ別商品分類", com.cm55.gs.bl.goodslist.GoodsGroupTree.class,
    Goods.class, false, true // グループ別商品分類
  );

  /**
   * Maker-to-supplier mapping with Supplier as its target class; it is one of two definitions here
   * whose first flag is true.
   */
  public static final ClassTree.TreeDef makerSupplierCategory = new ClassTree.TreeDef(
    "メーカー/仕入先対応", com.cm55.gs.bl.maker2.MakerSupplierTree.class,
    Supplier.class, true, true
  );

  /**
   * Supplier-to-maker mapping with Maker as its target class; it mirrors the definition above with
   * the target and handler swapped.
   */
  public static final ClassTree.TreeDef supplierMakerCategory = new ClassTree.TreeDef(
    "仕入先/メーカー対応", com.cm55.gs.bl.supplier.classify.MakerTreeAdjuster.class,
    Maker.class, true, true
  );

  /**
   * Plain maker classification using the generic ClassTree.ClassTreeHandler, in the four-argument
   * form.
   */
  public static final ClassTree.TreeDef makerCategory = new ClassTree.TreeDef(
    "メーカー分類", ClassTree.ClassTreeHandler.class, Maker.class, false
  );

  /**
   * Regional customer classification over Customer, built by CustomerLocationTree, with the second
   * flag set to true.
   */
  public static final ClassTree.TreeDef regionCustomerCategory = new ClassTree.TreeDef(
    "地域顧客分類", com.cm55.gs.bl.closing.CustomerLocationTree.class, Customer.class, false, true
  );

  /**
   * Location type code 1, shown as "store"; the three codes here are distinct, and the display
   * name travels with each.
   */
  public static final Depot.LocationType storeLocationType = new Depot.LocationType(1, "店舗");
  /**
   * Location type code 2, shown as "warehouse".
   */
  public static final Depot.LocationType warehouseLocationType = new Depot.LocationType(2, "倉庫");
  /**
   * Location type code 3, shown as "sub-warehouse".
   */
  public static final Depot.LocationType subWarehouseLocationType = new Depot.LocationType(3, "サブ倉庫");

  /**
   * Passed as the first argument of ClassTree.registerDefs. Because it is a compile-time constant,
   * its value is inlined, so declaring it after initialize() and after the fields that use it
   * causes no ordering problem.
   */
  public static final int CATEGORY_CAPACITY = 1000;

}
