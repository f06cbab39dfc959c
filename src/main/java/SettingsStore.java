/*
 * Holds Setting objects in insertion order and answers lookups by key. RadioGroup settings report
 * the name of an active option, and toPairs takes a snapshot of every key and value.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class SettingsStore
{
	private Vector items = new Vector();

	public SettingsStore()
	{
	}

	public final void addItem (Setting setting)
	{
		this.items.addElement (setting);
	}

	/**
	 * Returns the value of the first setting with this key. A matching RadioGroup gives its first
	 * active option's name, and with none active the search goes on to later settings. No match
	 * gives an empty string, and key must not be null.
	 */
	public final String getValue (String key)
	{
		Enumeration settings = this.items.elements();

		while (true)
		{
			Setting setting;

			skip:
			{
				if (settings.hasMoreElements())
				{
					setting = (Setting)settings.nextElement();
					if (!key.equals (setting.key))
					{
						break skip;
					}

					if (setting instanceof RadioGroup)
					{
						Enumeration options = ((RadioGroup)setting).options.elements();

						while (options.hasMoreElements())
						{
							AddressRecord option;
							if ((option = (AddressRecord)options.nextElement()).active)
							{
								return option.name;
							}
						}

						continue;
					}

					return setting.getValue();
				}

				return "";
			}
		}
	}

	public final KeyValue[] toPairs()
	{
		Vector pairs = new Vector (this.items.size());
		Enumeration settings = this.items.elements();

		while (settings.hasMoreElements())
		{
			Setting setting;
			pairs.addElement (new KeyValue ((setting = (Setting)settings.nextElement()).key, setting.getValue()));
		}

		KeyValue[] result = new KeyValue[pairs.size()];
		pairs.copyInto (result);
		return result;
	}
}
