/*
 * Shows a scrolling list of text with one selected line. addLines wraps each string into TextLine
 * pieces and puts them at the top, pushing older lines down, so index 0 is always the newest.
 * paint draws through an OffsetGraphics shifted by scrollOffset. scroll, selectNext,
 * selectPrevious and lineAt move scrollOffset and selected between paints. getSelectedText rejoins
 * the wrapped pieces of the selected entry by their shared tag.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel 
{
	/**
	 * Set by scroll; the next paint then selects the first visible line.
	 */
	private boolean scrollPending;
	private int selected = 0;
	private Font font;
	public RosterNode current;
	private int height;
	private Vector lines;
	private int contentHeight = 0;
	/**
	 * Tag shared by every wrapped piece of one added string.
	 */
	private int lineCounter;
	/**
	 * Added to each line's y when drawing; the content moves up as it decreases.
	 */
	private int scrollOffset = 0;
	private int x;
	private int y;
	private int width;
	
	public TextPanel (int x, int y, int width, int height, Font font) 
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
		lines = new Vector();
	}
	
	public final void addLines (String[] texts) 
	{
		for (int i = 0; i < texts.length; i++) 
		{
			lineCounter++;
			addLine (texts[i]);
		}

		return;
	}

	private void addLine (String text) 
	{
		// Past 200 lines the oldest lines, at the end, are cut before the new one is added.
		if (lines.size() > 200) 
		{
			lines.setSize (200);
			contentHeight = y + (200 * font.getHeight());
		}
		int lineY = y + 2;
		Vector wrapped = new Vector();
		// Grows the substring one character at a time; once it reaches the width, the piece up to
		// the previous character is emitted and the next piece starts there. Continuation pieces
		// are indented by the width of a fixed label string.
		if (font.stringWidth (text) > width - 2)
		{
			int start = 0;
			int extraOffset = 0;
			for (int end = 1; end <= text.length(); ++end)
			{
				int textWidth = font.stringWidth (text.substring (start, end));
				if (end < text.length() && textWidth >= width - 2 - extraOffset) 
				{
					wrapped.addElement (new TextLine (text.substring (start, end - 1), x + 2 + extraOffset, lineY, font.getHeight(), width - x + 4 + extraOffset, lineCounter));
					if (extraOffset == 0) 
					{
						extraOffset = font.stringWidth ("Получено:");
					}
					start = end - 1;
					lineY += font.getHeight();
				}
				else if (end == text.length()) 
				{
					wrapped.addElement (new TextLine (text.substring (start), x + 2 + extraOffset, lineY, font.getHeight(), width - x + 4 + extraOffset, lineCounter));
					lineY += font.getHeight();
				}
			}
		}
		else 
		{
			wrapped.addElement (new TextLine (text, x + 2, lineY, font.getHeight(), width - x + 4, lineCounter));
			lineY += font.getHeight();
		}
		// Existing lines move down by the new block's height plus 2: two pieces in a 12-pixel font
		// shift them by 26.
		for (int i = 0; i < lines.size(); ++i) 
		{
			((TextLine)lines.elementAt (i)).moveBy (lineY - y);
		}
		// Inserted back to front so the new pieces sit at indices 0, 1, and so on in reading
		// order.
		for (int i = wrapped.size() - 1; i >= 0; --i) 
		{
			lines.insertElementAt (wrapped.elementAt (i), 0);
		}
		contentHeight += lineY;

		return;
	}

	public final void clear() 
	{
		current = null;
		if (lines != null) 
		{
			while (lines.size() > 0) 
			{
				TextLine line = (TextLine)lines.elementAt (0);
				lines.removeElement (line);
			}
		}
		lines = null;

		return;
	}
	
	public final void paint (Graphics g) 
	{
		g.setFont (font);
		g.setClip (x, y, width, height);

		g.setColor (16777215);
		g.fillRect (x, y, width, height);

		g.setColor (12632256);
		g.drawRect (x, y, width, height);

		g.setColor (0);
		g.drawRect (x + 1, y + 1, width - 2, height - 2);

		g.setClip (x + 1, y + 2, width - 2, height - 3);
		OffsetGraphics off;
		(off = new OffsetGraphics (g)).translate (0, scrollOffset);

		for (int index = 0; index < lines.size(); ++index) 
		{
			TextLine line;
			if ((line = (TextLine)lines.elementAt (index)).y + scrollOffset + line.height > y && line.y + scrollOffset <= y + height) 
			{
				if (scrollPending) 
				{
					selected = index;
					// If the first visible line shows less than 6 pixels, the selection passes to
					// the next line.
					if (line.y + scrollOffset + line.height - y < 6 && index < (lines.size() - 1)) 
					{
						selected = index + 1;
					}
					scrollPending = false;
				}
				line.paint (off, (selected == index));
			}
			// Lines lie lower as the index grows, so the loop ends at the first line starting
			// below the panel.
			if (line.y + scrollOffset < y + height) 
			{
				continue;
			}
			return;
		}

		return;
	}

	/**
	 * Also selects the line found; x is unused and -1 means no line covers y.
	 */
	public final int lineAt (int x, int y) {
		int found = -1;
		if (lines != null)
		{
			for (int index = 0; index < lines.size(); ++index)
			{
				TextLine line;
				if (y >= (line = (TextLine)lines.elementAt (index)).y + scrollOffset && y < line.y + scrollOffset + line.height)
				{
					found = index;
					selected = found;

					return found;
				}
			}
		}

		return found;
	}

	public final String getCurrentKey()
	{
		if (current != null) 
		{
			return current.key;
		}
		else 
		{
			return null;
		}
	}
	
	public final String getCurrentValue()
	{
		if (current != null) 
		{
			return current.label;
		}
		else 
		{
			return "";
		}
	}
	
	/**
	 * Stops at the first line with another tag after the selection, since pieces of one entry are
	 * adjacent.
	 */
	public final String getSelectedText() 
	{
		int lineIndex = ((TextLine)lines.elementAt (selected)).index;
		String result = "";

		for (int i = 0; i < lines.size(); ++i) 
		{
			TextLine line;
			if ((line = (TextLine)lines.elementAt (i)).index == lineIndex)
			{
				result = result + line.text;
			}
			else if (i > selected) 
			{
				return result;
			}
		}

		return result;
	}
	
	public final void selectNext() 
	{
		if (lines.size() > 0 && selected < lines.size() - 1)
		{
			++selected;
			TextLine line;
			// A selection that starts below the panel scrolls so that its bottom meets the panel's
			// bottom.
			if ((line = (TextLine)lines.elementAt (selected)).y + scrollOffset >= y + height)
			{
				scrollOffset = (y + height) - line.y - font.getHeight();
			}
		}

		return;
	}
	
	/**
	 * A positive direction moves the content up by one font height less than the panel, and is
	 * undone if the last line would then start at or above the top. Other values move it back
	 * down, stopping at 0. Example: height 100 and a 12-pixel font give steps of 88.
	 */
	public final void scroll (int direction) 
	{
		if (direction > 0) 
		{
			if (lines.size() > 0) 
			{
				scrollOffset -= height - font.getHeight();
				TextLine last = (TextLine)lines.elementAt (lines.size() - 1);
				if (scrollOffset + last.y <= y) 
				{
					scrollOffset += height - font.getHeight();
					return;
				}
				scrollPending = true;
			}
		}
		else 
		{
			scrollOffset += height - font.getHeight();
			if (scrollOffset > 0) 
			{
				scrollOffset = 0;
			}
			scrollPending = true;
		}

		return;
	}

	/**
	 * Index 0 also returns the scroll to the top.
	 */
	public final void setSelected (int index) 
	{
		selected = index;
		if (index == 0) 
		{
			scrollOffset = 0;
		}

		return;
	}
	
	/**
	 * Existing lines keep their computed positions; only later additions and painting use the new
	 * values.
	 */
	public final void setLayout (Font font, int y, int height) 
	{
		this.font = font;
		this.y = y;
		this.height = height;

		return;
	}
	
	public final void selectPrevious() 
	{
		// jeśli są jakieś linie i aktualnie nie zaznaczono pierwszej
		if (lines.size() > 0 && selected > 0) 
		{
			// zmniejszamy indeks zaznaczonego elementu
			--selected;
			TextLine line;
			// jeśli zaznaczony element jest poza widocznym obszarem
			// (czyli jego aktualna pozycja y (selected.y + scrollOffset) < y naszej listy)
			if ((line = (TextLine)lines.elementAt (selected)).y + scrollOffset < y) 
			{
				// przesuwamy scrollOffset tak, aby zaznaczony element pojawił się na górze listy
				scrollOffset = y - line.y;
			}
		}

		return;
	}
}
