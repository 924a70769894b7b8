/*
 * Lets the user pick one maker from two popup pickers, or choose "none" when built with
 * noSelection true, and shows the chosen maker's name in a label. Picker callbacks lead to
 * applyMaker, which updates the label and the none button and then dispatches a MakerEvent holding
 * the current maker, null meaning none. setMaker updates the same display quietly, without
 * dispatching. The noneButton field can be null, so most uses check it first.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.picker.ClassifiedPicker;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.select.MakerSelectDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.WaitCursor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * メーカーの選択機能を提供する。
 */
public class MakerSelectPanel extends BasePanel {

  /** ログ出力 */
  private static final Log log = LogFactory.getLog(MakerSelectPanel.class);


  /**
   * Event sent by changed(). Its constructor is private, so only this panel creates it. A null
   * maker means "none" was chosen.
   */
  public static class MakerEvent {
    public Maker maker;
    private MakerEvent(Maker maker) {
      this.maker = maker;
    }
  }

  // ////////////////////////////////////////////////////////////////////
  //
  // UI

  @Bound public Button noneButton;
  @Bound public Button makerAkasatanaButton;
  @Bound public Button makerClassifiedButton;
  @Bound public Label2 makerLabel;

  @Override
  protected void applyEnabled() {
    if (noneButton != null) {
      noneButton.setEnabled(enabled);
    }
    makerAkasatanaButton.setEnabled(enabled);
    makerClassifiedButton.setEnabled(enabled);
  }


  public MakerSelectPanel() {
    this(true);
  }

  /**
   * When noSelection is false, noItem stays null inside the group array and no none button is
   * added.
   */
  public MakerSelectPanel(boolean noSelection) {
    
    Item noItem = null;
    if (noSelection) noItem = new ButtonItem2("noneButton", "指定なし", "noneSelection");
    
    panelItem = new FormItem(this, 
      new Layouts.CompositeItemBuilder(
        new ItemGroup(new Item[] {
          noItem,
          new ButtonItem("makerAkasatanaButton", "５０音選択", "makerAkasatanaSelect"),
          new ButtonItem("makerClassifiedButton", "分類選択", "makerClassifiedSelect") }
        ),
        new LabelItem("makerLabel", ""),
        null
      )
    );
  }
  
  @Override
  protected void initialize() {
    // The panel starts with no maker, so "none" starts selected.
    if (noneButton != null) {
      noneButton.setSelection(true);
    }
  }



  // /////////////////////////////////////////////////////////////////////////////////
  //
  // 状態

  /** 最終選択メーカー */
  protected Maker maker;

  private final void clearState() {
  }

  public Maker getMaker() {
    return maker;
  }

  /**
   * Returns null for "none" instead of an id.
   */
  public Long getMakerId() {
    if (maker == null) return null;
    return maker.f_id;
  }

  public void setMaker(Maker maker) {
    // Uses an identity check, so passing the same instance again does nothing. Unlike applyMaker,
    // this never calls changed(), so listeners are not notified.
    if (this.maker == maker) return;
    this.maker = maker;
    if (this.maker != null) {
      makerLabel.setText(""+this.maker.getName());
      if (noneButton != null) noneButton.setSelection(false);
    } else  {
      makerLabel.setText("");
      if (noneButton != null) noneButton.setSelection(true);
    }
  }

  
  
  // /////////////////////////////////////////////////////////////////////////////////////////////
  //
  // イベントハンドラ
  
  @EventHandler
  public void noneSelection(SelectionEvent e) {
    // Clicking the none button while it is selected turns it off. This puts it back on and keeps
    // the current maker, so "none" can only be left by picking a maker.
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    applyMaker((Maker)null);
  }

  /**
   * [メーカー]５０音選択をクリックした場合に実行される。
   */
  @EventHandler
  public void makerAkasatanaSelect(SelectionEvent e) {
    // メーカー選択アカサタナダイアログを表示する。okが押された場合メーカーを取得する。
    if (akasatanaPicker == null) {
      // The dialog is built on the first click and then reused. The wait cursor covers the slow
      // construction, and finally removes the cursor even if construction throws.
      WaitCursor cursor = new WaitCursor(getShell());
      try {
        akasatanaPicker = new MakerSelectDialog(getShell(), session);
      } finally {
        cursor.dispose();
      }
    }
    akasatanaPicker.show(makerAkasatanaButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Maker>() {
      @Override
      public void accept(Maker maker) {
        applyMaker(maker);
      }
    });
  }
  protected MakerSelectDialog akasatanaPicker;

  /**
   * [メーカー]分類選択をクリックした場合に実行される。
   */
  @EventHandler
  public void makerClassifiedSelect(SelectionEvent e) {
    if (classifiedPicker == null) {
      // Built once and reused, the same way as akasatanaPicker.
      WaitCursor cursor = new WaitCursor(getShell());
      try {
        classifiedPicker = new ClassifiedPicker(getShell(), session);
      } finally {
        cursor.dispose();
      }
    }
    classifiedPicker.show(makerClassifiedButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Maker>() {
      public void accept(Maker maker) {
        applyMaker(maker);
      }
    });
  }
  protected ClassifiedPicker classifiedPicker;
  
  /**
   * 選択されたメーカーを設定する。
   */
  protected void applyMaker(Maker maker) {
    this.maker = maker;
    if (maker == null) {
      makerLabel.setText("");
      if (noneButton != null) noneButton.setSelection(true);
    } else {
      makerLabel.setText(maker.getName());
      if (noneButton != null) noneButton.setSelection(false);
    }
    // Fires even when the same maker is picked again, because there is no equality check here.
    changed();
  }

  /**
   * メーカーが変更された
   */
  protected void changed() {
    dispatch(new MakerEvent(maker));
  }
}
