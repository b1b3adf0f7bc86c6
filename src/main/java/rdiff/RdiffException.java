/*
 * Checked exception for rdiff failures; its constructors are protected, so only code in this
 * package or a subclass can create one directly.
 */
package rdiff;

/**
 * Exception thrown by rdiff modules
 */
public class RdiffException extends Exception {
  private static final long serialVersionUID = 2252977543525340949L;

  protected RdiffException(String msg) {
    super(msg);
  }

  protected RdiffException() {
    super();
  }

  protected RdiffException(Throwable cause) {
    super(cause);
  }

  protected RdiffException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
