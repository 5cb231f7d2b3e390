/*
 * Sends one text SMS, meant to run on its own thread: the caller sets the number and the message,
 * then run calls sendSms. A null or blank message is reported as an error without opening a
 * connection. Ui.stopped is checked before opening, before sending and before reporting, so a stop
 * cancels both the send and any dialog. The connection is closed in finally if it was opened.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable {

    private myScanner scanner;
    private String phoneNumber;
    private String message;
 
    public SmsSender(myScanner   scanner) {
	this.scanner = scanner;
    }

    public void setPhoneNumber(String num) {
	this.phoneNumber = num;
    }
    
    public void setMessage(String m) {
	this.message = m;
    }
    
    public void run() {
	sendSms();
    }

    /**
     * Sends the message text to the configured number and reports the result.
     */
    private void sendSms(){
    boolean success = false;
    String errorMsg = "";
    if (message == null || message.trim().equals("")) {
	if(!Ui.stopped)
	scanner.showError(Messages.getMessage("appinfo24"));
	return;
    }
    
    String addr = "sms://" + phoneNumber;
    MessageConnection smsconn = null;
    
    try {
    	  if(Ui.stopped)    	   
    	   return;
        // open the message connection
        smsconn = (MessageConnection)Connector.open(addr, Connector.WRITE,true);
        TextMessage txtmessage = (TextMessage)smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
        txtmessage.setAddress(addr);
        txtmessage.setPayloadText(this.message);
        if(Ui.stopped)    	   
    	   return;
        smsconn.send(txtmessage);
        success = true;
    } 
    catch (IOException ioe) {
    	success = false;
    	errorMsg = Messages.getMessage("sms.sending.error");
    } 
    catch (SecurityException se) {
    	success = false;
    	errorMsg = Messages.getMessage("apperror05");
    }
    catch (Exception e) {
    	success = false;
    	errorMsg = Messages.getMessage("sms.sending.error");
    } 
    finally {
	if (smsconn != null) {
	    try {
		smsconn.close();
	    }catch(Exception e){
	    	System.out.println("Closing connection caught: "); 
	    }
	}
    }
    // success turns true only after send returns, so any exception, or a return after a stop, ends
    // without the info dialog.
    if(success) {
    	if(!Ui.stopped)
       scanner.showInfo(Messages.getMessage("appinfo23"), "", true);
    } else {
    	if(!Ui.stopped)
      scanner.showError(errorMsg);
    }
}
}
