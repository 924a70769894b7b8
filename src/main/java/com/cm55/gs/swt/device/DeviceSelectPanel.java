/*
 * Lets the user choose which device configuration is active and edit it on a notebook page. The
 * constructor creates one DevicePanel per listed class and stacks their items in the deviceNote
 * notebook in the same order, so a panel's array index is also its page index. setSelection must
 * run first: it stores the selection and the config list, builds the popup menu and shows the
 * current device. selectDevice maps a config to its page, and getSelection commits all pages back
 * into their configs and validates the active one.
 */
package com.cm55.gs.swt.device;

import com.cm55.grid.ItemContainer;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList2;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.NotebookWidget;
import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.PrinterOrDeviceSelection;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;

public class DeviceSelectPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(DeviceSelectPanel.class);
	
  private PrinterOrDeviceSelection selection;
	  
	private DeviceConfig[] deviceConfigs;

	@Bound public PopupMenu menu;
	@Bound public Button deviceButton;
	@Bound public Group noteGroup;
	@Bound public NotebookWidget deviceNote;
  private DevicePanel[] panels;
	
	public DeviceSelectPanel()	{
	  
	  // Order matters here: page 0 is shown when no device is selected, so EmptyConfigPanel must
	  // stay first.
	  Class[] panelClasses = new Class[]{
      EmptyConfigPanel.class,
		  PrinterConfigPanel.class, 
		  CautionPanel.class,
		  Rs232cPanel.class, // Serial port
		  PrintSettingPanel.class,
		  Tsp100Panel.class,
		  EscPosPanel.class, 
		  SimulatorPanel.class, 
		  CDSimulatorPanel.class
		};
		
		// panelsに配列をセットする
		panels = new Converter<Class<DevicePanel>, DevicePanel>(DevicePanel.class) {
		  @Override public DevicePanel convert(Class<DevicePanel> clazz) {
		    try {
  		    // Each class needs a public no-argument constructor; any reflective exception becomes
  		    // an InternalError.
  		    DevicePanel panel = clazz.newInstance();
  		    addChildren(panel);
  		    return panel;
		    } catch (Exception e) {
		      throw new InternalError();
		    }
		  }
		}.toTypedArray(panelClasses);

    Item[] panelItems = new Converter<DevicePanel, Item>(Item.class) {
      @Override public Item convert(DevicePanel panel) {
        return panel.getPanelItem();
      }
    }.toTypedArray(panels);
    
    Item printerItem = new Layouts.ColumnLayout(
      // 機器種別指定
      new ItemContainer.TopLeftAlign(
			  new ButtonItem("deviceButton", "機器種類選択", "deviceSelection")
	    ),
	    // 設定
	    new LabeledItem("noteGroup", "",
	        new ItemList2("deviceNote", panelItems)
      ),
      null
	  );
    
    panelItem = new FormItem(this, printerItem);
	}

  @Override
  protected void initialize() {
  }

  public void setSelection(PrinterOrDeviceSelection selection, DeviceConfig[] deviceConfigs) {	  
		this.selection = selection;
		this.deviceConfigs = deviceConfigs;
				
		// メニューを作成する
    String[] names = new String[1+deviceConfigs.length];
    // Menu entry 0 means no device and entry i means deviceConfigs[i-1]; with configs A and B the
    // menu reads none, A, B.
    names[0] = "無し";
    for (int i = 0; i < deviceConfigs.length; i++) {
      names[i+1] =  deviceConfigs[i].getName();
    }
    menu = new PopupMenu(getShell(), names);
		
		// 機器を実際に選択する
		selectDevice(selection.deviceConfig);
	}
	
  // 出力する
  public PrinterOrDeviceSelection getSelection() {
    // Every page writes back into the config it last received; pages that never received one
    // return false and change nothing. The returned object is the same selection instance, updated
    // in place, or null after a warning when findProblem reports an error.
    for (DevicePanel panel: panels) panel.getOutput();
    if (log.isTraceEnabled()) log.trace("getOutput " + this.selection.deviceConfig);
    if (this.selection.deviceConfig != null) {
      String error = this.selection.deviceConfig.findProblem();
      if (error != null) {
        MessageDialogs.showWarning(getShell(), error);
        return null;
      }		
    }
    return this.selection;
  }
	
	/** 機種選択ボタンを押したときに処理する */
  @EventHandler public void deviceSelection(SelectionEvent e) {
	  menu.show(deviceButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      @Override public void accept(Integer index) {
        if (index == 0) {
          selectDevice(null);
        } else {
          selectDevice(deviceConfigs[index - 1]);
        }
      }
	  });
	}
	
	/** 機器を選択する */
	protected void selectDevice(DeviceConfig config) {
	  if (log.isTraceEnabled()) log.trace("selectDevice " + config);
	  
	  if (config == null) {
      noteGroup.setText("無し");
      deviceNote.select(0);
      selection.deviceConfig = null;
	    return;
	  }
	  
		int panelIndex = -1;
		
		// 設定クラスに対応するパネルを、スーパークラスを遡って探す
		Class<?> checkClass = config.getClass();
		// The search tries the config's own class, then each superclass, matching getConfigClass
		// exactly. A config subclass without its own page therefore uses its nearest ancestor's
		// page, and reaching Object means no page exists.
		recheck: while(true) {
		  for (int i = 0; i < panels.length; i++) {
	      if (panels[i].getConfigClass() == checkClass) {
	        panelIndex = i;
	        break recheck;
	      }
		  }
		  checkClass = checkClass.getSuperclass();
		  if (checkClass == Object.class) throw new InternalError();
		}
		
	  panels[panelIndex].setInput(config);
	  deviceNote.select(panelIndex);			
		noteGroup.setText(config.getName());
		selection.deviceConfig = config;
	}
}
