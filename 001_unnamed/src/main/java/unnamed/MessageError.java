/*
 * Error variant of the config base, created with a message argument.
 */
package unnamed;

public final class MessageError extends ConfigBase {

   public MessageError(String message) {

   }
}
