// Stand-in for the Java Communications API (javax.comm, not served by any registry): the driver
// the program initializes before it opens a port. Written from the project's callers.
package javax.comm;

public interface CommDriver {
  void initialize();
}
