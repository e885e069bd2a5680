/*
 * Coroutine exception handler that logs uncaught exceptions under its tag. It then passes the tag
 * and the exception to the globally registered error callback, if one is set.
 */
package unnamed;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineExceptionHandler;

import net.almenex.renderer.logging.MNetLogger;

public final class LoggingExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
   public final String exceptionTag;

   @Override
   public void handleException(CoroutineContext context, Throwable exception) {

      ErrorLogKt.logError(exception, new StringBuilder("uncaught coroutine exception: "), MNetLogger.INSTANCE, this.exceptionTag);

      try {

         Object result = null;
         // Reads the volatile slot once, so the null check and the call use the same callback.
         Function2 callback = CallbackHolder.errorCallback;
         if (callback != null) {
            callback.invoke(this.exceptionTag, exception);
            result = Unit.INSTANCE;
         }

         // The Result values are not used. In effect, an exception thrown by the callback is
         // caught and dropped, so handling never throws.
         Result.constructor_impl(result);
         return;

      } catch (Throwable failure) {

         Object failureResult = ResultKt.createFailure(failure);

         Result.constructor_impl(failureResult);
         return;
      }
   }

   /**
    * Passing CoroutineExceptionHandler.Key lets the element be found when the coroutine context is
    * searched for an exception handler.
    */
   public LoggingExceptionHandler(CoroutineExceptionHandler.Key key, String exceptionTag) {

      super(key);
      this.exceptionTag = exceptionTag;

   }

}
