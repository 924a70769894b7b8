// Stand-in for the lipermimod remote-call library: a stream the remote side pulls data from,
// passed by reference; input returns null at the end. Written from the project's callers.
package lipermimod.util;

import java.io.IOException;

import lipermimod.IRemote;

public interface PullStream extends IRemote {
  byte[] input(int size) throws IOException;
}
