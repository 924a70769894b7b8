/*
 * Collects name/value pairs, in insertion order, for one license server query. The two nested
 * subclasses fill in the pairs for a license request and an update request. HttpRequestProcessor
 * walks getParams and joins each Param's toString into the query string.
 */
package com.cm55.gs.lic.client;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTPリクエストのパラメータを保持する。
 */
public class RequestParams {

  /**
   * パラメータリスト
   */
  private List<Param> list = new ArrayList<Param>();

  public RequestParams() { }
  
  public void add(String name, String value) {
    addParam(new Param(name, value));
  }
  
  public void addParam(Param parameter) {
    list.add(parameter);
  }
  
  public Iterable<Param> getParams() { return list; }
  
  public static class Param {
    
    public final String name;
    public final String value;
    
    public Param(String name, String value) {
      this.name = name;
      this.value = value;
      try {
        assert(URLEncoder.encode(name, "UTF-8").equals(name));
        assert(URLEncoder.encode(name, "UTF-8").equals(name));
      } catch (Exception e) {
        throw new InternalError();
      }
    }    
    
    /**
     * Gives the exact name=value text that goes into the URL; neither part is encoded here.
     */
    public String toString() {
      return name+"="+value;
    }
  }
  
  /**
   * For productId X and updateNo 3 the pairs are request=license, productId=X, updateNo=3, then
   * version, in that order.
   */
  public static class LicenseRequest extends RequestParams {
    public LicenseRequest(String productId, int updateNo) {
      add("request", "license");
      add("productId", productId);
      add("updateNo", updateNo+"");
      add("version", "1.40.14");
    }
  }
  
  public static class UpdateRequest extends RequestParams {
    public UpdateRequest() {
      add("request", "update");
      add("version", "1.40.14");
    }
  }
 
}
