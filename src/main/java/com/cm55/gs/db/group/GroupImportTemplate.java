/*
 * Import template for group data: when asked for a reader it returns the ColumnSet built from
 * GroupColumnFunc's column list, and the nested AList creates new entries of this template type.
 */
package com.cm55.gs.db.group;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

@Persistent
public class GroupImportTemplate extends ImportTemplate {

	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LoggerFactory.getLogger(GroupImportTemplate.class);
	
	@Override
	public ColumnSet createReader(ImportContext ctx) {
		return GroupColumnFunc.buildColumns(ctx);
	}
	
	@Persistent
	static public class AList extends ImportTemplate.AList {
		private static final long serialVersionUID = 1L;

		@Override
		protected ImportTemplate newTemplate() {
			return new GroupImportTemplate();
		}
	}
}
