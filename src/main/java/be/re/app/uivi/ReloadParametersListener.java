/*
 * Receives ReloadParametersEvent through reload when that event is dispatched.
 */
package be.re.app.uivi;

import java.util.EventListener;

interface ReloadParametersListener extends EventListener
{

  void reload(ReloadParametersEvent event);

}
