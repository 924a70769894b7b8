// Stand-in for the Java Communications API: the port is open already. Written from the callers.
package javax.comm;

public class PortInUseException extends Exception {
  private static final long serialVersionUID = 1L;

  public PortInUseException(String owner) {
    super(owner);
  }
}
