package be.re.gui.task;

import java.awt.Component;

/**
 * A named job that runs in its own thread as soon as it has a Runnable. The
 * job polls isStopRequested and acknowledges a stop with stopped. The task
 * dispatchers whose container holds the source component show the task while
 * it runs.
 */
public class Task
 {
  private String      description;
  private boolean     finished;
  private Runnable    onStop;
  private Component   source;
  private boolean     stopped;
  private boolean     stopRequested;
  private Thread      thread;

  public Task(String description, Component source)
   {
    this.description = description;
    this.source = source;
   }

  public Task(String description, Component source, Runnable run)
   {
    this(description, source, run, null);
   }

  /**
   * @param onStop run when the task is stopped from a task manager.
   */
  public Task(String description, Component source, Runnable run, Runnable onStop)
   {
    this(description, source);
    this.onStop = onStop;
    setRunnable(run);
   }

  public Component getSource()
   {
    return source;
   }

  public synchronized boolean isStopRequested()
   {
    return stopRequested;
   }

  /**
   * Asks the job to stop and interrupts it; onStop then runs.
   */
  public void requestStop()
   {
    synchronized (this)
     {
      if (thread == null || finished)
       {
        return;
       }

      stopRequested = true;
      thread.interrupt();
     }

    if (onStop != null)
     {
      onStop.run();
     }
   }

  /**
   * Asks the job to stop and waits until it acknowledges or ends.
   */
  public synchronized void requestStopAndWait()
   {
    stopRequested = true;

    while (thread != null && !finished && !stopped)
     {
      try
       {
        wait();
       }
      catch (InterruptedException e)
       {
        throw new RuntimeException(e);
       }
     }
   }

  public void setRunnable(final Runnable run)
   {
    thread =
      new Thread
       (
        new Runnable()
         {
          public void run()
           {
            try
             {
              run.run();
             }
            catch (Throwable e)
             {
              be.re.util.Util.printStackTrace(e);
             }
            finally
             {
              synchronized (Task.this)
               {
                finished = true;
                Task.this.notifyAll();
               }

              Dispatcher.ended(Task.this);
             }
           }
         },
        description
       );
    Dispatcher.started(this);
    thread.start();
   }

  public synchronized void stopped()
   {
    stopped = true;
    notifyAll();
   }

  public String toString()
   {
    return description;
   }
 }
