/*
 * Runs a loading step as a Callable and passes its outcome to registered callbacks. call() runs
 * the subclass's doCall() and stores the outcome as a Result under resultLock. It then notifies
 * each queued callback of success, of "loading not required", or of failure; a failure is also
 * logged and rethrown. A callback added after the outcome is stored is answered at once from that
 * Result instead of being queued. Subclasses can use callInTx to run work inside an ORMLite
 * transaction on the helper's connection source.
 */
package com.zalsanix.persistence;

import android.util.Log;

import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.WsCompletionCallback;
import com.google.common.base.Preconditions;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractLoadingTask<T> implements Callable<T> {

  private static final String TAG = "AbstractLoadingTask";

  /**
   * Copy-on-write list, so the notify loops can iterate while other threads add or remove
   * callbacks.
   */
  private final List<CompletionCallback<T>> callbacks = new CopyOnWriteArrayList<CompletionCallback<T>>();
  private final DatabaseHelper dbHelper;
  private final boolean fromServer;
  /**
   * Null until call() finishes; after that it holds either the value or the exception.
   */
  private Result<T> result = null;
  private final Object resultLock = new Object();

  public AbstractLoadingTask(DatabaseHelper dbHelper, boolean fromServer) {
    this.dbHelper = dbHelper;
    this.fromServer = fromServer;
  }

  public AbstractLoadingTask<T> addCompletionCallback(CompletionCallback<T> callback) {
    Preconditions.checkNotNull(callback);
    // Reading result and queuing under the same lock that call() uses to write it means a callback
    // is either queued before the result is set or answered from it, never skipped.
    synchronized (resultLock) {
      if (result != null) {
        try {
          final T completionResult = result.getOrThrowException();
          callback.loadingCompleted(completionResult, fromServer);
        } catch (LoadingIsNotRequiredException e) {
          final WsCompletionCallback<T> wsCallback = (WsCompletionCallback<T>) callback;
          wsCallback.loadingIsNotRequired();
        } catch (Exception e) {
          callback.loadingFailed(e);
        }
      } else {
        callbacks.add(callback);
      }
      return this;
    }
  }

  public AbstractLoadingTask<T> removeCompletionCallback(CompletionCallback<T> callback) {
    callbacks.remove(callback);
    return this;
  }

  /**
   * With result cleared, later addCompletionCallback calls queue again until the next call()
   * stores a new outcome.
   */
  public void resetResult() {
    result = null;
  }

  protected final DatabaseHelper getDbHelper() {
    return dbHelper;
  }

  /**
   * ORMLite commits the transaction when the callable returns and rolls it back if it throws,
   * passing the exception on.
   */
  protected final <T> T callInTx(Callable<T> callable) throws SQLException {
    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), callable);
  }

  @Override
  public final T call() throws Exception {
    T output = null;
    try {
      output = doCall();
      synchronized (resultLock) {
        result = Result.successfulResult(output);
      }
      // Callbacks are run after the lock is released.
      onCompleted(output);
    } catch (LoadingIsNotRequiredException e) {
      synchronized (resultLock) {
        result = Result.exceptionResult(e);
      }
      onLoadingIsNotRequired();
    } catch (Exception e) {
      synchronized (resultLock) {
        result = Result.exceptionResult(e);
      }
      onFailed(e);
      // Rethrown so that whoever runs the task, such as an executor's Future, also sees the
      // failure.
      throw e;
    }
    return output;
  }

  protected abstract T doCall() throws Exception;

  /**
   * Subclasses throw this from doCall() to signal that nothing needed loading.
   */
  protected final LoadingIsNotRequiredException newLoadingIsNotRequiredException() {
    return new LoadingIsNotRequiredException();
  }

  private void onCompleted(T result) {
    for (CompletionCallback<T> callback : callbacks) {
      callback.loadingCompleted(result, fromServer);
    }
  }

  private void onLoadingIsNotRequired() {
    for (CompletionCallback<T> callback : callbacks) {
      final WsCompletionCallback<T> wsCallback = (WsCompletionCallback<T>) callback;
      wsCallback.loadingIsNotRequired();
    }
  }

  private void onFailed(Exception e) {
    Log.e(TAG, "loading task failed", e);
    for (CompletionCallback<T> callback : callbacks) {
      callback.loadingFailed(e);
    }
  }

  public static class LoadingIsNotRequiredException extends RuntimeException {
    protected LoadingIsNotRequiredException() {
    }
  }

  /**
   * Holds either a value or an exception; getOrThrowException rethrows a stored exception so
   * addCompletionCallback can reuse the same catch branches as call().
   */
  private static class Result<T> {
    private final T result;
    private final Exception exception;

    private Result(T result, Exception exception) {
      this.result = result;
      this.exception = exception;
    }

    public static <T> Result<T> successfulResult(T result) {
      return new Result<T>(result, null);
    }

    public static <T> Result<T> exceptionResult(Exception exception) {
      return new Result<T>(null, exception);
    }

    public T getOrThrowException() throws Exception {
      if (exception != null) {
        throw exception;
      }
      return result;
    }
  }

}
