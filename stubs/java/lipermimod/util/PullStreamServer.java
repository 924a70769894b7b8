// Stand-in for the lipermimod remote-call library: a PullStream over a local InputStream.
// Written from the project's callers.
package lipermimod.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PullStreamServer implements PullStream {
  private final InputStream input;

  public PullStreamServer(InputStream input) {
    this.input = input;
  }

  public byte[] input(int size) throws IOException {
    byte[] buf = new byte[size];
    int n = input.read(buf);
    if (n < 0) {
      input.close();
      return null;
    }
    return n == size ? buf : Arrays.copyOf(buf, n);
  }
}
