// Stand-in for the Java Communications API (javax.comm, not served by any registry). A port
// named NAME (COM1, ...) is the file or pipe that the system property javax.comm.NAME names, or
// the file NAME in the folder that javax.comm.dir names; what the program writes to the port can
// be read there. Written from the project's callers.
package javax.comm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CommPortIdentifier {

  private static final Map<String, String> owners = new HashMap<>();

  private final String name;
  private final File file;

  private CommPortIdentifier(String name, File file) {
    this.name = name;
    this.file = file;
  }

  public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
    String path = System.getProperty("javax.comm." + name);
    if (path == null && System.getProperty("javax.comm.dir") != null)
      path = new File(System.getProperty("javax.comm.dir"), name).getPath();
    if (path == null) throw new NoSuchPortException(name);
    return new CommPortIdentifier(name, new File(path));
  }

  public CommPort open(String owner, int timeout) throws PortInUseException {
    synchronized (owners) {
      if (owners.containsKey(name)) throw new PortInUseException(owners.get(name));
      owners.put(name, owner);
    }
    return new SerialPort(file) {
      @Override
      public void close() {
        super.close();
        synchronized (owners) {
          owners.remove(name);
        }
      }
    };
  }
}
