import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DocumentPickerCanvas extends Canvas implements 
CommandListener
{
	private Command selectCommand;
	private Command backCommand;
	private Display display;
	private PageCanvas parentPage;
	/**
	 * Font height plus 4 pixels; the list begins just below this header and fills the rest of the
	 * canvas.
	 */
	private int headerHeight;
	private Image folderIcon;
	private Image fileIcon;
	private Font font;
	private ScrollList fileList;
	private String statusText;
	private Setting field;

	public DocumentPickerCanvas(Display display, PageCanvas parentPage, 
Setting field)
	{
		KeyValue[] inmap;
		backCommand = new Command("Назад", Command.CANCEL, 1);
		selectCommand = new Command("Выбрать", Command.OK, 1);
		font = Font.getDefaultFont();
		fileIcon = MainMenu.loadIcon("3");
		folderIcon = MainMenu.loadIcon("4");
		this.display = display;
		this.parentPage = parentPage;
		this.field = field;
		headerHeight = font.getHeight() + 4;
		fileList = new ScrollList(0, 0, headerHeight, getWidth(), getHeight() - headerHeight);
		// addEntry replaces this text, so setStatus("check") can switch it to the no-access
		// message only while no record has arrived.
		statusText = "Доступ к списку документов.";
		addCommand(selectCommand);
		addCommand(backCommand);
		setCommandListener(this);
		inmap = new KeyValue[1];
		inmap[0] = new KeyValue("command", "syncmdisk");
		// The page canvas keeps this canvas as its listener while the picker is open; the back and
		// select exits both reset it to null.
		parentPage.listener = this;
		parentPage.startRequest("", "", "", inmap, "", parentPage.baseUrl, parentPage.servletPath);
	}

	
	// record format: label|title|parentId|url
	public final void addEntry(String recordStr)
	{
		int inpos;
		int pos2;
		int index;
		String menuUrl;
		String menuLabel;
		String menuTitle;
		String menuParentId;
		String remaining;
		MenuItem parentItem;
		MenuItem item;
		// Records with fewer than three '|' are ignored, and the URL is everything after the third
		// '|', so it may itself hold '|'. For example "1|Report|docs|docs/r1" becomes a file
		// titled Report under the item whose URL is "docs". A parent must arrive before its
		// children, or the child gets a null parent and shows at the root.
		inpos = recordStr.indexOf("|");
		if (inpos >= 0)
		{
			menuLabel = recordStr.substring(0, inpos);
			remaining = recordStr.substring(inpos + 1);
			pos2 = remaining.indexOf("|");
			if (pos2 >= 0)
			{
				menuTitle = remaining.substring(0, pos2);
				remaining = remaining.substring(pos2 + 1);
				index = remaining.indexOf("|");
				if (index >= 0)
				{
					menuParentId = remaining.substring(0, index);
					menuUrl = remaining.substring(index + 1);
					parentItem = fileList.findItem(menuParentId);
					item = new MenuItem(
						menuUrl, 
						menuTitle, 
						parentItem, 
						menuLabel, 
						(menuLabel.equals("1") ? fileIcon : folderIcon));
					fileList.addItem(item);
					statusText = "Память телефона";
					repaint();
				}
			}
		}
	}

	public final void commandAction(Command c, Displayable d)
	{
		MenuItem selectedItem;
		if(c == backCommand)
		{
			folderIcon = null;
			fileIcon = null;
			display.setCurrent(parentPage);
			parentPage.listener = null;
			return;
		}
		if(c == selectCommand)
		{
			selectedItem = fileList.getSelected();
			// Only a selected file is accepted; a folder, a ".." row or an empty list brings up an
			// alert and keeps the picker open.
			if(selectedItem != null && selectedItem.label.equals("1"))
			{
				// The field must really be a Section here, or the cast below throws
				// ClassCastException.
				StringBuffer msg = new StringBuffer();
				msg.append("file|mdisk://");
				msg.append(selectedItem.url);
				field.setValue(msg.toString());
				((Section)field).caption = selectedItem.title;
				folderIcon = null;
				fileIcon = null;
				display.setCurrent(parentPage);
				parentPage.listener = null;
				return;
			}
			AppUtil.showInfoAlert(
				this.display, 
			"Документ не выбран!", this);
		}
	}

	public final void keyPressed(int keyCode)
	{
		MenuItem selectedItem;
		int gameAction;
		// getGameAction may throw for keys it does not know; the starting value matches no game
		// action, so then only the key-code tests apply.
		gameAction = -9993999;
		try
		{
			gameAction = getGameAction(keyCode);
		}
		catch(Exception e)
		{

		}
		// Fire or 5 on a file acts as the select command; on a folder or ".." it opens it in the
		// list. Each key test is independent, and the canvas is repainted after every key.
		if(gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
		{
			selectedItem = fileList.getSelected();
			if(selectedItem != null && selectedItem.label.equals("1"))
			{
				commandAction(selectCommand, this);
			}
			else
			{
				fileList.openSelected();
			}
		}
		if(gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
		{
			fileList.selectNext();
		}
		if(gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2)
		{
			fileList.selectPrevious();
		}
		if(gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
		{
			fileList.pageScroll(false);
		}
		if(gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
		{
			fileList.pageScroll(true);
		}
		// Key 3 jumps to the end of the listing and key 1 returns to its top row.
		if(keyCode == Canvas.KEY_NUM3)
		{
			fileList.scrollToEnd();
		}
		if(keyCode == Canvas.KEY_NUM1)
		{
			fileList.reset();
		}
		repaint();
	}

	public final void paint(Graphics g)
	{
		// Clears the canvas, draws the header box and status line, then lets the list draw its own
		// area below.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight() - 2);
		g.setColor(0x000000);
		g.drawRect(0, 0, getWidth(), headerHeight - 2);
		g.drawString(statusText, 1, 1, Graphics.TOP|Graphics.LEFT);
		fileList.paint(g);
	}

	public final void setStatus(String text) 
	{
		if (text.equals("check"))
		{
			if (statusText.equals("Доступ к списку документов."))
			{
				statusText = "Нет доступа!";
			}
		}
		else
		{
			statusText = text;
		}
		repaint();
	}
	
}
