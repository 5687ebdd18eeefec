/*
 * Stand-in for the phone's SMS service: the host's connection for the sms scheme. It takes text
 * messages and sends them to standard output, address and text, as the phone's radio would send
 * them.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public final class Connection implements MessageConnection, ClosedConnection {
   private String address;

   public javax.microedition.io.Connection open(String name) throws IOException {
      this.address = name;
      return this;
   }

   // Only the text type is known: any other is refused
   public Message newMessage(String type) {
      if (!"text".equals(type)) {
         throw new IllegalArgumentException("Unsupported message type " + type);
      }
      return new Text();
   }

   public void send(Message message) throws IOException {
      System.out.println(this.address + " " + ((Text) message).text);
   }

   public void close() {
   }

   private static final class Text implements TextMessage {
      String text;

      public void setPayloadText(String text) {
         this.text = text;
      }
   }
}
