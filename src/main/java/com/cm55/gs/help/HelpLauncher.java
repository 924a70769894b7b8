/*
 * Opens the application help window on a topic given at construction. The HelpSet and HelpBroker
 * are static, so they are created on the first successful show and reused by every launcher after
 * that.
 */
package com.cm55.gs.help;

import com.cm55.gs.swt.dialog2.HelpMessageDialog;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.Font;
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;

public class HelpLauncher {

  private static final Logger log = LoggerFactory.getLogger(HelpLauncher.class);
  
  private String topic;
  
  public HelpLauncher(String topic) {
    this.topic = topic;
  }

  /**
   * The help set is loaded from /GSHelp.hs at the classpath root; if loading fails, show returns
   * with the broker still null, so the next call tries again.
   */
  private static HelpSet helpSet = null;
  private static HelpBroker helpBroker = null;
  
  public void show() {
    boolean create = false;
    if (helpBroker == null) {
      try {
        URL helpHselper = HelpMessageDialog.class.getResource("/GSHelp.hs");
        helpSet=new HelpSet(null,helpHselper);
      } catch(Exception e) {
        e.printStackTrace();
        return;
      }
      helpBroker = helpSet.createHelpBroker();

      create = true;
    }
    helpBroker.setDisplayed(true);
    try {
    // A topic ID that cannot be set is printed, but the window stays displayed.
    helpBroker.setCurrentID(topic);
    } catch(Exception e) {
      e.printStackTrace();
    }
    if (create) {
      // The font is applied only when the broker has just been created.
      helpBroker.setFont(new Font("SansSerif", Font.PLAIN, 14));
    }
  }
}
