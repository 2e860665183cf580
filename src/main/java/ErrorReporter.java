/**
 * Writes an error message as one line to standard error.
 */
public class ErrorReporter
{
  public static void report(String message)
  {
    System.err.println(message);
  }
}
