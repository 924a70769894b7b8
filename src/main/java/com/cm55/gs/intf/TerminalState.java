/*
 * Serializable snapshot of a terminal: whether it is online, its last login time and its address.
 * toString prints the three fields.
 */
package com.cm55.gs.intf;

import com.cm55.util.Persistent;
import com.cm55.util.ETimestamp;

import java.io.Serializable;

@Persistent
public class TerminalState implements Serializable {

  private static final long serialVersionUID = 1L;

  public boolean online;
  public ETimestamp lastLogin;
  public String address;
  
  @Override
  public String toString() {
    return "TerminalState online:" + online + ", lastLogin:" + lastLogin + ", address:" + address;
  }
}
