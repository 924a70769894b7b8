// Stand-in for the lipermimod remote-call library: a stream the remote side pushes data into,
// passed by reference. Written from the project's callers.
package lipermimod.util;

import java.io.IOException;

import lipermimod.IRemote;

public interface PushStream extends IRemote {
  void output(byte[] bytes) throws IOException;
  void percent(int percent);
  void close() throws IOException;
}
