/*
 * Guice binds this to HttpRequestProcessor unless another binding is given.
 */
package com.cm55.gs.lic.client;

import com.google.inject.ImplementedBy;

import java.io.IOException;

@ImplementedBy(HttpRequestProcessor.class)
public interface RequestProcessor {
  public String getLicenseSite();
  Response sendRequest(RequestParams request) throws IOException;

}
