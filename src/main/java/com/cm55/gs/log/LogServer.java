/*
 * Listens on port 1195, the port NetAppender connects to, and gives each accepted connection its
 * own thread. That thread copies incoming lines to standard output until the peer closes.
 */
package com.cm55.gs.log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ソケットで受け取ったログ行を標準出力に出すログサーバ
 */
public class LogServer {
  

  private static final int PORT = 1195;
  
  public static void main(String[] args) {
    try {
    ServerSocket serverSocket = new ServerSocket(PORT);

    while (true) {
      Socket client = serverSocket.accept();
      // The handler starts its own thread in its constructor, so the loop goes straight back to
      // accept.
      new ClientHandler(client);
    }
    } catch (Exception ex) {
      // Only a failure to bind or accept ends the server.
      ex.printStackTrace();
    }
  }

  private static class ClientHandler extends Thread {

    BufferedReader reader;

    ClientHandler(Socket client) throws Exception {
      System.err.println("creating thread");
      this.reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
      start();
    }

    @Override
    public void run() {
      try {
        // readLine returns null at end of stream, which ends this thread; a read error also ends
        // it.
        while (true) {

          String line = reader.readLine();
          if (line == null) {
            System.err.println("exiting Thread");
            break;
          }
          System.out.println(line);
        }
      } catch (Exception x) {
        System.err.println("socket closed?");
        return;

      } finally {
        try {
          // Closing the reader also closes the socket's stream and the socket.
          reader.close();
        } catch (Exception x) {
        }
      }

    }

  }
}
