/* Stand-in for the phone's messaging API (WMA), which the host does not have: a connection that sends messages. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
   Message newMessage(String type);

   void send(Message message) throws IOException;
}
