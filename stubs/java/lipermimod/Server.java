// Stand-in for the lipermimod remote-call library (not served by any registry): the serving side.
// It listens on a port of this machine and gives each connection its own object published under
// a name, which the peer's Client.getGlobal finds; calls then go both ways as Client describes.
package lipermimod;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;
import java.util.function.Function;

public class Server {

  /**
   * Serves on the port: global makes the object of each new connection from its socket, lost is
   * told that object when the connection ends.
   */
  public Server bind(int port, String name, Function<Socket, Object> global, Consumer<Object> lost)
      throws java.io.IOException {
    ServerSocket listener = new ServerSocket(port);
    Thread accept = new Thread(() -> {
      while (!listener.isClosed()) {
        try {
          Socket socket = listener.accept();
          Object object = global.apply(socket);
          Client peer = new Client();
          peer.lost = () -> lost.accept(object);
          peer.open(socket, name, object);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }, "lipermi-accept");
    accept.start();
    return this;
  }
}
