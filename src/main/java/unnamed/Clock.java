/*
 * Wraps the system clock and thread sleep for other code.
 */
package unnamed;

final class Clock {
    static long now() {
        return System.currentTimeMillis();
    }

    static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
