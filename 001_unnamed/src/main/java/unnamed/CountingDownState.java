/*
 * Countdown state that carries the whole seconds still left. Equality and hashing use only that
 * count, so two states with the same remaining seconds are interchangeable.
 */
package unnamed;

public final class CountingDownState extends CountdownState {
    /**
     * Not range-checked: zero or negative values are stored as given.
     */
    public final int remainingSeconds;

    public String toString() {
        return "CountingDown(remainingSeconds=" + this.remainingSeconds + ')';
    }

    public int hashCode() {
        return Integer.hashCode(this.remainingSeconds);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof CountingDownState)) {
            return false;
        } else {
            CountingDownState that = (CountingDownState) other;
            return this.remainingSeconds == that.remainingSeconds;
        }
    }

    public CountingDownState(int remainingSeconds) {

        this.remainingSeconds = remainingSeconds;

    }

}
