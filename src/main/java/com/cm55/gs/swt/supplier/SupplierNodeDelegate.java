/*
 * The supplier tree's node delegate under the name the goods tree views use; it is
 * SupplierTreeLabelProvider.
 */
package com.cm55.gs.swt.supplier;

public class SupplierNodeDelegate extends SupplierTreeLabelProvider {
}
