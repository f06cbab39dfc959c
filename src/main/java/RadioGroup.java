/*
 * Models a choice among AddressRecord options: the active option's name is its submitted value and
 * its address is its display text. A required group falls back to option 0 when none is active,
 * while an optional group then reports -1 and no value, and always shows a fixed placeholder.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class RadioGroup
extends Setting
{
    public boolean optional;
    public Vector options;

    public RadioGroup(String key, boolean optional)
    {
        super(key, null, true);
        this.optional = optional;

        options = new Vector();
    }

    /**
     * Deactivates every option except rec; rec itself is not activated here, and null deactivates
     * them all.
     */
    public final void selectOption(AddressRecord rec)
    {
        Enumeration e = options.elements();

        while (e.hasMoreElements())
        {
            AddressRecord other = (AddressRecord) e.nextElement();

            if (other != rec)
            {
                other.setActive(false);
            }
        }
    }

    public final int getSelectedIndex()
    {
        int index = 0;

        for (Enumeration e = options.elements(); e.hasMoreElements(); index++)
        {
            if (((AddressRecord) e.nextElement()).active)
            {
                return index;
            }
        }

        // Example: three options, none active: a required group gives 0, an optional one gives -1;
        // an empty group always gives -1.
        return (optional || options.isEmpty()) ? -1 : 0;
    }

    public final String getDisplayText()
    {
        if (options.isEmpty())
        {
            return null;
        }

        return optional ? "(\u0412\u044b\u0431\u043e\u0440)" : ((AddressRecord)
                options.elementAt(getSelectedIndex())).address;
    }

    public final String getValue()
    {
        int index = getSelectedIndex();

        // An optional group with nothing active yields null.
        return (index < 0) ? null : ((AddressRecord)
            options.elementAt(getSelectedIndex())).name;
    }

    public final void reset()
    {
        Enumeration e = options.elements();

        while (e.hasMoreElements())
        {
            ((AddressRecord) e.nextElement()).refresh();
        }
    }

    public final void setSelectedIndex(int index)
    {
        // -1 clears all options; any other index only activates that option.
        if (index == -1)
        {
            selectOption((AddressRecord) null);
        }
        else
        {
            ((AddressRecord) options.elementAt(index)).setActive(true);
        }
    }
}
