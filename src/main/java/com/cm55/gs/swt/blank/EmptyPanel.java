package com.cm55.gs.swt.blank;

import com.cm55.gs.swt.panel.BasePanel;

/**
 * 空パネル。
 *
 */
public class EmptyPanel extends BasePanel
{

}
