/*
 * Receives SaveTableEvent from ParameterTable once its rows are saved.
 */
package be.re.app.uivi;

import java.util.EventListener;

interface SaveTableListener extends EventListener
{

  void save(SaveTableEvent event);

}
