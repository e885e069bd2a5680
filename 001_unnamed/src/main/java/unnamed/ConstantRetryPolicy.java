/*
 * Retry policy with a fixed maximum retry count. Every instance compares equal to every other and
 * shares one constant hash code.
 */
package unnamed;

public final class ConstantRetryPolicy extends RetryPolicy {

    @Override
    public final int getMaxRetries() {
        return 2;
    }

    public String toString() {
        return "Constant(maxRetries=1, delayMs=1000, randomizationMs=1000)";
    }

    public int hashCode() {
        int result = (Integer.hashCode (1)) * 31;

        result += Long.hashCode (1000L);
        result = result * 31 +
                Long.hashCode (1000L);

        return result;
    }

    /**
     * Equality depends only on the type, because the class holds no fields.
     */
    public boolean equals(Object other) {
        if (other instanceof ConstantRetryPolicy) {
            return true;

        } else {
            return false;
        }
    }
}
