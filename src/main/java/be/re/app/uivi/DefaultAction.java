/*
 * Pairs a pattern with the name of an action, both as package-visible fields.
 */
package be.re.app.uivi;

class DefaultAction
{
  DefaultAction(String pattern, String actionName)
  {
    this.pattern = pattern;
    this.actionName = actionName;
  }

  String actionName;
  String pattern;
}
