public final class AddressEntry
{
	/**
	 * All string fields start as empty strings, never null.
	 */
	public String address = "";
	public String title = "";
	public String name = "";
	/**
	 * Index stays -1 until it is assigned.
	 */
	public int index = -1;

	public AddressEntry()
	{
	}

}
