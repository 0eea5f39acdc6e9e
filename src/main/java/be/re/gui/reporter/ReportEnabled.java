/*
 * Marker interface; Dispatcher listens for reports only on components implementing it.
 */
package be.re.gui.reporter;

public interface ReportEnabled
{
}
