/*
 * Two volatile static callback slots, read by any thread without locking.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

public abstract class CallbackHolder {

   public static volatile Function2 errorCallback;

   public static volatile Function2 reportCallback;

}
