/*
 * Listener type that receives an ActionsChangedEvent through its changed method.
 */
package be.re.app.uivi;

import java.util.EventListener;

interface ActionsChangedListener
  extends EventListener
{
  void changed(ActionsChangedEvent e);
}
