package be.re.gui.busy;

/**
 * This is the interface for objects that can be busy. A way of measuring the
 * busyness is not defined although number of things to do, completion of a
 * full 100% or the fact of being busy are sensible methods. The objects should
 * fire a {@link BusyEvent} when they become busy and a <code>done</code> event
 * when they have finished their job.
 *
 */

public
interface BusyEnabled { }
