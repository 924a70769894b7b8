// Stand-in for the Java Communications API: an open port. Written from the project's callers.
package javax.comm;

import java.io.IOException;
import java.io.OutputStream;

public abstract class CommPort {
  public abstract OutputStream getOutputStream() throws IOException;
  public abstract void close();
}
