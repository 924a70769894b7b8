/*
 * Keeps a supplier's named Templates in a list and hands the supplier to each one. The supplier
 * field is transient, so after loading, setSupplier must be called to push it to every stored
 * template; addTemplate requires the supplier to be set already.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.util.Converter;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * テンプレートのセット。
 */
@Persistent
public class Templates implements Serializable {

  private static final long serialVersionUID = 1L;
  
  private List<Template> list = new ArrayList<Template>();

  protected transient Supplier supplier;

  public Templates() {

  }

  public String[] getNames() {
    // Names are returned in list order.
    return new Converter<Template, String>(String.class) {
      @Override
      public String convert(Template value) {
        return value.getName();
      }
    }.convertArray(list);
  }

  public void setSupplier(Supplier supplier) {
    assert supplier != null;
    this.supplier = supplier;
    for (Template sscTemplate : list) {
      sscTemplate.setSupplier(supplier);
    }
  }

  public Template addTemplate(String name) {
    Template sscTemplate = new Template();
    sscTemplate.setName(name);
    assert supplier != null;
    sscTemplate.setSupplier(supplier);
    list.add(sscTemplate);
    return sscTemplate;
  }

  public Template getTemplate(int index) {
    return list.get(index);
  }

  public int getCount() {
    return list.size();
  }

  public boolean removeTemplate(int index) {
    // list.remove returns the removed element, so this returns false only if a null was stored; an
    // out-of-range index throws IndexOutOfBoundsException.
    if (list.remove(index) != null)
      return true;
    return false;
  }

}
