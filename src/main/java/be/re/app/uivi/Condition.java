/*
 * Holds a display name and a method name as public mutable fields.
 */
package be.re.app.uivi;

public class Condition
{
  public Condition(String displayName, String method)
  {
    this.displayName = displayName;
    this.method = method;
  }

  public String displayName;
  public String method;
}
