/*
 * Runs the scanner: startApp builds fonts, commands and screens once, and scan, started on its own
 * thread by takeSnap, tries a Data Matrix first, then the pointing-code target nearest the image
 * centre. List and menu codes open a list; every other code goes to lookUp, which runs a
 * UrlFetcher and the progress screen on two new threads. handleReply splits a reply into nine
 * fields, copies them into the static holder class of its mode and shows that mode's form.
 * takeDMAction later acts on the formMode saved by showForm: it dials, texts, opens a link or
 * mail, or adds a PIM item.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

/**
 * The MIDlet: takes a snapshot, finds a Data Matrix or a pointing code in it, looks the code up on
 * the server and acts on the reply.
 */
public class myScanner extends MIDlet implements CommandListener {

	/** Set by the keypad code; nothing reads it. */
	public boolean unlocked = false;

	/**
	 * Null until the first startApp, which uses that to tell a first start from a resume.
	 */
	private Display display;
	private CameraCanvas cameraCanvas;
	private DataEntryForm dataEntryForm;
	private List list;
	private ListMenu listMenu;
	private ImageDecoder imageDecoder;
	private TargetFinder targetFinder;
	/**
	 * Shown during every lookup; its run is started on a fresh thread each time and stop ends it.
	 */
	private SplashCanvas2 progressCanvas;
	/**
	 * The latest lookup's fetcher, kept so Cancel can reach it; null before the first lookup.
	 */
	private UrlFetcher fetcher;

	private Command exitCommand;
	private Command aboutCommand;
	private Command okCommand;
	private Command backCommand;
	private Command cancelCommand;

	/**
	 * Mode of the last form shown; takeDMAction picks its action by it, and 13 is the profile
	 * form.
	 */
	private int formMode;
	/**
	 * Kind of the last list code, used to build the LIST-kind/index lookup of a chosen row.
	 */
	private short listKind;

	public void startApp() {
		// A later startApp, after pauseApp, only brings the camera back; everything below runs
		// once.
		if (display != null) {
			showCamera();
			return;
		}
		display = Display.getDisplay(this);
		Messages.loadLocale();
		Ui.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Ui.headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Ui.textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Ui.target = System.getProperty("microedition.platform");
		// getAppProperty returns null when the JAD lacks the attribute.
		UrlSource.url = getAppProperty("Lookup-URL");
		UrlSource.fallbackUrl = getAppProperty("Fallback-URL");

		exitCommand = new Command(Messages.getMessage("exitcmdString"), Command.EXIT, 0);
		aboutCommand = new Command(Messages.getMessage("aboutcmdString"), Command.SCREEN, 1);
		okCommand = new Command(Messages.getMessage("okcmdString"), Command.OK, 0);
		backCommand = new Command(Messages.getMessage("backcmdString"), Command.BACK, 0);
		cancelCommand = new Command(Messages.getMessage("cancelcmdString"), Command.CANCEL, 0);

		cameraCanvas = new CameraCanvas(this);
		cameraCanvas.addCommand(exitCommand);
		cameraCanvas.addCommand(aboutCommand);
		cameraCanvas.setCommandListener(this);
		dataEntryForm = new DataEntryForm(this);
		list = new List("", List.IMPLICIT);
		listMenu = new ListMenu(this, display, backCommand, okCommand, list);
		imageDecoder = new ImageDecoder();
		targetFinder = new TargetFinder();
		progressCanvas = new SplashCanvas2();
		progressCanvas.addCommand(cancelCommand);
		progressCanvas.setCommandListener(this);

		new SplashCanvas(display, cameraCanvas);
		cameraCanvas.initCamera();
	}

	public void pauseApp() {
		cameraCanvas.stopCapture();
	}

	public void destroyApp(boolean unconditional) {
		Ui.stopped = true;
		cameraCanvas.releasePlayer();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		} else if (c == aboutCommand) {
			SplashCanvas about = new SplashCanvas(getAppProperty("MIDlet-Name"), getAppProperty("MIDlet-Version"));
			about.addCommand(backCommand);
			about.setCommandListener(this);
			display.setCurrent(about);
		} else if (c == cancelCommand) {
			// Cancel is added only to the progress screen, which lookUp shows after setting
			// fetcher.
			fetcher.cancel();
			resetScanner();
		} else if (c == backCommand) {
			showCamera();
		} else if (c == okCommand && d == list) {
			int index = list.getSelectedIndex();
			if (Config.menuCode != 12) {
				lookUp("LIST-" + listKind + "/" + listMenu.getIndices()[index]);
				return;
			}
			// Each menu item is a {label, number} pair: row 0 opens the call form, row 1 looks the
			// number up, any other row opens the SMS form with an empty message.
			String number = ((String[]) MenuState.items.elementAt(index))[1];
			if (index == 0) {
				NameFields.phoneNumber = number;
				showForm(1);
			} else if (index == 1) {
				lookUp(number);
			} else {
				AddressFields.recipient = number;
				AddressFields.message = "";
				showForm(3);
			}
		}
	}

	public void showCamera() {
		display.setCurrent(cameraCanvas);
	}

	/** Takes a snapshot and decodes it in a thread of its own. */
	public void takeSnap() {
		// scan blocks on the snapshot and on decoding, so it runs off the caller's thread.
		new Thread() {
			public void run() {
				scan();
			}
		}.start();
	}

	private void scan() {
		byte[] bytes = cameraCanvas.getSnapshot();
		// A null snapshot ends the scan without any message.
		if (bytes == null) {
			return;
		}
		Image image = Image.createImage(bytes, 0, bytes.length);
		String text = imageDecoder.decode(image);
		// A decoded Data Matrix text is looked up as it is, with the barcode type set to 1.
		if (text != null) {
			Config.barcodeType = 1;
			lookUp(text);
			return;
		}
		targetFinder.setEnabled(true);
		targetFinder.detect(image, null, new Point(0, 0), 0, 0, 0);
		// The centre of a 160x120 picture is (80,60); a negative index means no target was found
		// and gives the no-code info.
		int index = targetFinder.nearestIndex(new Point(image.getWidth() / 2, image.getHeight() / 2), true);
		if (index < 0) {
			showInfo(Messages.getMessage("appinfoNoCode"), "", true);
			return;
		}
		Config.barcodeType = 2;
		Codeword target = targetFinder.getTargets()[index];
		DecodeResult result = new DecodeResult();
		targetFinder.applyTrack(target, result);
		// A list code shows its list straight away; menuCode 0 makes the list's OK do a LIST-
		// lookup.
		if (result.type == 10) {
			Config.menuCode = 0;
			listKind = result.listKind;
			listMenu.showList(result.valueList, result.flagList, result.listSize, result.listFlag, result.listKind);
		} else if (result.type == 12) {
			// A menu code pairs every default item with the decoded number, and menuCode 12 makes
			// OK act on that pair.
			Config.menuCode = 12;
			Config.menuTitle = result.text;
			MenuState.mode = 0;
			MenuState.items = new Vector();
			for (int i = 0; i < MenuState.defaultItems.length; i++) {
				MenuState.items.addElement(new String[] { MenuState.defaultItems[i], result.number });
			}
			listMenu.showMenu();
		} else {
			// Any other code is sent to the server as its bits in hex.
			lookUp(target.bits.toHexString());
		}
	}

	/** Asks the server about the code, showing the progress screen meanwhile. */
	private void lookUp(String code) {
		// A new fetcher for each lookup, stored in the field before its thread starts so Cancel
		// can reach it.
		fetcher = new UrlFetcher(this);
		fetcher.setUrl(code);
		display.setCurrent(progressCanvas);
		// Progress animation and fetch run on separate threads; handleReply, showError and
		// resetScanner stop the progress screen.
		new Thread(progressCanvas).start();
		new Thread(fetcher).start();
	}

	/** Shows the reply "mode|value|value..." in the form of its mode, or the reply as an error. */
	public void handleReply(String body, boolean fromServer, String separator, boolean error) {
		// Stopped first, on both the error and the form path.
		progressCanvas.stop();
		if (error) {
			showError(body);
			return;
		}
		// Always nine slots: fields missing at the end become empty strings and fields past the
		// ninth are dropped, e.g. "2|John Roe|5550005" gives "2", "John Roe", "5550005" and six
		// empty strings.
		String[] v = new String[9];
		int start = 0;
		for (int i = 0; i < v.length; i++) {
			int end = body.indexOf(separator, start);
			// start passes the end only once the last field has been taken, so every slot after it
			// is empty.
			if (start > body.length()) {
				v[i] = "";
			} else if (end < 0) {
				v[i] = body.substring(start);
				// Pushes start past the end so later slots stay empty instead of repeating the
				// last field.
				start = body.length() + 1;
			} else {
				v[i] = body.substring(start, end);
				start = end + separator.length();
			}
		}
		// A mode outside 1 to 10 fills no holder class but still reaches showForm.
		int mode = Integer.parseInt(v[0].trim());
		switch (mode) {
			// Modes 1 and 10 both carry only a number to call.
			case 1:
			case 10:
				NameFields.phoneNumber = v[1];
				break;
			case 2:
				ContactData.name = v[1];
				ContactData.mobile = v[2];
				ContactData.telephone = v[3];
				ContactData.email = v[4];
				ContactData.secondEmail = v[5];
				ContactData.address = v[6];
				ContactData.organization = v[7];
				// An empty date field becomes null; others are milliseconds since the epoch.
				ContactData.birthday = toDate(v[8]);
				break;
			case 3:
				AddressFields.recipient = v[1];
				AddressFields.message = v[2];
				break;
			case 4:
				UrlHolder.url = v[1];
				break;
			case 5:
				SubmenuFields.recipient = v[1];
				SubmenuFields.subject = v[2];
				SubmenuFields.message = v[3];
				break;
			case 6:
				EmailFields.recipient = v[1];
				EmailFields.subject = v[2];
				EmailFields.message = v[3];
				break;
			case 7:
				EventData.summary = v[1];
				EventData.location = v[2];
				EventData.attendee = v[3];
				EventData.start = toDate(v[4]);
				EventData.end = toDate(v[5]);
				break;
			case 8:
				DateFields.summary = v[1];
				DateFields.description = v[2];
				DateFields.start = toDate(v[3]);
				break;
			case 9:
				PhoneFields.adfUrl = v[1];
				PhoneFields.command = v[2];
				PhoneFields.parameter = v[3];
				break;
		}
		showForm(mode);
	}

	/**
	 * A blank string gives null and "0" the epoch start; a non-numeric value throws
	 * NumberFormatException.
	 */
	private static Date toDate(String millis) {
		return millis.trim().length() == 0 ? null : new Date(Long.parseLong(millis.trim()));
	}

	/**
	 * Builds the form on the display's thread right after queuing its show, so the show finds it
	 * built, and the camera that a failed build queues comes after it.
	 */
	private void showForm(final int mode) {
		// Saved before the form is queued, so takeDMAction acts on the mode of the form being
		// shown.
		formMode = mode;
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(dataEntryForm);
				dataEntryForm.buildForm(mode, 0);
			}
		});
	}

	/** Acts on the confirmed form. */
	public void takeDMAction() {
		// Mode 9 and modes not listed do nothing here; 13 is the profile form opened by
		// openSettings.
		switch (formMode) {
			case 1:
			case 10:
				// e.g. number 5551234 gives tel:5551234.
				request("tel:" + NameFields.phoneNumber);
				break;
			case 3:
				sendSms(AddressFields.recipient, AddressFields.message);
				break;
			case 5:
				// Subject and message go out as one text, e.g. Order, a newline, then Two coffees
				// please.
				sendSms(SubmenuFields.recipient, SubmenuFields.subject + "\n" + SubmenuFields.message);
				break;
			case 4:
				request(UrlHolder.url);
				break;
			case 6:
				request("mailto:" + EmailFields.recipient + "?subject=" + EmailFields.subject + "&body="
						+ EmailFields.message);
				break;
			case 2:
			case 7:
			case 8:
				addPimItem(formMode);
				break;
			case 13:
				showCamera();
				break;
		}
	}

	private void request(String url) {
		try {
			// platformRequest throws ConnectionNotFoundException when the platform cannot handle
			// the URL, which is shown as an error.
			platformRequest(url);
			showCamera();
		} catch (ConnectionNotFoundException e) {
			showError(Messages.getMessage("apperror11"));
		}
	}

	private void sendSms(String number, String text) {
		// Sending runs on its own thread, so this returns before the SMS goes out.
		SmsSender sender = new SmsSender(this);
		sender.setPhoneNumber(number);
		sender.setMessage(text);
		new Thread(sender).start();
	}

	/** Adds the contact (2), event (7) or to-do (8) of the form to the phone's lists. */
	private void addPimItem(int mode) {
		// Any failure while opening a list, adding fields or committing shows the one PIM error.
		try {
			PIM pim = PIM.getInstance();
			if (mode == 2) {
				ContactList contacts = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
				Contact contact = contacts.createContact();
				// Blank values are skipped by addText, so a short reply adds only the fields it
				// gave.
				addText(contact, Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, ContactData.name);
				addText(contact, Contact.TEL, Contact.ATTR_MOBILE, ContactData.mobile);
				addText(contact, Contact.TEL, Contact.ATTR_HOME, ContactData.telephone);
				addText(contact, Contact.EMAIL, PIMItem.ATTR_NONE, ContactData.email);
				addText(contact, Contact.EMAIL, PIMItem.ATTR_NONE, ContactData.secondEmail);
				addText(contact, Contact.FORMATTED_ADDR, PIMItem.ATTR_NONE, ContactData.address);
				addText(contact, Contact.ORG, PIMItem.ATTR_NONE, ContactData.organization);
				// A birthday is added only when the reply gave one.
				if (ContactData.birthday != null) {
					contact.addDate(Contact.BIRTHDAY, PIMItem.ATTR_NONE, ContactData.birthday.getTime());
				}
				contact.commit();
				contacts.close();
			} else if (mode == 7) {
				EventList events = (EventList) pim.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
				Event event = events.createEvent();
				addText(event, Event.SUMMARY, PIMItem.ATTR_NONE, EventData.summary);
				addText(event, Event.LOCATION, PIMItem.ATTR_NONE, EventData.location);
				addText(event, Event.NOTE, PIMItem.ATTR_NONE, EventData.attendee);
				if (EventData.start != null) {
					event.addDate(Event.START, PIMItem.ATTR_NONE, EventData.start.getTime());
				}
				if (EventData.end != null) {
					event.addDate(Event.END, PIMItem.ATTR_NONE, EventData.end.getTime());
				}
				event.commit();
				events.close();
			} else {
				ToDoList todos = (ToDoList) pim.openPIMList(PIM.TODO_LIST, PIM.READ_WRITE);
				ToDo todo = todos.createToDo();
				addText(todo, ToDo.SUMMARY, PIMItem.ATTR_NONE, DateFields.summary);
				addText(todo, ToDo.NOTE, PIMItem.ATTR_NONE, DateFields.description);
				if (DateFields.start != null) {
					todo.addDate(ToDo.DUE, PIMItem.ATTR_NONE, DateFields.start.getTime());
				}
				todo.commit();
				todos.close();
			}
			showInfo(Messages.getMessage("appinfoPimAdded"), "", true);
		} catch (Exception e) {
			showError(Messages.getMessage("apperrorPim"));
		}
	}

	/**
	 * Skips null and empty strings, so blank reply fields add no empty PIM fields.
	 */
	private static void addText(PIMItem item, int field, int attributes, String value) {
		if (value != null && value.length() > 0) {
			item.addString(field, attributes, value);
		}
	}

	/**
	 * Also stops the progress screen, so it can end a lookup; the alert returns to the camera.
	 */
	public void showError(String text) {
		progressCanvas.stop();
		showInfo(text, "", AlertType.ERROR, cameraCanvas);
	}

	/**
	 * toCamera false keeps the alert over whatever screen is current at the call.
	 */
	public void showInfo(String text, String title, boolean toCamera) {
		showInfo(text, title, AlertType.INFO, toCamera ? cameraCanvas : display.getCurrent());
	}

	/** Shows the next screen, then the alert over it once the screens set before it are shown. */
	private void showInfo(String text, String title, AlertType type, final Displayable next) {
		final Alert alert = new Alert(title, text, null, type);
		// FOREVER keeps the alert up until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		// next is made current first; the queued call then shows the alert over it, so dismissing
		// the alert returns to next.
		display.setCurrent(next);
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(alert, next);
			}
		});
	}

	/** The look-up was cancelled. */
	public void resetScanner() {
		// The progress screen is stopped before the camera comes back.
		progressCanvas.stop();
		showCamera();
	}

	/** The form could not be built. */
	public void resetDisplay() {
		showCamera();
	}

	/** The personal profile form. */
	public void openSettings() {
		// Mode 13 shows the profile form; its confirm only returns to the camera.
		showForm(13);
	}
}
