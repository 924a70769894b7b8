/*
 * Settings page for a serial port: port name, speed, data bits, stop bits and parity. setInput
 * keeps the RS232C config and loads its values into the widgets. getOutput writes them back into
 * the same object, and returns false until a config has been loaded.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.SerialSettingTypes;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.IntegerField;
import com.cm55.grid.LabelItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Rs232cPanel extends DevicePanel<DeviceConfig.RS232C> {
  
  private static final Log log = LogFactory.getLog(Rs232cPanel.class);
	
  protected DeviceConfig.RS232C config;
  
  @Bound public TextEdit portEdit;
  @Bound public IntegerField speedEdit;
  @Bound public RadioGroup dataBitsRadios;
  @Bound public RadioGroup stopBitsRadios;
  @Bound public RadioGroup parityRadios;
  
	public Rs232cPanel() {
	  // データパネルのテーブルレイアウトを作成
	  panelItem = new FormItem(this,
	    new RowItems(new Item[] {
  	    new LabelItem(null, "ポート"), 
  	    new FieldItem("portEdit", TextEdit.class), 
  	    new LabelItem(null, "速度"), 
  	    new FieldItem("speedEdit", IntegerField.class),
        new LabelItem(null, "データビット"), 
        new RadioOptions("dataBitsRadios", SerialSettingTypes.DataBits.descriptions, null),
        new LabelItem(null, "ストップビット"), 
        new RadioOptions("stopBitsRadios", SerialSettingTypes.StopBits.descriptions, null),
        new LabelItem(null, "パリティ"), 
        new RadioOptions("parityRadios", SerialSettingTypes.Parity.descriptions, null)
  	  })
    );
  }
  
  @Override protected void initialize() {
  }
  
	/** 対象となるコンフィグクラス */
	@Override public Class<DeviceConfig.RS232C> getConfigClass() {
	  return DeviceConfig.RS232C.class;
	}
	
	/**
	 * Rs232c設定によりUIデータを更新する
	 * @param _config シリアルのコンフィグ
	 */
	@Override public void setInput(DeviceConfig.RS232C _config) {
    if (log.isTraceEnabled()) log.trace("setInput " + config);
	  
	  config = _config;
	  
    portEdit.setText(config.port);
    speedEdit.setInt(config.speed);
    // Radio positions map to enum ordinals, so each descriptions array must list its values in the
    // same order as the enum's constants. For example, a parity with ordinal 2 selects the third
    // radio.
    dataBitsRadios.select(config.getDataBits().ordinal());
    stopBitsRadios.select(config.getStopBits().ordinal());
    parityRadios.select(config.getParity().ordinal());
	}
	
	@Override public boolean getOutput() {
	  
	  if (config == null) return false;
	  
	  config.port = portEdit.getText();
	  config.speed = speedEdit.getInt();
	  // The reverse mapping indexes values() by the selected position, so the third radio becomes
	  // the constant with ordinal 2.
	  config.setDataBits(SerialSettingTypes.DataBits.values()[dataBitsRadios.getSelectionIndex()]);
	  config.setStopBits(SerialSettingTypes.StopBits.values()[stopBitsRadios.getSelectionIndex()]);
	  config.setParity(SerialSettingTypes.Parity.values()[parityRadios.getSelectionIndex()]);
	  
    if (log.isTraceEnabled()) log.trace("getOutput " + config);
    
	  return true;
	}  
}
