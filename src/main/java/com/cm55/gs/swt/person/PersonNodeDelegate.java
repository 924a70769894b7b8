/*
 * Tree-node delegate that returns the same person-group icon for every element passed in; its
 * constructor only writes a trace log line.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.NodeDelegate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Image;

public class PersonNodeDelegate extends NodeDelegate {
  
  private static final Log log = LogFactory.getLog(PersonNodeDelegate.class);
  
  public PersonNodeDelegate() {
    if (log.isTraceEnabled()) log.trace("PersonNodeDelegate created");
  }

  @Override
  public Image getImage(Object element) {
    return Icons.personGroupIcon;
  }
  
}
