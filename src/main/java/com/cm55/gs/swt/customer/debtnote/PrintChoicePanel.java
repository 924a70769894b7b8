/*
 * Asks the user which debit notes to print and turns the answer into a PrintKind. The panel shows
 * three radio options, and PrintChoiceDialog places it above OK and Cancel buttons.
 * selectPrintKind builds a new dialog, opens it and returns the kind stored by the button
 * handlers. Option indexes 0, 1 and 2 map to RECEIVABLE_ONLY, NON_RECEIVABLE_ONLY and BOTH, so the
 * label order must match the switch in ok.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.DialogMode;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.customer.debtnote.DebtNotePrinter.PrintKind;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 請求書印刷方法選択パネル。
 */
public class PrintChoicePanel extends BasePanel {

  @Bound public RadioGroup selections;
  
  public PrintChoicePanel() {
    this.panelItem = new FormItem(this,
      new RadioOptions(
          "selections",
          new String[] {
            "売掛のある顧客のみを印刷",
            "売掛の無い顧客のみを印刷",
            "両方を印刷"
          }
      )    
    );
  }
  
  @Override
  protected void initialize() {
    selectDefault();
  }
  
  protected void selectDefault() {
    // The first option, customers with a balance, is preselected.
    selections.select(0);
  }
  
  public static DebtNotePrinter.PrintKind selectPrintKind(Control parentControl) {
    // A new dialog is built on every call, so each result starts from NONE.
    return new PrintChoiceDialog(parentControl).showForKind();
  }
    
  public static class PrintChoiceDialog extends BaseDialog {
    
    protected PrintChoicePanel printChoicePanel;
    
    public PrintChoiceDialog(Control parent) {
      super(parent, "請求書印刷", DialogMode.PRIMARY_MODAL, true);
      this.printChoicePanel = new PrintChoicePanel();
      new DialogBuilder().applyMarginLayout(contentArea, 
          this, 
          new MenuBarLayout(      
            new ColumnLayout(
                null,
                printChoicePanel.getPanelItem(),
                new ActionItem(
                    new ItemGroup(new Item[] {
                      new ButtonItem(null, "ＯＫ", "ok"),
                      new ButtonItem(null, "キャンセル", "cancel")
                    })
                )
            )
      ));
      // Packing sizes the shell to fit the laid-out panel and buttons.
      getShell().pack();
    }
    
    /**
     * Stays NONE when Cancel closes the dialog.
     */
    protected PrintKind printKind = PrintKind.NONE;     
    @EventHandler public void ok(SelectionEvent e) {
      // If the index is outside 0 to 2, for example -1 with nothing selected, no case matches and
      // printKind keeps its value.
      switch(printChoicePanel.selections.getSelectionIndex()) {
      case 0: 
        printKind = PrintKind.RECEIVABLE_ONLY;
        break;
      case 1: 
        printKind = PrintKind.NON_RECEIVABLE_ONLY;
        break;
      case 2:
        printKind = PrintKind.BOTH;
        break;
      }
      close();      
    }    
    @EventHandler public void cancel(SelectionEvent e) {
      close();
    }    
    
    public PrintKind showForKind() {
      // printKind is read as soon as open returns.
      open(null);
      return printKind;
    }    
  }
}
