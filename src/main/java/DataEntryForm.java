/*
 * Builds one reusable MIDP input form whose fields depend on a mode number, and writes the user's
 * input back when the user confirms. buildForm(mode, cmd) stores the mode, fills a shared set of
 * TextField and DateField items from static holder classes, and appends only the items that mode
 * needs. commandAction then uses that stored mode. On OK it copies the same items back into the
 * same holders and calls owner.takeDMAction; on Back it calls owner.showCamera. buildForm must run
 * before the form is shown, because commandAction depends on the mode and item contents set there.
 * Mode 13 also loads a profile from UrlSource when building and saves it on OK.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Acts as both the screen and its own command listener, so every command press on this form
 * arrives in commandAction below.
 */
public class DataEntryForm extends Form implements CommandListener {

    /**
     * Keeps the owner for the later display callbacks and creates both commands once. Item labels
     * are filled in later by buildForm, not here.
     */
    public DataEntryForm(myScanner owner) {
        // The constructor passes the fixed title "movicode". buildForm changes only the items, so
        // every mode shows this same title.
        super("movicode");
        this.owner = owner;
        
        // Command labels come from Messages, which returns "???" when the key is missing or no
        // bundle could be loaded.
        okCommand = new Command(Messages.getMessage("okcmdString"), Command.OK, 0);
        backCommand = new Command(Messages.getMessage("backcmdString"), Command.BACK, 0);
        this.addCommand(backCommand);
        this.addCommand(okCommand);
        this.setCommandListener(this);
    }

    /**
     * Rebuilds the form for one mode. cmd only decides whether OK is offered: a value of 2 leaves
     * Back as the only command. Any exception inside the switch, such as a string longer than a
     * field's 256-character maximum, is caught below and reported through the owner. The form is
     * then left holding whatever was appended before the failure. The method returns 0 in every
     * case.
     */
    public int buildForm(int mode, int cmd)
    {
        try
        {
            // commandAction reads this field later to decide which holder class receives the
            // edited values, so it must match the items appended below.
            this.mode = mode;
            // The same item objects are reused across modes, and MIDP lets an item belong to only
            // one form at a time. Removing all items first is what makes it possible to append
            // them again further down.
            this.deleteAll();
            // Removing both commands and adding them back prevents duplicates. It also restores OK
            // after an earlier view-only build removed it.
            this.removeCommand(backCommand);
            this.removeCommand(okCommand);
            this.addCommand(backCommand);

            // For example, buildForm(2, 2) shows the contact fields with only Back, while
            // buildForm(2, 0) also offers OK.
            if (cmd != 2)
                this.addCommand(okCommand);

            this.setCommandListener(this);
            // A mode with no case here, such as MODE_0, produces an empty form that has only the
            // commands.
            switch (this.mode) {
                case MODE_1:
                    firstField.setLabel(Messages.getMessage("txtTelephoneLabel"));
                    // The constraints are set before the text on purpose. setConstraints may clear
                    // text that breaks the new rule, and setString then checks the new value
                    // against the rule for this mode.
                    firstField.setConstraints(TextField.PHONENUMBER);
                    firstField.setString(NameFields.phoneNumber);
                    this.append(firstField);
                    break;

                case MODE_2:
                    firstField.setLabel(Messages.getMessage("txtNameLabel"));
                    firstField.setConstraints(TextField.ANY);
                    firstField.setString(ContactData.name);
                    secondField.setLabel(Messages.getMessage("txtmobileLabel"));
                    secondField.setConstraints(TextField.PHONENUMBER);
                    secondField.setString(ContactData.mobile);
                    
                    thirdField.setLabel(Messages.getMessage("txtTelephoneLabel"));
                    thirdField.setConstraints(TextField.PHONENUMBER);
                    thirdField.setString(ContactData.telephone);
                    fourthField.setLabel(Messages.getMessage("txtemailLabel"));
                    fourthField.setConstraints(TextField.EMAILADDR);
                    fourthField.setString(ContactData.email);
                    fifthField.setLabel(Messages.getMessage("txtemailLabel"));
                    fifthField.setConstraints(TextField.EMAILADDR);
                    fifthField.setString(ContactData.secondEmail);
                    sixthField.setLabel(Messages.getMessage("txtaddressLabel"));
                    sixthField.setConstraints(TextField.ANY);
                    sixthField.setString(ContactData.address);
                    seventhField.setLabel(Messages.getMessage("txtorgLabel"));
                    seventhField.setConstraints(TextField.ANY);
                    seventhField.setString(ContactData.organization);
                    // In this mode the date field takes only a date, while modes 7 and 8 switch
                    // the same field to date and time.
                    startDateField.setLabel(Messages.getMessage("txtbirthdayLabel"));
                    startDateField.setInputMode(DateField.DATE);
                    // A null date clears the date the field held before.
                    startDateField.setDate(ContactData.birthday);
                    // In view-only mode the fields are read-only and cannot be confirmed
                    if(Config.viewOnlyMode == 1) {
                        // UNEDITABLE on its own means ANY plus UNEDITABLE, so the phone and email
                        // rules are dropped while the text already set is kept. The date field
                        // appended below is not made read-only.
                        firstField.setConstraints(TextField.UNEDITABLE);
                        secondField.setConstraints(TextField.UNEDITABLE);
                        thirdField.setConstraints(TextField.UNEDITABLE);
                        fourthField.setConstraints(TextField.UNEDITABLE);
                        fifthField.setConstraints(TextField.UNEDITABLE);
                        sixthField.setConstraints(TextField.UNEDITABLE);
                        seventhField.setConstraints(TextField.UNEDITABLE);
                        this.removeCommand(okCommand);
                    }
	      	// The order of these appends is the on-screen order, and commandAction reads each
	      	// field back under the same meaning.
	      	this.append(firstField);
	      	this.append(secondField);
	      	this.append(thirdField);
	      	this.append(fourthField);
                this.append(fifthField);
                this.append(sixthField);   
                this.append(seventhField);
                this.append(startDateField);
	      	break;

                // Modes 3, 5 and 6 reuse the first fields for different holders. Only the label,
                // the constraint and the source of the value change.
                case MODE_3:
                    firstField.setLabel(Messages.getMessage("txttoLabel"));
                    firstField.setConstraints(TextField.PHONENUMBER);
                    firstField.setString(AddressFields.recipient);
                    secondField.setLabel(Messages.getMessage("txtsmsmsgLabel"));
                    secondField.setConstraints(TextField.ANY);
                    secondField.setString(AddressFields.message);                    
                    this.append(firstField);
	      	this.append(secondField);
                    break;
                    
                case MODE_4:
                    firstField.setLabel(Messages.getMessage("txturlLabel"));
                    firstField.setConstraints(TextField.URL);
                    firstField.setString(UrlHolder.url);
                    this.append(firstField);
	      	break;
                    
                case MODE_5:
                    firstField.setLabel(Messages.getMessage("txttoLabel"));
                    firstField.setConstraints(TextField.PHONENUMBER);
                    firstField.setString(SubmenuFields.recipient);
                    secondField.setLabel(Messages.getMessage("txtsubjectLabel"));
                    secondField.setConstraints(TextField.ANY);
                    secondField.setString(SubmenuFields.subject);
                    thirdField.setLabel(Messages.getMessage("txtsmsmsgLabel"));
                    thirdField.setConstraints(TextField.ANY);
                    thirdField.setString(SubmenuFields.message);
                    this.append(firstField);
	      	this.append(secondField);
                    this.append(thirdField);
	      	break;

                case MODE_6:
                    firstField.setLabel(Messages.getMessage("txttoLabel"));
                    firstField.setConstraints(TextField.EMAILADDR);
                    firstField.setString(EmailFields.recipient);
                    secondField.setLabel(Messages.getMessage("txtsubjectLabel"));
                    secondField.setConstraints(TextField.ANY);
                    secondField.setString(EmailFields.subject);
                    thirdField.setLabel(Messages.getMessage("txtsmsmsgLabel"));
                    thirdField.setConstraints(TextField.ANY);
                    thirdField.setString(EmailFields.message);
                    this.append(firstField);
	      	this.append(secondField);
                    this.append(thirdField);
	      	break;

                case MODE_7:
                    firstField.setLabel(Messages.getMessage("txtsummaryLabel"));
                    firstField.setConstraints(TextField.ANY);
                    firstField.setString(EventData.summary);
                    startDateField.setLabel(Messages.getMessage("txtStartLabel"));
                    // Start and end share their configuration but are separate items, so the end
                    // date can be set on its own.
                    startDateField.setInputMode(DateField.DATE_TIME);
                    startDateField.setDate(EventData.start);

                    endDateField.setLabel(Messages.getMessage("txtEndLabel"));
                    endDateField.setInputMode(DateField.DATE_TIME);
                    endDateField.setDate(EventData.end);

                    secondField.setLabel(Messages.getMessage("txtlocationLabel"));
                    secondField.setConstraints(TextField.ANY);
                    secondField.setString(EventData.location);
                    
                    thirdField.setLabel(Messages.getMessage("txtattendeeLabel"));
                    thirdField.setConstraints(TextField.ANY);
                    thirdField.setString(EventData.attendee);
                    // As in mode 2, only the text fields become read-only here, and both date
                    // fields stay editable.
                    if(Config.viewOnlyMode == 1) {
                        firstField.setConstraints(TextField.UNEDITABLE);
                        secondField.setConstraints(TextField.UNEDITABLE);
                        thirdField.setConstraints(TextField.UNEDITABLE);
                        this.removeCommand(okCommand);
                    }
                    
                    this.append(firstField);
	      	this.append(secondField);
                    this.append(thirdField);
                    this.append(startDateField);
                    this.append(endDateField);
                    break;

                case MODE_8:
                    firstField.setLabel(Messages.getMessage("txtsummaryLabel"));
                    firstField.setConstraints(TextField.ANY);
                    firstField.setString(DateFields.summary);
                    secondField.setLabel(Messages.getMessage("txtdescLabel"));
                    secondField.setConstraints(TextField.ANY);
                    secondField.setString(DateFields.description);
                    startDateField.setLabel(Messages.getMessage("txtStartLabel"));
                    startDateField.setInputMode(DateField.DATE_TIME);
                    startDateField.setDate(DateFields.start);
                    

                    this.append(firstField);
	      	this.append(secondField);
                    this.append(startDateField);
                    break;

                case MODE_9:
                    firstField.setLabel(Messages.getMessage("txtadfurlLabel"));
                    firstField.setConstraints(TextField.ANY);
                    firstField.setString(PhoneFields.adfUrl);

                    secondField.setLabel(Messages.getMessage("txtcmdLabel"));
                    secondField.setConstraints(TextField.ANY);
                    secondField.setString(PhoneFields.command);
                    
                    thirdField.setLabel(Messages.getMessage("txtparamLabel"));
                    thirdField.setConstraints(TextField.ANY);
                    thirdField.setString(PhoneFields.parameter);
                    
                    this.append(firstField);
                    this.append(secondField);
                    this.append(thirdField);
                    break;

                // Builds exactly what mode 1 builds, and commandAction also writes it back to the
                // same NameFields.phoneNumber.
                case MODE_10:
                    firstField.setLabel(Messages.getMessage("txtTelephoneLabel"));
                    firstField.setConstraints(TextField.PHONENUMBER);
                    firstField.setString(NameFields.phoneNumber);
                    this.append(firstField);
                    break;

                case MODE_13:
                    String[] genderList = {"M", "F"};
                    // The ninth field is created again on each mode-13 build, so it exists only
                    // after at least one build in this mode.
                    ninthField = new TextField("Text7", null, 256, TextField.UNEDITABLE);
                    // A new EXCLUSIVE group always has one item selected, the first one ("M") by
                    // default, until the stored value changes it below.
                    genderChoice = new ChoiceGroup("Sex", ChoiceGroup.EXCLUSIVE, genderList, null);
                    
                    try{
                        String[] dataSet = new String[10];
                        // The loaded array is read by position: 0 first name, 1 last name, 2
                        // address, 3 phone, 4 email, 5 sex, 6 country, 7 age, 8 hobby, 9 bank
                        // account.
                        String[] list = UrlSource.loadProfile();

                        // Null entries become empty strings, so the equals checks and setString
                        // calls below never see null.
                        for(int i = 0; i < list.length; i++){
                            if(list[i] == null)
                                list[i] = "";
                        }

                        // An array with fewer than ten entries throws here and lands in the catch.
                        // That empties every field, including any fields that were already
                        // assigned.
                        KeyFields.firstName = list[0];
    		KeyFields.lastName = list[1];
    		KeyFields.address = list[2];
    		KeyFields.phoneNumber = list[3];
    		KeyFields.email = list[4];
                KeyFields.sex = list[5];
    		KeyFields.country = list[6];
                KeyFields.age = list[7];
    		KeyFields.hobby = list[8];
    		KeyFields.bankAccount = list[9];
                    }
                    catch(Exception e) {
                        // A failed load, whether loadProfile throws or the array is too short,
                        // shows an empty profile instead of stopping the build.
                        KeyFields.firstName = "";
    		KeyFields.lastName = "";
    		KeyFields.address = "";
    		KeyFields.phoneNumber = "";
    		KeyFields.email = "";
                KeyFields.sex = "";
    		KeyFields.country = "";
                KeyFields.age = "";
    		KeyFields.hobby = "";
    		KeyFields.bankAccount = "";
                    }

                    firstField.setLabel(Messages.getMessage("txtfnLabel"));
                    firstField.setConstraints(TextField.ANY);
                    firstField.setString(KeyFields.firstName);

                    secondField.setLabel(Messages.getMessage("txtlnLabel"));
                    secondField.setConstraints(TextField.ANY);
                    secondField.setString(KeyFields.lastName);

                    thirdField.setLabel(Messages.getMessage("txtaddressLabel"));
                    thirdField.setConstraints(TextField.ANY);
                    thirdField.setString(KeyFields.address);

                    fourthField.setLabel(Messages.getMessage("txtphnnumberLabel"));
                    fourthField.setConstraints(TextField.PHONENUMBER);
                    fourthField.setString(KeyFields.phoneNumber);

                    fifthField.setLabel(Messages.getMessage("txtemailLabel"));
                    fifthField.setConstraints(TextField.ANY);
                    fifthField.setString(KeyFields.email);

                    // Any stored value other than "M" or "F", including the empty string, leaves
                    // the default first choice selected.
                    if(KeyFields.sex != null && KeyFields.sex.equals("M")) {
                        genderChoice.setSelectedIndex(0, true);
                    } else if(KeyFields.sex != null && KeyFields.sex.equals("F")) {
                        genderChoice.setSelectedIndex(1, true);
                    }

                    sixthField.setLabel(Messages.getMessage("txtcountryLabel"));
                    sixthField.setConstraints(TextField.ANY);
                    sixthField.setString(KeyFields.country);

                    seventhField.setLabel(Messages.getMessage("txtageLabel"));
                    // NUMERIC takes only an integer, so a stored age that is not one makes
                    // setString throw, which sends this build to the error handler.
                    seventhField.setConstraints(TextField.NUMERIC);
                    seventhField.setString(KeyFields.age);

                    eighthField.setLabel(Messages.getMessage("txthobbyLabel"));
                    eighthField.setConstraints(TextField.ANY);
                    eighthField.setString(KeyFields.hobby);

                    ninthField.setLabel(Messages.getMessage("txtbnkaccLabel"));
                    ninthField.setConstraints(TextField.ANY);
                    ninthField.setString(KeyFields.bankAccount);

                    // The gender group sits between email and country on screen, but the position
                    // of its saved value (5) still follows the array order.
                    this.append(firstField);
                    this.append(secondField);
                    this.append(thirdField);
                    this.append(fourthField);
                    this.append(fifthField);
                    this.append(genderChoice);
                    this.append(sixthField);
                    this.append(seventhField);
                    this.append(eighthField);
                    this.append(ninthField);
                    
                    break;
            }
        }//end of try
	catch(Exception e)
        {
            // The display is reset before the error is shown, so the message does not appear over
            // a half-built form.
            owner.resetDisplay();
            owner.showError(Messages.getMessage("apperror14"));
        }
	return 0;
    }

    /** Called by the system to indicate that a command has been invoked on a particular displayable. */
    public void commandAction(Command c, Displayable d) {
        // An OK press acts on the mode stored by the last buildForm. A mode with no case below,
        // such as MODE_0 or MODE_9, stores nothing and calls no owner method.
        if(c == okCommand) {
            switch(mode) {
                case MODE_1:
                    NameFields.phoneNumber = firstField.getString();
                    owner.takeDMAction();
                    break;
                    
                case MODE_2:
                    ContactData.name = firstField.getString();
                    ContactData.mobile = secondField.getString();					
                    ContactData.telephone = thirdField.getString();
                    ContactData.email = fourthField.getString();
                    ContactData.secondEmail = fifthField.getString();
                    ContactData.address = sixthField.getString();
                    ContactData.organization = seventhField.getString();
                    // getDate returns null if the user set no date, so the birthday can become
                    // null here.
                    ContactData.birthday = startDateField.getDate();
                    
                    owner.takeDMAction();
                    break;

                case MODE_3:
                    AddressFields.recipient = firstField.getString();
                    AddressFields.message = secondField.getString();
                    
                    owner.takeDMAction();
                    break;

                case MODE_4:
                    UrlHolder.url = firstField.getString();
                    owner.takeDMAction();
                    break;

                case MODE_5:
                    SubmenuFields.recipient = firstField.getString();
                    SubmenuFields.subject = secondField.getString();
                    SubmenuFields.message = thirdField.getString();
                    owner.takeDMAction();
                    break;

                case MODE_6:
                    EmailFields.recipient = firstField.getString();
                    EmailFields.subject = secondField.getString();
                    EmailFields.message = thirdField.getString();
                    owner.takeDMAction();
                    break;

                case MODE_7:
                    EventData.summary = firstField.getString();
                    EventData.start = startDateField.getDate();
                    EventData.end = endDateField.getDate();
                    EventData.location = secondField.getString();
                    EventData.attendee = thirdField.getString();
                    owner.takeDMAction();
                    break;

                case MODE_8:
                    DateFields.summary = firstField.getString();
                    DateFields.description = secondField.getString();
                    DateFields.start = startDateField.getDate();
                    owner.takeDMAction();
                    break;

                case MODE_10:
                    NameFields.phoneNumber = firstField.getString();
                    owner.takeDMAction();
                    break;

                // Mode 13 updates KeyFields and also builds the array that is passed to
                // saveProfile.
                case MODE_13:

                    // The array positions match the ones buildForm reads from loadProfile. For
                    // example, the age is read from position 7 and written back to position 7, so
                    // a saved profile loads into the same fields.
                    String[] dataSet = new String[10];

                    KeyFields.firstName = firstField.getString();
                    dataSet[0] = firstField.getString();
		KeyFields.lastName = secondField.getString();
                    dataSet[1] = secondField.getString();
		KeyFields.address = thirdField.getString();
                    dataSet[2] = thirdField.getString();
		KeyFields.phoneNumber = fourthField.getString();
                    dataSet[3] = fourthField.getString();
		KeyFields.email = fifthField.getString();
                    dataSet[4] = fifthField.getString();
                    // Only the first choice maps to "M"; any other selected index is saved as "F".
                    if(genderChoice.getSelectedIndex() == 0) {
                        KeyFields.sex = "M";
                        dataSet[5] = KeyFields.sex;
                    } else {
                        KeyFields.sex = "F";
                dataSet[5] = KeyFields.sex;
            }
		KeyFields.country = sixthField.getString();
                    dataSet[6] = sixthField.getString();
		KeyFields.age = seventhField.getString();
                    dataSet[7] = seventhField.getString();
		KeyFields.hobby = eighthField.getString();
                    dataSet[8] = eighthField.getString();
		KeyFields.bankAccount = ninthField.getString();
                    dataSet[9] = ninthField.getString();
                    // The profile is saved before takeDMAction runs, so the owner's next step sees
                    // the stored profile as well as KeyFields.
                    UrlSource.saveProfile(dataSet);
                    owner.takeDMAction();
                    break;
            }
        }

        // This is a separate check from the OK branch, and Back leaves every holder unchanged.
        if(c == backCommand)
            owner.showCamera();
    }

    /**
     * These are final instance fields with constant initializers. Java treats them as constants,
     * which is why they can serve as case labels in both switches.
     */
    public final int MODE_0 = 0;
    public final int MODE_1 = 1;
    public final int MODE_2 = 2;
    public final int MODE_3 = 3;
    public final int MODE_4 = 4;
    public final int MODE_5 = 5;
    public final int MODE_6 = 6;
    public final int MODE_7 = 7;
    public final int MODE_8 = 8;
    public final int MODE_9 = 9;
    public final int MODE_10 = 10;
    public final int MODE_13 = 13;

    /**
     * Set only by buildForm and read by commandAction, so the two always agree on the last mode
     * that was built.
     */
    private int mode;

    private Command backCommand;
    private Command okCommand;

    /**
     * Because this field is static, every form instance shares it, and each new constructor call
     * replaces it.
     */
    private static myScanner owner;

    /**
     * These starting labels and the UNEDITABLE flag are replaced by buildForm before an item is
     * appended. Each field accepts at most 256 characters.
     */
    private TextField firstField = new TextField("Text1", null, 256, TextField.UNEDITABLE);
    private TextField secondField = new TextField("Text2", null, 256, TextField.UNEDITABLE);
    private TextField thirdField = new TextField("Text3", null, 256, TextField.UNEDITABLE);
    private TextField fourthField = new TextField("Text4", null, 256, TextField.UNEDITABLE);
    private TextField fifthField = new TextField("Text5", null, 256, TextField.UNEDITABLE);
    private TextField sixthField = new TextField("Text6", null, 256, TextField.UNEDITABLE);
    private TextField seventhField = new TextField("Text7", null, 256, TextField.UNEDITABLE);
    private TextField eighthField = new TextField("Text8", null, 256, TextField.UNEDITABLE);
    private TextField ninthField;
    /**
     * Stays null until the first mode-13 build, as does the ninth field above.
     */
    private ChoiceGroup genderChoice;
    /**
     * The one start-date item serves the birthday in mode 2 and the start in modes 7 and 8, with
     * its mode reset on each build.
     */
    private DateField startDateField = new DateField("date ", DateField.DATE);
    private DateField endDateField = new DateField("date2 ", DateField.DATE);

}
