/*
 * Replaces the JavaHelp table-of-contents navigator UI. When the current help ID changes, the tree
 * is synchronised with the ID stripped of its anchor. Tree-selection changes made during that
 * update are not turned into navigation, because valueChanged checks a flag that idChanged sets
 * around the call to super.
 */
package com.cm55.gs.help;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Printable;

import java.net.URL;

import javax.help.JHelpTOCNavigator;
import javax.help.Map;
import javax.help.event.HelpModelEvent;
import javax.help.plaf.basic.BasicTOCNavigatorUI;
import javax.swing.JComponent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.plaf.ComponentUI;

@Printable
public class GSTOCNavigatorUI extends BasicTOCNavigatorUI {

  private static final Logger log = LoggerFactory.getLogger(GSTOCNavigatorUI.class);

  /**
   * Factory called by the Swing UI manager; the component must be a JHelpTOCNavigator or the cast
   * throws.
   */
  public static ComponentUI createUI(JComponent c) {
    JHelpTOCNavigator tn = (JHelpTOCNavigator) c;
    return new GSTOCNavigatorUI(tn);
  }

  public GSTOCNavigatorUI(JHelpTOCNavigator tn) {
    super(tn);
  }

  /**
   * IDが変更された。
   * IDのアンカー部分を除いたIDでイベントを作り直して処理する。
   * その間はツリー選択変更による遷移を抑止する。
   */
  public void idChanged(HelpModelEvent e) {
    
    if (log.isTraceEnabled()) log.trace(new StringBuilder().append("idChanged ").append(e.getURL()).toString());
    
    URL url = e.getURL();
    Map.ID id = e.getID();
    if ((url != null) && (id != null)) {
      String urlstr = url.toString();
      int pos = urlstr.lastIndexOf('#');
      if (pos >= 0)
        urlstr = urlstr.substring(0, pos);
      
      try { url = new URL(urlstr); } catch (Exception ex) {}
        String idstr = id.id;
      
      // lastIndexOf removes only the last anchor, so an ID of "intro#setup" becomes "intro".
      pos = idstr.lastIndexOf('#');
      if (pos >= 0) idstr = idstr.substring(0, pos);
      if (log.isTraceEnabled()) log.trace(new StringBuilder().append("url:").append(url).append(", id:").append(id).toString());
      
      // The rebuilt event keeps the same help set, URL, history name and navigator; only the ID
      // changes.
      e = new HelpModelEvent(e.getSource(),
                             Map.ID.create(idstr, id.hs),
                             e.getURL(), e.getHistoryName(),
                             e.getNavigator());
      // The flag is reset in finally, so navigation from the tree works again even if
      // super.idChanged throws.
      suppressValueChanged = true;
      try {
        super.idChanged(e);
      } finally {
        suppressValueChanged = false;
      }
    } else {
      super.idChanged(e);
    }
  }
  
  private boolean suppressValueChanged;
  
  /**
   * The method is called whenever the TreeSelectionModel changes
   * its state.
   * @param e the event to process
   */  
  public void valueChanged(TreeSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("valueChanged....");
    // This drops the selection events that super.idChanged causes while it moves the tree
    // selection.
    if (suppressValueChanged) return;
    super.valueChanged(e);
  }

  
}
