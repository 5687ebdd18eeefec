/*
 * Performs one HTTP request on its own thread when mode is 1 and reports the outcome to the
 * ResultForm listener: the body text through handleResponse on status 200, otherwise a numeric
 * code through onDisconnect. Callers set mode, baseUrl, query and listener before start. cancelled
 * is cleared when run begins and is checked only before failure reports. Connection and stream are
 * kept in fields so the finally block closes whatever was opened.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetchThread extends Thread {
   HttpConnection connection;
   String baseUrl;
   InputStream stream;
   int mode;
   ResultForm listener;
   String query;
   private static final String[] strings;
   boolean cancelled;

   public HttpFetchThread() {
      this.connection = null;
      this.listener = null;
      this.mode = 0;
   }

   public final void run() {
      this.cancelled = false;
      switch (this.mode) {
      case 1:
         this.stream = null;
         try {
            // The request URL is baseUrl followed directly by query, with no separator added.
            this.connection = (HttpConnection) Connector.open(new StringBuffer().append(this.baseUrl).append(this.query).toString());
            this.connection.setRequestMethod(strings[0]);
            this.connection.setRequestProperty(strings[3], strings[2]);
            // The header named by strings[1] carries the query's length in chars, e.g. a 12-char
            // query sends "12".
            this.connection.setRequestProperty(strings[1], String.valueOf(this.query.length()));
            // getResponseCode sends the request, so the method and both headers must be set before
            // this line.
            switch (this.connection.getResponseCode()) {
            case HttpConnection.HTTP_OK:
               StringBuffer buffer = new StringBuffer();

               this.stream = this.connection.openInputStream();
               long length = this.connection.getLength();
               // getLength returns -1 when the response declares no length, which selects the
               // read-to-end loop instead.
               if (length != -1L) {
                  // Length is known: read exactly that many bytes
                  for (int index = 0; index < length; index++) {
                     int read = this.stream.read();
                     if (read == -1) {
                        // A body shorter than the declared length raises EOFException, an
                        // IOException, so it ends up as onDisconnect(2).
                        throw new EOFException();
                     }
                     // Each byte becomes one char unchanged, so the text matches the body only for
                     // single-byte encodings.
                     buffer.append((char) read);
                  }
               } else {
                  // Length is unknown: read until end of stream
                  int read;
                  while ((read = this.stream.read()) != -1) {
                     this.stream.available();
                     buffer.append((char) read);
                  }
               }

               this.listener.handleResponse(buffer.toString());
               break;
            // Status codes map to onDisconnect codes: 400 gives 0, 500 and 503 give 1, and any
            // other non-200 status, redirects included, gives 2.
            case HttpConnection.HTTP_BAD_REQUEST:
               this.listener.onDisconnect(0);
               break;
            case HttpConnection.HTTP_INTERNAL_ERROR:
            case HttpConnection.HTTP_UNAVAILABLE:
               this.listener.onDisconnect(1);
               break;
            default:
               this.listener.onDisconnect(2);
            }
         } catch (IllegalArgumentException e) {
            // Failures are reported only when a listener is set and cancelled has not been raised
            // since this run began.
            if (this.listener != null && !this.cancelled) {
               this.listener.onDisconnect(2);
            }
         } catch (ConnectionNotFoundException e) {
            if (this.listener != null && !this.cancelled) {
               this.listener.onDisconnect(2);
            }
         } catch (IOException e) {
            if (this.listener != null && !this.cancelled) {
               this.listener.onDisconnect(2);
            }
         } catch (SecurityException e) {
            if (this.listener != null && !this.cancelled) {
               this.listener.onDisconnect(2);
            }
         } finally {
            // The stream is closed before its connection, and errors from either close are dropped
            // after the result has been reported.
            try {
               if (this.stream != null) {
                  this.stream.close();
               }

               if (this.connection != null) {
                  this.connection.close();
               }
            } catch (Exception e) {
            }
         }
         return;
      default:
         return;
      }
   }

   // XOR-decodes an obfuscated string literal
   private static String decode(String encoded) {
      // The key repeats every five chars: index 7 uses 7 % 5 = 2, key 107; applying the same XOR
      // again restores the input.
      char[] chars = encoded.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
         case 0:
            key = 69;
            break;
         case 1:
            key = 41;
            break;
         case 2:
            key = 107;
            break;
         case 3:
            key = 37;
            break;
         default:
            key = 94;
            break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      return new String(chars).intern();
   }

   static {
      // Built once at class load: index 0 is the request method, 3 and 2 a header name and value,
      // 1 the length header name.
      String[] decoded = new String[4];
      decoded[0] = decode("");
      decoded[1] = decode("");
      decoded[2] = decode("");
      decoded[3] = decode("");
      strings = decoded;
   }
}
