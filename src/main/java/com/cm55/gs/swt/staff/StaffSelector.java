/*
 * A reusable panel for picking one staff member: a "none" toggle that can be left out, a button
 * that opens a PersonMenu, and a label with the chosen name. Picks made by the user go out as
 * StaffSelectedEvent on the panel's own bus, while setStaff updates the display without firing an
 * event. When the panel is built without the none option, noneButton stays null, which is why most
 * handlers check it.
 */
package com.cm55.gs.swt.staff;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.swt.menu.PersonMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * スタッフ選択。これは基本だが、スタッフ選択パターンは、
 * これを参考に作るのが良い。
 * 
 */
public class StaffSelector extends BasePanel
{
  @Bound
  public Button noneButton;

  @Bound
  public Button selectButton;

  @Bound
  public Label2 nameLabel;

  protected PersonMenu staffMenu;
  protected Staff selectedStaff;


  /** スタッフが未指定という選択を許す */
  public StaffSelector() {
    this(true);
  }

  /**
   * @param allowNone 未指定選択を許可するならtrue
   */
  public StaffSelector(boolean allowNone) {
    Item none = new ButtonItem2("noneButton", "指定無し", "noneSelection");
    if(allowNone == false) {
      // Passing null leaves the button out of the layout, so the bound noneButton field is never
      // set.
      none = null;
    }
    panelItem = 
        new FormItem(
            this, 
            new Layouts.CompositeItemBuilder(none,
                new Layouts.CompositeItemBuilder(
                    new ButtonItem("selectButton", "スタッフ選択", "staffSelection"),
                    new LabelItem("nameLabel", ""), null),
                null));
  }

  /**
   * 生成後の初期化。
   */
  @Override
  protected void initialize() {
    // The menu uses the session held by BasePanel, so that session must be set before initialize
    // runs.
    staffMenu = new PersonMenu(getShell(), session);
    if(noneButton != null) {
      // With no staff chosen yet, the panel starts out showing "none" as active.
      noneButton.setSelection(true);
    }
  }
  
  /**
   * ここは書き換え不可
   */
  private final void init() {
    
  }
  
  // ///////////////////////////////////////////////////////////////////////
  //
  // イベントハンドラ
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * 指定なし
   */
  @EventHandler
  public void noneSelection(SelectionEvent se) {
    // Clicking the active toggle would switch it off; it is switched back on and nothing else
    // changes, so "none" is turned off only by choosing a staff.
    if(!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    nameLabel.setText("");
    selectedStaff = null;
    changed();
  }

  /**
   * スタッフを選択
   */
  @EventHandler
  public void staffSelection(SelectionEvent se) {
    staffMenu.show(selectButton, SWT.RIGHT, new SelectionDialog.SelectionCallback<Staff>() {
      public void accept(Staff supp) {
        // Dismissing the menu without a pick leaves the current choice and the toggle untouched.
        if(supp == null) return;
        if(noneButton != null) {
          noneButton.setSelection(false);
        }
        nameLabel.setText(supp.getName());
        selectedStaff = supp;
        changed();
      }
    });
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // ユーティリティ
  //
  // ///////////////////////////////////////////////////////////////////////

  /** 選択肢が変更されたことを通知する。 */
  protected void changed() {
    // The event can carry null when "none" was chosen, so listeners must accept a null staff.
    dispatch(new StaffSelectedEvent(selectedStaff));
  }


  /** スタッフを設定 */
  public void setStaff(Staff supp) {
    selectedStaff = supp;
    if(supp == null) {
      nameLabel.setText("");
      if(noneButton != null) noneButton.setSelection(true);
      return;
    } 
    
    if(noneButton != null) {
      noneButton.setSelection(false);
    }
    nameLabel.setText(supp.getName());
  }

  /** スタッフを取得 */
  public Staff getStaff() {
    return selectedStaff;
  }

  /** スタッフIDを取得 */
  public Long getStaffId() {
    // Returns null for "none"; otherwise the selected record's id.
    if(selectedStaff == null) return null;
    return selectedStaff.f_id;
  }

  public static class StaffSelectedEvent {
    public final Staff staff;
    protected StaffSelectedEvent(Staff staff) {
      this.staff = staff;
    }
  }

}
