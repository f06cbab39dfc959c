/**
 * Name and value pair passed to the page canvas as a request parameter.
 */
public final class KeyValue
{
	public String name;
	public String value;

	public KeyValue(String k, String v)
	{
		name = k;
		value = v;
	}
}
