/*
 * Stand-in server (see StandInServer): the mail server the server's mailer sends to. When the
 * system property mail.smtp.port is set (JavaMail sends to that port too), it takes SMTP on that
 * port of this machine and keeps each message as a file in the folder mail, instead of
 * delivering it.
 */
package com.cm55.gs.server;

import com.cm55.gs.config.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StandInMail {

  static void start() throws java.io.IOException {
    Integer port = Integer.getInteger("mail.smtp.port");
    if (port == null) return;
    ServerSocket listener = new ServerSocket(port);
    Thread thread = new Thread(() -> {
      for (int n = 1;; n++) {
        try (Socket socket = listener.accept()) {
          receive(socket, new File(new File(AppContext.dataDir, "mail"), System.currentTimeMillis() + "-" + n + ".eml"));
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }, "mail");
    thread.setDaemon(true);
    thread.start();
  }

  private static void receive(Socket socket, File file) throws java.io.IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
    out.print("220 server stand-in\r\n");
    out.flush();
    for (String line; (line = in.readLine()) != null;) {
      String command = line.toUpperCase();
      if (command.startsWith("QUIT")) {
        out.print("221 bye\r\n");
        out.flush();
        return;
      }
      if (!command.startsWith("DATA")) {
        out.print("250 OK\r\n");
        out.flush();
        continue;
      }
      out.print("354 end with .\r\n");
      out.flush();
      file.getParentFile().mkdirs();
      try (OutputStream mail = new FileOutputStream(file)) {
        while ((line = in.readLine()) != null && !line.equals(".")) {
          mail.write((line.startsWith("..") ? line.substring(1) : line).getBytes(StandardCharsets.ISO_8859_1));
          mail.write('\n');
        }
      }
      System.out.println("mail kept: " + file);
      out.print("250 OK\r\n");
      out.flush();
    }
  }
}
