public final class AddressEntry
{
	/**
	 * All string fields start as empty strings, never null.
	 */
	public String address = "";
	public String phone = "";
	public String name = "";
	/**
	 * recordId stays -1 until it is assigned.
	 */
	public int recordId = -1;

	public AddressEntry()
	{
	}

}
