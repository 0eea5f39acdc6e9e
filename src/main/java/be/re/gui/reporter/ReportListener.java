/*
 * Receives report events; ReportEvent.dispatch calls report on each listener.
 */
package be.re.gui.reporter;

import java.util.EventListener;

public interface ReportListener extends EventListener
{
  public void report(ReportEvent e);
}
