package cn.com.pc.aaa;

/**
 * Thrown when the client can not get or renew the app's tokens from the idp server.
 */
public class AaaException extends Exception {
  public AaaException(String message) {
    super(message);
  }

  public AaaException(String message, Throwable cause) {
    super(message, cause);
  }
}
