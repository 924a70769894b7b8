/*
 * Search tab whose task is a PersonSearchComposite built on the given control; the constructors
 * differ only in passing a label text.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.swt.SearchTab;

import org.eclipse.swt.widgets.Control;

/**
 * 個人検索タブ
 */
public class PersonSearchTab extends SearchTab<PersonSearch.PersonSearchComposite> {

  public PersonSearchTab() {
    super();
  }

  public PersonSearchTab(String labelText) {
    super(labelText);
  }

  @Override
  protected PersonSearch.PersonSearchComposite createTask(Control control) {
    return new PersonSearch.PersonSearchComposite(control);
  }
}
