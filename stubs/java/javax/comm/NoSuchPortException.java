// Stand-in for the Java Communications API: no port of that name. Written from the callers.
package javax.comm;

public class NoSuchPortException extends Exception {
  private static final long serialVersionUID = 1L;

  public NoSuchPortException(String port) {
    super(port);
  }
}
