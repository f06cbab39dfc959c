/**
 * A Setting whose checked state lives in the inherited enabled field; reset puts back the flag
 * given to the constructor through setChecked.
 */
public final class CheckBox
extends Setting
{
    private boolean initiallyChecked;

    public CheckBox(String name, String value, boolean checked)
    {
        super(name, value, checked);
        initiallyChecked = checked;
    }

    public final void reset()
    {
        setChecked(initiallyChecked);
    }

    public final void setChecked(boolean checked)
    {
        this.enabled = checked;
    }
}
