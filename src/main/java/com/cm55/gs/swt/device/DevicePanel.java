/*
 * Base for per-device settings pages: each names the config class it edits, loads a config into
 * its widgets, and writes the widgets back.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.swt.panel.BasePanel;

public abstract class DevicePanel<T extends DeviceConfig> extends BasePanel {
	
	/** 設定クラスを返す */
	public abstract Class<T> getConfigClass();
		
	/** 設定より　データをUIに設定する */
	public abstract void setInput(T config);

	/** UIの内容を設定に適用する */
	public abstract boolean getOutput();


}
