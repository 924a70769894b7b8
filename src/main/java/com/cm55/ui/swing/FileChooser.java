/*
 * Wraps a JFileChooser restricted to directories. setTitle sets the dialog title, and
 * choose shows a modal open dialog and returns the chosen directory.
 */
package com.cm55.ui.swing;

import java.io.File;

import javax.swing.JFileChooser;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * ファイルチューザ
 */
public class FileChooser extends SwingWidget<JFileChooser> implements com.cm55.ui.FileChooser {
  
  private static final Logger log = LoggerFactory.getLogger(FileChooser.class);
  
  public FileChooser() {

    this.component = new JFileChooser();
    component.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  }
  
  @Override
  public com.cm55.ui.FileChooser setTitle(String title) {
    component.setDialogTitle(title);
    return this;
  }

  @Override
  public File choose() {
    
    // Blocks until the dialog closes. Only CANCEL_OPTION maps to null; any other result returns
    // the chooser's current selection.
    var ret = component.showOpenDialog(null);
    if (ret == JFileChooser.CANCEL_OPTION) {
      return null;
    }
    return component.getSelectedFile();    
  }
  
  @Override
  public JFileChooser realize() {
    return component;
  }

}
