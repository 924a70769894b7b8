/*
 * Builds and outputs the purchase check sheet as a JasperReports report from the checkSheet.jrxml
 * template. The constructor sets the print-time and grand-total parameters. buildRows then
 * flattens the goods lines of the given slips into one bean array for the report data source, one
 * CheckSheetRow per line. printSheet creates the sheet and either previews or prints it, showing
 * an error dialog if anything fails.
 */
package com.cm55.gs.swt.supplier.buying.print;

import com.cm55.grid.WaitCursor;
import com.cm55.gs.bl.supplier.BuyingTotal;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.gs.swt.report.PrintBinder;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.BeanMarker;
import com.cm55.util.Printable;

import java.util.ArrayList;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;

@Printable
public class CheckSheet extends ReportPanel {

    private static final Log log = LogFactory.getLog(CheckSheet.class);

    public CheckSheet(Session session, BuyingGroup[] groups, String title, boolean copy) throws Exception {
        super("checkSheet.jrxml", session);
        // The value carries its own label prefix plus the date and time at construction.
        parameters.put("印刷日時", "作成日時：" + new EDate().toString() + " " + new ETime().toString());
        BuyingTotal total = new BuyingTotal(null, session, groups);
        parameters.put("総合計", total.toString());
        buildRows(groups);
    }

    protected void buildRows(BuyingGroup[] groups) {

        // Goods lines keep the order of the slips and, within each slip, the order that
        // getBuyingGoods returns.
        ArrayList<SupplierBuyingGoods> goodsList = new ArrayList<SupplierBuyingGoods>();
        for (BuyingGroup group: groups) {
            for (SupplierBuyingGoods goods: group.getBuyingGoods()) {
                goodsList.add(goods);
            }
        }
        SupplierBuyingGoods[] recs = goodsList.toArray(new SupplierBuyingGoods[0]);
        Object[] beans = new Object[recs.length];
        // Starts as null so the first line always opens a group. A line opens a group whenever its
        // slip id differs from the line before it, so ids 5, 5, 7 give true, false, true. Only
        // consecutive lines are compared.
        Long currentGroupId = null;
        for (int index = 0; index < beans.length; ++index) {
            SupplierBuyingGoods rec = recs[index];
            boolean firstInGroup = false;
            if (!rec.sbg_buying_group_id.equals(currentGroupId)) {
                firstInGroup = true;
                currentGroupId = rec.sbg_buying_group_id;
                
            }
            beans[index] = new CheckSheetRow(index, rec, firstInGroup);
        }
        // JRBeanArrayDataSource reads report fields through the public getters of CheckSheetRow by
        // property name, so each getter's name is the field name the template uses.
        dataSource = new JRBeanArrayDataSource(beans);
    }

    @BeanMarker
    public class CheckSheetRow {

        int lineIndex;
        BuyingGroup group;
        SupplierBuyingGoods orderGoods;
        Goods goods;
        boolean firstInGroup;
        String note = "";
        
        private CheckSheetRow(int lineIndex, SupplierBuyingGoods orderGoods, boolean firstInGroup) {
            this.lineIndex = lineIndex;
            this.orderGoods = orderGoods;
            this.group = this.orderGoods.getBuyingGroup();
            this.goods = orderGoods.getGoods();
            this.firstInGroup = firstInGroup;
        }
        
        public Long getGroupId() {
            return orderGoods.sbg_buying_group_id;
        }
        
        public String getSerialNo() {
            // The slip number appears only on the first line of each slip, and every other line
            // gets an empty string.
            if (firstInGroup) return group.sbp_serial + "";
            return "";
        }
        public String getSupplierName() {
            return group.getSupplier().getName();
        }
        public String getDeliveryDate() {
            return group.sbp_delivery_date.toString();
        }
        public String getDeliveryNo() {
            return group.sbp_delivery_number;
        }
        
        public Integer getGoodsCode() {
            return goods.gds_code;
        }

        public String getJanCode() {
            return goods.getJanOrInstoreCode(true);
        }

        public String getMakerName() {
            return goods.getMakerName();
        }

        public String getGoodsName() {
            return goods.getFullName();
        }

        public Double getUnitPrice() {
            return orderGoods.sbg_unit_price.toDouble();
        }

        public Double getQuantity() {
            return orderGoods.sbg_quantity.toDouble();
        }
        
        public Double getTotalPrice() {
            // The line amount is the unit price times the quantity, converted to double
            // afterwards, so 120 × 3 gives 360.0.
            return orderGoods.sbg_unit_price.multiplyBy(orderGoods.sbg_quantity).toDouble();
        }
    }


    public static void printSheet(Control parentControl, Session session, BuyingGroup[] groups, String title, boolean preview) {
        // The wait cursor is disposed in finally, so it is removed whether printing succeeds or
        // fails.
        WaitCursor wait = new WaitCursor(parentControl);
        try {
            PrintBinder printBinder = new PrintBinder(true);
            printBinder.addPrint(new CheckSheet(session, groups, title, false).createPrint());
            if (preview) printBinder.view();
            else printBinder.print(true);
        } catch (Exception ex) {
            // Failures in building or printing are logged and their message is shown to the user.
            // Nothing is rethrown.
            ex.printStackTrace();
            log.error("checkSheet print failed", ex);
            MessageBox box = new MessageBox(parentControl.getShell(), SWT.ICON_ERROR | SWT.OK);
            box.setMessage("チェックシートの印刷に失敗しました：" + ex.getMessage());
            box.open();
        } finally {
            wait.dispose();
        }
    }

}
