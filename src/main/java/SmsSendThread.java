/*
 * Sends one text message on its own thread: run opens a MessageConnection to the address given at
 * construction, sends the text as a TextMessage, then calls cleanup on the listener's midlet main
 * screen. Any exception calls listener.showError instead, so listener must be set before start.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSendThread extends Thread {
   private MessageConnection connection = null;
   private String text;
   private String address;
   ResultForm listener = null;
   private static final String messageType;

   public SmsSendThread(String address, String text) {
      this.text = text;
      this.address = address;
   }

   public final void run() {
      // Cleared so the finally block closes only a connection opened by this run.
      this.connection = null;

      try {
         this.connection = (MessageConnection) Connector.open(this.address);
         // newMessage builds a message of messageType; if that is not a text message the cast
         // fails and the catch-all calls showError.
         TextMessage message = (TextMessage) this.connection.newMessage(messageType);
         message.setPayloadText(this.text);
         this.connection.send(message);
         this.listener.midlet.mainScreen.cleanup();
      } catch (InterruptedIOException e) {
         this.listener.showError();
      } catch (IOException e) {
         this.listener.showError();
      } catch (SecurityException e) {
         this.listener.showError();
      } catch (IllegalArgumentException e) {
         this.listener.showError();
      } catch (Exception e) {
         this.listener.showError();
      } finally {
         if (this.connection != null) {
            try {
               this.connection.close();
            } catch (Exception e) {
            }
         }
      }
   }

   // XOR-decodes an obfuscated string literal
   private static String decode(String encoded) {
      // Same scheme as the other decoders, with the key cycle 86, 16, 47, 65, 119.
      char[] chars = encoded.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
         case 0:
            key = 86;
            break;
         case 1:
            key = 16;
            break;
         case 2:
            key = 47;
            break;
         case 3:
            key = 65;
            break;
         default:
            key = 119;
            break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      return new String(chars).intern();
   }

   static {
      messageType = decode("");
   }
}
