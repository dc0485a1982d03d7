/**
 * Exception that carries a nullable Integer code and a message in public final fields. The message
 * is not passed to Exception, so getMessage returns null.
 */
public final class StatusException
  extends Exception
{
  public final Integer code;
  public final String message;
  
  public StatusException(Integer code, String message)
  {
    this.code = code;
    this.message = message;
  }
}
