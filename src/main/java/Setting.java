/**
 * Named value with a default and an enabled flag. The value starts at the default; setValue
 * rejects null and also records its value as the default when none exists yet, which reset then
 * restores. isUsable requires enabled and a non-null key.
 */
public class Setting 
{
	public String key;
	public boolean enabled;
	private String defaultValue;
	private String value;

	public Setting(
		String argKey, 
		String argDefaultValue, 
		boolean argIsEnabled)
	{
		key = argKey;
		defaultValue = argDefaultValue;
		value = argDefaultValue;
		enabled = argIsEnabled;
	}

	public String getValue()
	{
		return value;
	}

	public final boolean isUsable()
	{
		if (enabled)
		{
			if (key != null)
			{
				return true;
			}
		}
		return false;
	}

	public void reset() 
	{
		value = defaultValue;
	}

	public final void setValue(String argValue)
	{
		if(argValue == null)
		{
			throw new NullPointerException();
		}
		if(defaultValue == null)
		{
			defaultValue = argValue;
		}
		value = argValue;
	}
}
