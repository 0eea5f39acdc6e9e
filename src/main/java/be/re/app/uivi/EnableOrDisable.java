/*
 * Callback that updates a Swing action's state for a given source object.
 */
package be.re.app.uivi;

public interface EnableOrDisable
{
  void set(javax.swing.Action action, Object source);
}
