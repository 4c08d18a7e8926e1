/*
 * Pairs a ThreadPoolExecutor with Espresso's IdlingResource and AutoCloseable. close follows the
 * same sequence as in IdlingScheduledThreadPoolExecutor: shut down, wait in one-day slices until
 * terminated, switch to shutdownNow on the first interrupt, and restore the thread's interrupt
 * flag once done.
 */
package androidx.test.espresso.idling.concurrent;

import androidx.test.espresso.IdlingResource;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IdlingThreadPoolExecutor extends ThreadPoolExecutor implements IdlingResource, AutoCloseable {
  protected IdlingThreadPoolExecutor() {
    super(0, 0, 0L, null, null);
  }

  public final void close() {
    if ((Object) this != ForkJoinPool.commonPool()) {
      boolean terminated = isTerminated();
      if (!terminated) {
        // shutdown lets queued tasks finish but refuses new ones, so the wait below can end.
        shutdown();
        boolean interrupted = true;
        boolean interrupted2 = false;
        while (!terminated) {
          try {
            terminated = awaitTermination(1L, TimeUnit.DAYS);
          } catch (InterruptedException e) {
            // Cancels running and queued tasks only once; after that, interrupted2 stays true and
            // later interrupts just keep the loop waiting.
            if (!interrupted2)
              this.shutdownNow();
            interrupted2  = interrupted;
          }
        }
        // Re-sets the interrupt flag that awaitTermination cleared when it threw.
        if (interrupted2)
          Thread.currentThread().interrupt();
      }
    }
  }

  public final void terminated() {
    super.terminated();
    throw null;
  }

  public final synchronized void execute(Runnable runnable) {
    throw null;
  }

  public final void afterExecute(Runnable runnable, Throwable throwable) {
    throw null;
  }

  @Override
  public String getName() {
    throw null;
  }

  @Override
  public boolean isIdleNow() {
    throw null;
  }

  @Override
  public void registerIdleTransitionCallback(IdlingResource.ResourceCallback callback) {
    throw null;
  }
}
