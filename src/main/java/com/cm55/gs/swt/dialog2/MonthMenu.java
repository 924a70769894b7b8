/*
 * Builds a two-level tree menu of the months in a MonthSpan. It adds one node per year from the
 * span's start year to its end year, and each year holds a MonthNode for every month the span
 * contains. The tree is then handed to TreeMenu with a filter that accepts every node.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.swt.menu.TreeMenu;
import com.cm55.util.YearMonth;

import java.util.Formatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

public class MonthMenu extends TreeMenu<YearMonth> { 
	private static final Log log = LogFactory.getLog(MonthMenu.class);
	
	public MonthMenu(Shell parent, MonthSpan monthSpan) {
		super(parent);
		if (log.isTraceEnabled()) log.trace("MonthSelectMenu");
		YearMonth start = monthSpan.getStart();
		YearMonth end = monthSpan.getEnd();
		int startYear = start.getYear();
		int endYear = end.getYear();
		
		// すべての年・月数ノードを構築します
		TreeNodeWrapper root = new TreeNodeWrapper("");
		for (int year = startYear; year <= endYear; year++) {
			if (log.isTraceEnabled()) log.trace("year " + year);
			// Year nodes are labeled with the plain year number.
			TreeNodeWrapper yearNode = new TreeNodeWrapper("" + year);
			root.addChild(yearNode);
			
			for (int month = 1; month <= 12; month++) {
				YearMonth m = new YearMonth(year, month);
				// Edge years are partial: if the span starts in month 10, that year gets only
				// nodes 10 to 12.
				if (!monthSpan.containsMonth(m)) continue;
				if (log.isTraceEnabled()) log.trace("month " + month);
				
				TreeNodeWrapper monthNode = new MonthNode(m);
				yearNode.addChild(monthNode);
			}
		}
		
		// すべてのノードを受け入れるフィルタで項目を追加します
		populate(root, new TreeNodeWrapper.Filter() {
			@Override public boolean accept(Object o) {
				return true;
			}
		}, false);
	}
	
	class MonthNode extends TreeNodeWrapper {
		MonthNode(YearMonth month) {
			super(month);
		}
		
		@Override
		public String toString() {
			// Shows only a two-digit month, so 3 becomes "03"; the year comes from the parent
			// node.
			Formatter f = new Formatter();
			f.format("%02d", ((YearMonth)object).getMonth());
			return f.toString();
		}
	}
}
