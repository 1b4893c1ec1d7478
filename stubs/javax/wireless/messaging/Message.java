/*
 * Stand-in for the phone's messaging API (JSR 120), which no registry serves: the members the
 * browser's SMS sender calls.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
