import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Breaks a text into lines that fit a width, at '\n' and at spaces, and draws them as one block.
 */
public class TextPainter {
	private Font font;
	private int width;
	private Vector lines = new Vector();

	public TextPainter(Font font, int width) {
		this.font = font;
		this.width = width;
	}

	/**
	 * setText appends, so this must come first for a new text.
	 */
	public void reset() {
		lines.removeAllElements();
	}

	public void setText(String text) {
		int start = 0;
		// The <= lets an empty text or a trailing '\n' add an empty line: "a\n" gives "a" and "".
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			wrap(text.substring(start, end));
			// Skips the '\n' itself.
			start = end + 1;
		}
	}

	/** Adds one paragraph, breaking it at the last space that still fits the width. */
	private void wrap(String paragraph) {
		String line = "";
		int start = 0;
		while (start <= paragraph.length()) {
			int end = paragraph.indexOf(' ', start);
			if (end < 0) {
				end = paragraph.length();
			}
			String word = paragraph.substring(start, end);
			// Consecutive spaces give empty words, so they survive as extra spaces.
			String joined = line.length() == 0 ? word : line + " " + word;
			// A word is never split: one wider than the width still starts its own line whole.
			if (line.length() > 0 && font.stringWidth(joined) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		// The last line is always added, so an empty paragraph yields one empty line.
		lines.addElement(line);
	}

	/** The anchor places the whole block: TOP, BOTTOM or VCENTER with LEFT, RIGHT or HCENTER. */
	public void draw(Graphics g, int x, int y, int anchor) {
		int lineHeight = font.getHeight();
		int top = y;
		if ((anchor & Graphics.BOTTOM) != 0) {
			top = y - lineHeight * lines.size();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			// Integer half: 3 lines of 20 px start 30 px above y.
			top = y - lineHeight * lines.size() / 2;
		}
		int horizontal = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
		// With no horizontal flag the lines are left aligned.
		if (horizontal == 0) {
			horizontal = Graphics.LEFT;
		}
		g.setFont(font);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x, top + i * lineHeight, horizontal | Graphics.TOP);
		}
	}
}
