/*
 * Represents one link or form-submit target on a page canvas, holding the target text, the first
 * widget index and widget count it covers, a scale percent and optional form attributes. describe
 * turns the link into a string, adding scaled offsets when it is clickable. show acts on the link:
 * "img" targets do nothing and "sendwp:" targets go to the shared loader. A form with attributes
 * loads through the canvas with parameters from its fields or the settings store; other text opens
 * as an anchor.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ContentItem extends BaseItem
{
	public String text;
	public int scale;
	private boolean hasMarkup;
	/**
	 * The form definition whose fields become request parameters; show uses it only when a
	 * resolver is set.
	 */
	public HttpForm attributes;
	private boolean hasTemplate;
	private SettingsStore resolver;
	public int firstIndex;
	public int widgetCount;
	public boolean isClickable;
	/**
	 * Constructor for a positioned link; describe divides offsets by the scale percent.
	 */
	public ContentItem(String text, int firstIndex, int widgetCount, int scale, 
boolean isClickable)
	{
		this.firstIndex = firstIndex;
		this.widgetCount = widgetCount;
		this.scale = scale;
		this.isClickable = isClickable;
		this.text = text;
	}

	/**
	 * This constructor leaves text null, firstIndex 0 and scale 0; show turns a null text into ""
	 * before testing prefixes.
	 */
	public ContentItem(SettingsStore resolver, boolean hasMarkup, 
boolean hasTemplate)
	{
		this.hasTemplate = hasTemplate;
		this.resolver = resolver;
		this.hasMarkup = hasMarkup;
	}

	/**
	 * Plain link: no widgets yet (firstIndex stays -1 until addWidget), full 100 percent scale,
	 * not clickable.
	 */
	public ContentItem(SettingsStore resolver, String text, 
boolean hasTemplate)
	{
		firstIndex = -1;
		widgetCount = 0;
		scale = 100;
		isClickable = false;
		this.text = text;
		this.hasTemplate = hasTemplate;
		this.resolver = resolver;
	}

	// values starting with '$' are resolved through the settings store
	private KeyValue[] buildParams()
	{
		// Parameters keep the enumeration order of the form's fields; literal values, null
		// included, are passed through unchanged.
		Enumeration fields;
		Vector paramList;
		Setting attrField;
		String fieldName;
		String fieldValue;
		KeyValue keyValue;
		KeyValue[] result;
		paramList = new Vector(attributes.getFieldCount());
		for (fields = attributes.getFields(); fields.hasMoreElements();)
		{
			attrField = (Setting) fields.nextElement();
			fieldName = attrField.key;
			fieldValue = attrField.getValue();
			if(fieldValue != null && fieldValue.length() > 0 && 
				fieldValue.charAt(0) == '$')
			{
				String resolvedKey;
				// Worked keys: "$(abc:def)" and "$(abc)" both give "abc", and "$abc" gives "abc";
				// a key whose setting lookup returns null drops that parameter entirely.
				if(fieldValue.indexOf('(') > 0 && 
					fieldValue.indexOf(')') > 0)
				{
					if(fieldValue.indexOf(':') > 0)
					{
						resolvedKey = fieldValue.substring(fieldValue.indexOf('(') + 1, fieldValue.indexOf(':'));
					}
					else
					{
						resolvedKey = fieldValue.substring(fieldValue.indexOf('(') + 1, fieldValue.indexOf(')'));
					}
				}
				else
				{
					resolvedKey = fieldValue.substring(1);
				}
				resolvedKey = resolver.getValue(resolvedKey);
				if (resolvedKey != null)
				{
					keyValue = new KeyValue(fieldName, resolvedKey);
					paramList.addElement(keyValue);
				}
			}
			else
			{
				keyValue = new KeyValue(fieldName, fieldValue);
				paramList.addElement(keyValue);
			}
		}
		result = new KeyValue[paramList.size()];
		paramList.copyInto(result);
		return result;
	}

	public final int getWidgetCount()
	{
		return widgetCount;
	}

	public final int getIndex()
	{
		return firstIndex;
	}

	public final String describe(PageCanvas pageCanvas, int start, 
int length)
	{
		// describe and show both tell the canvas to remember this link before doing anything else.
		pageCanvas.rememberLink();
		if(isClickable)
		{
			StringBuffer sb;
			sb = new StringBuffer();
			// Each value is divided by the scale percent; with scale 200, start 50 and
			// length 20 this gives "text?25,10". A zero scale throws.
			sb.append(text).append('?').append((start * 100) / scale)
				.append(',').append((length * 100) / scale);
			return sb.toString();
		}
		return text;
	}

	public final void show(PageCanvas pageCanvas, Display display, 
Displayable previousScreen, int start, int length, boolean isClickable)
	{
		pageCanvas.rememberLink();
		if(text == null)
		{
			text = "";
		}
		if(text.startsWith("img"))
		{
			return;
		}
		// The whole "sendwp:" text becomes the loader's preset URL, handled as its message item
		// with the previous screen to return to.
		if(text.startsWith("sendwp:"))
		{
			MainMenu.loader.presetUrl = text;
			MainMenu.loader.handleItem(MainMenu.loader.messageItem, previousScreen);
			return;
		}
		// With a resolver but no attributes, show does nothing further.
		if(resolver != null)
		{
			if(attributes != null)
			{
				KeyValue keyValues[];
				if(attributes.getFieldCount() > 0)
				{
					keyValues = buildParams();
				}
				else
				{
					// A form with no fields sends every pair from the settings store instead.
					keyValues = resolver.toPairs();
				}
				// Items built with the markup or template flag submit to attributes.name using the
				// form's method and target; otherwise the text is opened as an anchor.
				if(hasTemplate || hasMarkup)
				{
					pageCanvas.load(
					    attributes.name,
					    attributes.getMethod(),
					    null,
					    keyValues,
					    attributes.target,
					    true,
					    true,
					    true,
					    true,
					    false);
					return;
				}
				pageCanvas.openAnchor(text);
				return;
			}
		}
		else
		{
			// Without a resolver, empty text and the literal string "null" are skipped.
			if(text.length() > 0 && !text.equals("null"))
			{
				pageCanvas.openAnchor(text);
			}
		}
	}

	/**
	 * The first call sets firstIndex and every call adds one to the count; addWidget(7) then
	 * addWidget(8) gives firstIndex 7 and widgetCount 2.
	 */
	public final void addWidget(int index)
	{
		if(this.widgetCount++ == 0)
		{
			firstIndex = index;
		}
	}

	public final void setScale(int percent)
	{
		scale = percent;
	}

}
