/**
 * Passes the caption, null and true to the Setting constructor.
 */
public final class Section extends Setting {
	public String caption;

	public Section(String sectionCaption)
	{
		super(sectionCaption, null, true);
	}
}
