/*
 * A form that shows a code's digits, looks them up over HTTP and sends them by SMS. showCode
 * empties the form, adds the digits and the number field, makes the form current and starts an
 * HttpFetchThread that has this form as its listener. handleResponse, onDisconnect and showError
 * add text after the field, so item 0 stays the digits and item 1 the field. Send starts an
 * SmsSendThread with the typed number and the stored digits.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/** The result screen: shows a read code, looks it up and sends it by SMS. */
final class ResultForm extends Form implements CommandListener {
   /**
    * Indexed directly by onDisconnect's error, so any value outside 0 to 2 throws
    * ArrayIndexOutOfBoundsException.
    */
   private static final String[] connectionErrors = {"Bad request", "Server unavailable", "No connection"};
   static final Command cmdBack = new Command("Back", Command.BACK, 1);
   static final Command cmdSend = new Command("Send", Command.SCREEN, 1);
   final Main midlet;
   final TextField number = new TextField("Phone number", "", 20, TextField.PHONENUMBER);
   /**
    * Set by showCode and sent by Send; it is null until the first code is shown.
    */
   private String digits;

   ResultForm(Main midlet) {
      super("Code");
      this.midlet = midlet;
      this.addCommand(cmdBack);
      this.addCommand(cmdSend);
      this.setCommandListener(this);
   }

   // Shows the code's digits and looks them up at the MIDlet's Lookup-URL
   final void showCode(String digits) {
      this.digits = digits;
      // Clears the last result's items so that item indices start again from 0.
      this.deleteAll();
      this.append(new StringItem(null, digits));
      this.append(this.number);
      this.midlet.display.setCurrent(this);
      HttpFetchThread fetch = new HttpFetchThread();
      fetch.mode = 1;
      fetch.listener = this;
      fetch.query = digits;
      fetch.baseUrl = this.midlet.getAppProperty("Lookup-URL");
      fetch.start();
   }

   // 1: no code was found
   final void onStatus(int status) {
      if (status == 1) {
         this.midlet.display.setCurrent(new Alert(null, "No code found", null, AlertType.INFO), this.midlet.mainScreen);
      }
   }

   final void handleResponse(String response) {
      this.append(response);
   }

   // 0: bad request; 1: server unavailable; 2: no connection
   final void onDisconnect(int error) {
      this.append(connectionErrors[error]);
   }

   final void showError() {
      this.append("Message not sent");
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == cmdSend) {
         // The address is the sms scheme plus whatever number is typed.
         SmsSendThread sms = new SmsSendThread("sms://" + this.number.getString(), this.digits);
         sms.listener = this;
         sms.start();
         return;
      }

      // Any command other than Send, which here is Back, returns to the main screen.
      this.midlet.mainScreen.setScreen(2);
   }
}
