/*
 * Shows one grid row per payment method, where the operator types a sum such as 1000*3+500 to
 * describe what is on hand. Each row compares that entered total with the recorded register
 * balance for the current terminal. loadMethods must run first: it builds the MethodEntry array
 * that every column, hasError and addDenominationGroups read by row index, and it sizes the grid
 * to match. Edits go from the ExpressionEditor into MethodEntry.setExpression, which parses the
 * text and recomputes total, denominations and quantities before the row is redrawn.
 * addDenominationGroups then turns each non-empty entry into a DenominationGroup for a combined
 * list.
 */
package com.cm55.gs.swt.register.denomination;

import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.register.RegisterBalance;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register.denomination.DenominationGroup.DenominationGroupList;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.TextEdit;
import com.cm55.grid.TextEdit.TextChangedEvent;
import com.cm55.grid.GridControl.CellEditor;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.CustomTextEditor;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MethodPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(MethodPanel.class);

  @Bound
  public Grid methodGrid;

  /**
   * Parallel to the grid rows, so row r reads entries[r]; null until loadMethods runs.
   */
  private MethodEntry[] entries;

  public MethodPanel() {
    panelItem = 
        new FormItem(this, 
          new FieldItem("methodGrid", Grid.class));
  }

  private static final String MASK = "********";


  @Override
  protected void initialize() {
    // The five columns are method name, editable expression, parsed total, recorded balance, and
    // total minus balance; only the expression column takes focus and editing.
    methodGrid.setColumns(
      new Column("支払方法", "＊＊＊＊＊＊＊") {
        @Override
        protected String getText(int row) {
          return entries[row].method.cpm_name;
        }        
        @Override
        protected boolean isSelectable() {
          return false;
        }
      },
      new Column("数式", null) {

        @Override
        protected String getText(final int row) {
          return entries[row].getExpression();
        }
        
        @Override
        protected boolean isEditable(int row) {
          return true;
        }
        
        @Override
        public CellEditor createEditor(int row) {
          // The editor only reads and writes the entry's raw expression text; parsing happens
          // inside setExpression, and then the row is invalidated so the computed columns redraw.
          return new ExpressionEditor() {
            
            
            @Override
            public String getValue(int row, int col) {
              return entries[row].getExpression();
            }
            
            @Override
            public void setValue(int row, int col, String value) {
              entries[row].setExpression(value);
              grid.invalidateRow(row);
            }
            
          };
        }

      },
      
      new RightTextColumn("合計在高", MASK) {
        @Override
        protected String getText(final int row) {
          // A row whose expression failed to parse shows ERROR here instead of its total, which
          // setExpression has reset to zero.
          if (entries[row].error) return "ERROR";
          return entries[row].getTotal().toString();
        }
        @Override
        protected boolean isSelectable() {
          return false;
        }
      },
      new RightTextColumn("計算値", MASK) {
        @Override
        protected String getText(final int row) {
          return entries[row].getCalculated().toString();
        }
        @Override
        protected boolean isSelectable() {
          return false;
        }
      },
      new RightTextColumn("過不足", MASK) {
        @Override
        protected String getText(final int row) {
          return entries[row].getDifference().toString();
        }
        @Override
        protected boolean isSelectable() {
          return false;
        }
      }
    );
  }
  
  /**
   * Each method's calculated value is the stored register balance for this terminal and that
   * method, or zero when no record exists. The grid row count is set to the array length so rows
   * and entries stay aligned.
   */
  public void loadMethods(PaymentMethod[] methods) {
    Terminal terminal = Terminal.getCurrent();
    RegisterBalance.RegisterBalanceDao balanceStore =
        (RegisterBalance.RegisterBalanceDao) session.getRelated(RegisterBalance.class);
    entries = new Converter<PaymentMethod, MethodEntry>(MethodEntry.class) {

      @Override
      public MethodEntry convert(PaymentMethod method) {
        RegisterBalance cashBalance = balanceStore.find(terminal.f_id, method.f_id);
        GsMoney balance;        
        if (cashBalance == null) balance = GsMoney.ZERO;
        else balance = cashBalance.rgb_balance;
        return new MethodEntry(method, balance);
      }
      
    }.toTypedArray(methods);
    methodGrid.setRowCount(methods.length);
  }
  
  /**
   * True if any row's last expression failed to parse; entries must already have been built by
   * loadMethods.
   */
  public boolean hasError() {
    for (MethodEntry methodInDrawer:entries) {
      if (methodInDrawer.error) return true;
    }
    return false;
  }
  
  /**
   * Holds one method's recorded balance and the operator's parsed count; denominations and
   * quantities are parallel arrays, and both stay empty unless the expression parsed.
   */
  public static class MethodEntry {

    private MethodEntry(PaymentMethod method, GsMoney calculated) {
      this.method = method;
      this.calculated = calculated;
    }
    
    /**
     * Empty means nothing counted and nothing recorded; such entries are skipped when groups are
     * built.
     */
    public boolean isEmpty() {
      return total.isZero() && calculated.isZero();
    }
    
    MethodEntry() {
      this.method = null;
      this.calculated = null;
    }
    
    private PaymentMethod method;
    private String expression = "";
    private boolean error = false;
    private GsMoney[] denominations = new GsMoney[0];
    private Integer[] quantities = new Integer[0];
    private GsMoney total = GsMoney.ZERO;
    private GsMoney calculated;
    
    /**
     * Stores the raw text first so the editor can show it again even when it is invalid, then
     * clears error and total before parsing; a blank expression leaves an empty, error-free entry.
     * Example: 1000*3+500 gives denominations [1000, 500], quantities [3, 1] and total 3500.
     */
    void setExpression(String exp) {
      this.expression = exp;
      error = false;
      total = GsMoney.ZERO;

      exp = StringUtil.trim(exp);
      if (exp.length() == 0) return;
      
      List<GsMoney> denomiList = new ArrayList<>();
      List<Integer> qtyList = new ArrayList<>();
      
      // まず+記号で分解し、
      try {
        // The -1 limit keeps trailing empty pieces, so 100+ or 100++50 yields a blank unit and is
        // flagged as an error rather than dropped.
        for (String mulUnit:exp.split("\\+", -1)) {
          
          if (log.isTraceEnabled()) log.trace("mulUnit["+mulUnit+"]");
          
          if (StringUtil.trim(mulUnit).length() == 0) {
            error = true;
            return;
          }
          
          // *記号区切り
          String[] termStrings = mulUnit.split("\\*", -1);
          // Each unit must be a single value or value*count; 100*2*3 has three terms and is
          // rejected.
          if (termStrings.length != 1 && termStrings.length != 2) {
            error = true; 
            return;
          }
          
          // 個々をIntegerに変換する。
          Integer[] termValues;
          // Any term that Integer.parseInt rejects, including the blank one from 100* or a number
          // outside int range, marks the whole expression as an error.
          try {
            termValues = new Converter<String, Integer>(Integer.class) {
              @Override
              public Integer convert(String term) {
                if (log.isTraceEnabled()) log.trace("term["+term+"]");
                return Integer.parseInt(StringUtil.trim(term));
              }          
            }.toTypedArray(termStrings);
            } catch (Exception ex) {
              error = true; 
              return;
            }
          
          GsMoney money = new GsMoney(termValues[0]);
          switch (termValues.length) {
            
            // 10000のみ
            case 1:
              denomiList.add(money);
              qtyList.add(1);
              break;
              
            // 10000*1
            case 2:
              // For 1000*3 the denomination list gets 1000, the quantity list gets 3, and money
              // becomes 3000 before it is added to the total.
              denomiList.add(money);
              qtyList.add(termValues[1]);
              money = money.multiply(termValues[1]);
              break;
          
            default:
              assert false;
              break;
            }
          
          total = total.add(money);
        }
        
        this.denominations = denomiList.toArray(new GsMoney[0]);
        this.quantities = qtyList.toArray(new Integer[0]);
      } finally {
        // This also runs on the early returns inside the loop, so an error never leaves a partial
        // total or stale arrays behind.
        if (error) {
          total = GsMoney.ZERO;
          this.denominations = new GsMoney[0];
          this.quantities = new Integer[0];
        }
      }
    }

    public String getExpression() {
      return expression;
    }

    public GsMoney[] getDenominations() {
      return denominations;
    }

    public Integer[] getQuantities() {
      return quantities;
    }

    public GsMoney getTotal() {
      return total;
    }
    
    public GsMoney getCalculated() {
      return calculated;
    }
    
    public GsMoney getDifference() {
      return getTotal().subtract(getCalculated());
    }
    
    public String toString() {
      return expression +", " + getTotal() + ", " + getCalculated() + ", " + getDifference();
    }
  }
  
  /**
   * Text editor for the expression column; subclasses supply how a cell's text is read and stored.
   */
  public abstract class ExpressionEditor extends CustomTextEditor {
    
    protected ExpressionEditor() {
      super(TextEdit.class, null);
    }
    
    @Override
    protected void setGrid(GridControl grid) {
      super.setGrid(grid);
      customText.getControl().setFont(getShell().getFont());
      // Every text change redraws the whole grid and fires a RefreshEvent, so listeners can react
      // while the operator is still typing.
      customText.addListener(TextChangedEvent.class, new Object() {
        
        @EventHandler
        public void processEvent(TextChangedEvent e) {
          methodGrid.redraw();
          dispatch(new RefreshEvent());
        }
      });
    }

    protected abstract String getValue(int row, int col);
    protected abstract void setValue(int row, int col, String value);
    
    @Override
    public void startEditing(int row, int col) {
      // Loads the entry's current expression into the text control before the base class starts
      // editing.
      customText.setText(getValue(row, col));
      super.startEditing(row, col);
    }
    
    @Override
    public boolean tryCommit() {
      // Always returns true, so a commit is never refused: an invalid expression is kept and
      // flagged by the entry instead. Unmodified text skips the store.
      if (!isModified()) return true;
      setValue(editingRow, editingCol, customText.getText());
      customText.clearModified();
      grid.invalidateRow(editingRow);
      return true;
    }
    
  }

  public class RefreshEvent {}
  
  public void addDenominationGroups(DenominationGroupList list) {
    if (log.isTraceEnabled()) log.trace("getDenomAndQuantities");    
    // Each non-empty entry becomes a group labelled by the method name, with one row per parsed
    // term in entry order. Repeated denominations such as 100*2+100 stay as separate rows, and
    // each row label is the amount followed by a unit suffix.
    for (MethodEntry methodInDrawer:entries) {
      if (methodInDrawer.isEmpty()) continue;
      DenominationGroup dq = new DenominationGroup(methodInDrawer.method.cpm_name, methodInDrawer.calculated);
      GsMoney[] denominations = methodInDrawer.getDenominations();
      Integer[] quantities = methodInDrawer.getQuantities();
      for (int i = 0; i < denominations.length; i++) {
        dq.add(denominations[i].toString()+"円", denominations[i], quantities[i]);
      }
      list.add(dq);
    }
  }
}
