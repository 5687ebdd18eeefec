/* Stand-in for the phone's messaging API (WMA), which the host does not have: a message. */
package javax.wireless.messaging;

public interface Message {
}
