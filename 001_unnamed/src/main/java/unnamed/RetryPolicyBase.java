/*
 * Abstract retry policy base that adds no members of its own.
 */
package unnamed;

public abstract class RetryPolicyBase extends RetryPolicy {
}
