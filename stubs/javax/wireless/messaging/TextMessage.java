/* Stand-in for the phone's messaging API (WMA), which the host does not have: a text message. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
   void setPayloadText(String text);
}
