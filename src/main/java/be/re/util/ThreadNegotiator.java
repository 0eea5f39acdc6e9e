package be.re.util;

/**
 * Lets another party tell a running loop to stop or to wait.
 */
public interface ThreadNegotiator
 {
  /**
   * Whether the loop must end.
   */
  boolean shouldStop(Object context);

  /**
   * Whether the loop must wait on toBeNotified until the negotiator notifies it.
   */
  boolean shouldSuspend(Object toBeNotified);
 }
