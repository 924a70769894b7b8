/*
 * Defines the column kinds a group import can map source columns onto, each nested class standing
 * for one column named by its ImportColumn label and passing 0 as its shift. The columns table
 * lists these kinds after the customer code kind borrowed from CustomerColumnFunc, and
 * buildColumns hands that table to the inherited buildTree to get the ColumnSet used when reading
 * an import.
 */
package com.cm55.gs.db.group;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.customer.CustomerColumnFunc;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportColumn;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.util.Persistent;

@Persistent
public class GroupColumnFunc extends ColumnFunc {
	
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Protected so only the nested kinds below create instances, and every one of them passes a
	 * shift of 0.
	 */
	protected GroupColumnFunc(int shift) {
		super(shift);
	}
	
	@ImportColumn(name="名前")
	@Persistent
	static public class Name extends GroupColumnFunc {
		
		private static final long serialVersionUID = 1L;

		public Name() {
			super(0);
		}	
	}
	
	@ImportColumn(name="よみ")
	@Persistent
	static public class Yomi extends GroupColumnFunc {
		
		private static final long serialVersionUID = 1L;
		
		public Yomi() {
			super(0);
		}	
	}
	
	@ImportColumn(name="郵便番号")
	@Persistent
	static public class ZipCode extends GroupColumnFunc {
		
		private static final long serialVersionUID = 1L;

		public ZipCode() {
			super(0);
		}	
	}
	
	@ImportColumn(name="住所１")
	@Persistent
	static public class Address1 extends GroupColumnFunc {
		
		private static final long serialVersionUID = 1L;

		public Address1() {
			super(0);
		}	
	}
	
	@ImportColumn(name="住所２")
	@Persistent
	static public class Address2 extends GroupColumnFunc {
		
		private static final long serialVersionUID = 1L;

		public Address2() {
			super(0);
		}	
	}
	
	@ImportColumn(name="電話")
	@Persistent
	static public class Phone extends GroupColumnFunc {
		
		private static final long serialVersionUID = 1L;

		public Phone() {
			super(0);
		}	
	}
	
	@ImportColumn(name="FAX")
	@Persistent
	static public class Fax extends GroupColumnFunc {
		
		private static final long serialVersionUID = 1L;

		public Fax() {
			super(0);
		}	
	}
	
	@ImportColumn(name="メール")
	@Persistent 
	static public class Mail extends GroupColumnFunc {
		
		private static final long serialVersionUID = 1L;

		public Mail() {
			super(0);
		}	
	}
	
	@ImportColumn(name="URL")
	@Persistent 
	static public class URL extends GroupColumnFunc {
		
		private static final long serialVersionUID = 1L;

		public URL() {
			super(0);
		}	
	}
	
	@ImportColumn(name="ポイント")
	@Persistent
	static public class Rewards extends GroupColumnFunc {
				
		private static final long serialVersionUID = 1L;

		public Rewards() {
			super(0);
		}	
	}
	
	/**
	 * Order here is the order the kinds reach buildTree. The array is built raw because Java
	 * cannot create a generic array directly, so each entry must really be a ColumnFunc subclass.
	 */
	static Class<? extends ColumnFunc>[] columns = new Class[] {
		CustomerColumnFunc.Code.class,
		Name.class,
		Yomi.class,
		ZipCode.class,
		Address1.class,
		Address2.class,
		Phone.class,
		Fax.class,
		Mail.class,
		URL.class,
		Rewards.class
	};
	
	
	/**
	 * The result depends only on ctx and the fixed columns table, so every group import gets the
	 * same set of possible columns.
	 */
	public static ColumnSet buildColumns(ImportContext ctx) {

		return buildTree(ctx, columns);		
	}	
}
