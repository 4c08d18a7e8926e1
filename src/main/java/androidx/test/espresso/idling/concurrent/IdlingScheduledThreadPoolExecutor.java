/*
 * Combines a ScheduledThreadPoolExecutor with Espresso's IdlingResource, so a test can treat the
 * pool as a resource to wait on. It also implements AutoCloseable, so the pool can be used in
 * try-with-resources. close shuts the pool down and blocks until its tasks finish, switching to
 * shutdownNow if the waiting thread is interrupted.
 */
package androidx.test.espresso.idling.concurrent;

import androidx.test.espresso.IdlingResource;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IdlingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor implements IdlingResource, AutoCloseable {
  protected IdlingScheduledThreadPoolExecutor() {
    super(0);
  }

  public final String getName() {
    throw null;
  }

  public final boolean isIdleNow() {
    throw null;
  }

  public final void registerIdleTransitionCallback(IdlingResource.ResourceCallback callback) {
    throw null;
  }

  public final void close() {
    if ((Object) this != ForkJoinPool.commonPool()) {
      boolean terminated = isTerminated();
      if (!terminated) {
        shutdown();
        // interrupted is a constant true. interrupted2 records whether an interrupt has been seen,
        // so shutdownNow runs only on the first interrupt and later ones just keep the loop
        // waiting.
        boolean interrupted = true;
        boolean interrupted2 = false;
        while (!terminated) {
          try {
            // Waits in one-day slices and repeats until isTerminated holds, so close never returns
            // while tasks are still running.
            terminated = awaitTermination(1L, TimeUnit.DAYS);
          } catch (InterruptedException e) {
            if (!interrupted2)
              this.shutdownNow();
            interrupted2  = interrupted;
          }
        }
        // awaitTermination clears the interrupt status when it throws, so the status is re-set
        // here once the pool has terminated, letting the caller still see it.
        if (interrupted2)
          Thread.currentThread().interrupt();
      }
    }
  }

  public final ScheduledFuture schedule(Runnable runnable, long delay, TimeUnit unit) {
    throw null;
  }

  public final ScheduledFuture schedule(Callable callable, long delay, TimeUnit unit) {
    throw null;
  }

  public final void terminated() {
    super.terminated();
    throw null;
  }

  public final void beforeExecute(Thread thread, Runnable runnable) {
  }

  public final void afterExecute(Runnable runnable, Throwable throwable) {
    throw null;
  }
}
