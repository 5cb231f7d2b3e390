/*
 * Fills an LCDUI List from one of two sources, attaches the OK and Back commands, makes itself the
 * command listener and shows the list. showList builds its rows from the "/listcode.txt" resource:
 * the section for "LIST-<code>" supplies the title and the option names, a comma-separated index
 * string picks which options appear, and an optional count string adds "$" labels. showMenu builds
 * its rows from the static MenuState items instead. buildItems sets the indices, maxWidth and
 * title fields, which padToWidth, showList and getIndices read later. commandAction passes OK and
 * Back on to the wrapped listener.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

public class ListMenu implements CommandListener {

	private CommandListener listener;

	private List list;

	private Command okCommand;

	private Command backCommand;

	private Display display;

	private String title;

	// Width of the widest item label; shorter labels are padded to it
	private int maxWidth;

	private int[] indices;

	public ListMenu(CommandListener listener, Display display,
			Command backCommand, Command okCommand, List list) {
		this.listener = listener;
		this.display = display;
		this.backCommand = backCommand;
		this.okCommand = okCommand;
		this.list = list;
		// Removing the implicit select command means only the OK and Back commands added later
		// reach commandAction.
		list.removeCommand(List.SELECT_COMMAND);
	}

	/**
	 * Returns the indices parsed by the latest showList call, or null before the first one.
	 */
	public int[] getIndices() {
		return indices;
	}

	/**
	 * Splits on commas and parses each piece with Integer.valueOf, so a non-numeric or empty piece
	 * throws NumberFormatException. Pieces beyond numOfItems are dropped, and missing ones stay 0.
	 * For example, "3,0,2" with 2 items gives {3,0}, because the trailing "2" is skipped once
	 * cntrIndx reaches 2.
	 */
	private int[] parseIndices(String indexData, int numOfItems) {
		int index = -1;
		String indexStr = indexData;
		int cntrIndx = 0;
		int[] listIndices = new int[numOfItems];
		String delim = ",";

		while ((index = indexStr.indexOf(delim)) >= 0) {
			String strIndex = indexStr.substring(0, index);

			indexStr = indexStr.substring(index + 1);
			if (cntrIndx < numOfItems)
				listIndices[cntrIndx++] = Integer.valueOf(strIndex).intValue();
		}
		// The text after the last comma is the final index
		if (cntrIndx < numOfItems)
			listIndices[cntrIndx] = Integer.valueOf(indexStr).intValue();
		for (int i = 0; i < listIndices.length; ++i) {
			System.out.println(" List Index " + listIndices[i]);
		}
		return listIndices;

	}

	/**
	 * Each parsed count n becomes n "$" characters, and 0 becomes "Free". For example, "2,0" gives
	 * {"$$", "Free"}. A negative count gives an empty string.
	 */
	private String[] buildLabels(String labelIndexStr, int numOfItems) {

		// each value gives the number of "$" signs; 0 means free
		int listIndices[] = parseIndices(labelIndexStr, numOfItems);
		String freeLabel = "Free";
		String labelChar = "$";
		String labels[] = new String[numOfItems];
		for (int i = 0; i < listIndices.length && i < numOfItems; ++i) {
			labels[i] = "";
			if (listIndices[i] == 0) {
				labels[i] = freeLabel;
			} else {

				for (int j = 0; j < listIndices[i]; ++j) {
					labels[i] = labels[i] + labelChar;
				}

				labels[i] = labels[i].trim();
			}
		}
		return labels;
	}

	/**
	 * Reads the whole resource one byte at a time, storing each byte as one char. It then cuts
	 * from the first "<code>|" to the next ";" and splits on "|". If the resource is missing, the
	 * resulting exception is caught in buildItems.
	 */
	private Vector loadListCodes(String listCode) {
		InputStream inpStream = getClass().getResourceAsStream("/listcode.txt");
		int ch = 0;
		int i = 0;
		String delims = ";";
		String start_tags = "|"; // separates the entries of a list
		Vector optionIds = new Vector();

		StringBuffer sb = new StringBuffer("");

		while (true) {
			try {
				ch = inpStream.read();
			} catch (IOException ioe) {
				ioe.printStackTrace();

			}
			if (ch == -1) // -1 return indicates end of input stream
			{
				break;
			} else {
				sb.append((char) ch);
			}
			i++;
		}
		try {
			inpStream.close();
		} catch (IOException ioe) {
		}

		String s = sb.toString();

		int index = s.indexOf(listCode + start_tags);
		if (index >= 0) {
			s = s.substring(index);
			index = s.indexOf(delims);
			if (index >= 0) {
				s = s.substring(0, index);
			}

			// Each piece is trimmed except the last one, which is added after the loop as it
			// stands.
			while ((index = s.indexOf(start_tags)) >= 0)
			{

				String temp = s.substring(0, index).trim();
				optionIds.addElement(temp);
				s = s.substring(index + 1);
			}
			// Since the loop will break when there is no more "|"(start_tags)
			// will have the trailer left, add it also to the Vector
			optionIds.addElement(s);

			// Drops the code, then the element at 1 (the third original piece), and takes the next
			// piece as the title. For example, "LIST-5|T|x|A|B" gives title "T" and options [A,
			// B]. If no section matches, the result is empty and title keeps its earlier value.
			if (listCode.equals(optionIds.elementAt(0))) {
				optionIds.removeElementAt(0);
				optionIds.removeElementAt(1);
				// the remaining first entry is the list title
				title = (String) optionIds.elementAt(0);
				optionIds.removeElementAt(0);
			}
		}

		return optionIds;
	}

	/**
	 * Each row is a two-element array {option name, label or ""}. maxWidth is reset to 0 and then
	 * set to the widest name in default-font pixels. An out-of-range index throws inside the loop,
	 * and the catch keeps only the rows built before it.
	 */
	private Vector buildItems(String labelIndexStr, String labelListStr,
			short numOfListItems, short labelListFlag, short passedListCode) {
		Vector listVector = new Vector();

		Font font = Font.getDefaultFont();

		String listCode = "LIST-" + passedListCode;
		try {
			Vector listCodes = loadListCodes(listCode);
			if (listCodes == null)
				return listVector;

			for (int k = 0; k < listCodes.size(); ++k) {
				System.out.println(" got it ListVal " + k + " "
						+ listCodes.elementAt(k));
			}

			indices = parseIndices(labelIndexStr, numOfListItems);

			String labelList[] = new String[numOfListItems];
			short i = 0;
			if (labelListFlag != 0) {
				labelList = buildLabels(labelListStr, numOfListItems);
			}

			maxWidth=0;
			for (i = 0; i < numOfListItems; ++i) {
				String listItems[] = new String[2];
				listItems[0] = (String)listCodes.elementAt(indices[i]);
				if(maxWidth<font.stringWidth(listItems[0]))
					maxWidth=font.stringWidth(listItems[0]);
				if (labelListFlag != 0) {
					listItems[1] = labelList[i];
				} else {
					listItems[1] = "";
				}

				listVector.addElement(listItems);
			}
			listCodes = null;
		} catch (Exception e) {
			System.out.println("Error opening input stream");

		}

		return listVector;
	}

	/**
	 * Appends spaces until the pixel width reaches maxWidth, so it can overshoot by up to one
	 * space. It needs buildItems to have set maxWidth first.
	 */
	private String padToWidth(String str){
		Font font = Font.getDefaultFont();
		String newString=str;
		while(font.stringWidth(newString)<maxWidth){
			newString=newString+" ";
		}
		return newString;
	}
	
	public void showList(String labelIndexStr, String labelListStr,
			short numOfListItems, short labelListFlag, short passedListCode) {

		if (list == null) {
			System.out.println(" List Null");
			return;
		}

		Vector listItems;
		// Cleared before building, so a failed build leaves the list empty but still shown.
		list.deleteAll();

		listItems = buildItems(labelIndexStr, labelListStr, numOfListItems,
				labelListFlag, passedListCode);

		for (int i = 0; i < listItems.size(); ++i) {
			String[] itemsStr = (String[]) listItems.elementAt(i);
			itemsStr[0]=padToWidth(itemsStr[0]);
			
			String lineData;
			if (labelListFlag != 0) {
				// With labels, each row reads "padded name|label".
				lineData = itemsStr[0] + "|" + itemsStr[1];
			} else {
				lineData = itemsStr[0];
			}
			System.out.println("List :" + lineData);
			list.append(lineData, null);
		}

		if (title != null) {
			list.setTitle(title);
		}

		list.addCommand(okCommand);

		list.addCommand(backCommand);

		list.setCommandListener(this);

		display.setCurrent(list);

	}

	public void showMenu() {
		int i = 0;
		if (list == null) {
			System.out.println(" List Null");
			return;

		}
		// Cleared before the checks, so the early returns leave an empty list that is not shown.
		list.deleteAll();
		if (Config.menuCode != 12) {
			System.out.println(" Not Valid Menu Code");
			return;
		}

		if (MenuState.items == null) {
			System.out.println(" Menu Vector no Set Error");
			return;
		}
		String tempS = "";
		for (i = 0; i < MenuState.items.size(); ++i) {

			String[] itemsStr = (String[]) MenuState.items.elementAt(i);

			// In mode 0, item 1 shows only its first string and every other item shows both
			// strings joined by a space. In any other mode, only the first string is shown.
			if (MenuState.mode == 0) {
				if (i == 1) {
					tempS = itemsStr[0];
				} else
					tempS = itemsStr[0] + " " + itemsStr[1];
			} else
				tempS = itemsStr[0];

			list.append(tempS, null);
		}

		if (Config.menuTitle != null) {
			list.setTitle(Config.menuTitle);

		}

		list.addCommand(okCommand);

		list.addCommand(backCommand);

		list.setCommandListener(this);

		display.setCurrent(list);
	}

	/**
	 * Any other command is ignored.
	 */
	public void commandAction(Command cmd, Displayable displayable) {
		if (cmd == okCommand) {

			listener.commandAction(cmd, displayable);
		} else if (cmd == backCommand) {

			listener.commandAction(cmd, displayable);
		}
	}

}
