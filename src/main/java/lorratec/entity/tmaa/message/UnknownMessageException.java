/*
 * A checked exception with no message or cause.
 */
package lorratec.entity.tmaa.message;

public class UnknownMessageException extends Exception
{
  public UnknownMessageException()
  {
    super();
  }
}
