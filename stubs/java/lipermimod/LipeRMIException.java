// Stand-in for the lipermimod remote-call library: the failure of a remote call; IOException is
// the one thrown when the connection itself fails. Written from the project's callers.
package lipermimod;

public class LipeRMIException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public LipeRMIException(String message, Throwable cause) {
    super(message, cause);
  }

  public static class IOException extends LipeRMIException {
    private static final long serialVersionUID = 1L;

    public IOException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
