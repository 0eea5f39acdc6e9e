/*
 * Negotiator that lets a loop run on: never stop, never suspend.
 */
package be.re.util;

public class DontInterfere implements ThreadNegotiator {

  public boolean shouldStop(Object context) {
    return false;
  }

  public boolean shouldSuspend(Object toBeNotified) {
    return false;
  }
}
