/*
 * A log4j writer appender that streams its output over a socket to the LogServer listening on the
 * same port on localhost.
 */
package com.cm55.gs.log;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.Socket;

import org.apache.log4j.Layout;
import org.apache.log4j.WriterAppender;

public class NetAppender extends WriterAppender {
  
  private static final int PORT = 1195;
  
  public NetAppender() {
    try {
      Socket socket = new Socket("localhost", PORT);
      // The autoflushing stream pushes each write out at once. If no server is listening, the
      // whole JVM exits.
      PrintStream prs = new PrintStream(socket.getOutputStream(), true);
      OutputStreamWriter osw = new OutputStreamWriter(prs);
      setWriter(osw);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }
   
  }

  public NetAppender(Layout layout, OutputStream os) {
    // Only the no-argument constructor is usable; both constructors taking a layout always throw.
    throw new UnsupportedOperationException("not supported");
  }
  
  public NetAppender(Layout layout, Writer writer) {
    throw new UnsupportedOperationException("not supported");
  }
  
}
