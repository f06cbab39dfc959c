/*
 * Gathers a form's fields and submits them through the browser. Fields are kept in the order they
 * were added, which is also the order of the submitted pairs; radio buttons are stored a second
 * time so uncheckOthers can make buttons that share a key exclusive. submit turns every usable
 * field into key and value pairs and passes them to PageCanvas.load with the form's method, action
 * address and target.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class HttpForm
{
    public String name;
    private boolean post;
    public String target;

    private Vector fields;
    private String url;
    /**
     * Every button here was also added to fields by addRadioButton.
     */
    private Vector radioButtons;

    public HttpForm(String name, boolean post, String action, String target)
    {
        this.name = name;
        this.post = post;
        url = action;
        this.target = target;

        fields = new Vector();
        radioButtons = new Vector();
    }

    public final void addField(Setting fld)
    {
        fields.addElement(fld);
    }

    public final void addRadioButton(RadioButton button)
    {
        radioButtons.addElement(button);
        addField((Setting) button);
    }

    public final Enumeration getFields()
    {
        return fields.elements();
    }

    public final String getMethod()
    {
        return (post? "post" : "get");
    }

    public final int getFieldCount()
    {
        return fields.size();
    }

    public final void resetFields()
    {
        Enumeration e = fields.elements();

        while (e.hasMoreElements())
        {
            ((Setting) e.nextElement()).reset();
        }
    }

    /**
     * Turns off every other button with the same key; the given button itself is left as it is.
     */
    public final void uncheckOthers(RadioButton button)
    {
        Enumeration e = radioButtons.elements();
        RadioButton rb;

        while (e.hasMoreElements())
        {
            rb = (RadioButton) e.nextElement();

            if ((rb != button) && ((Setting) rb).key.equals(((Setting) button).key))
            {
                rb.setEnabled(false);
            }
        }
    }

    public final void submit(PageCanvas browser)
    {
        Vector v = new Vector(fields.size());
        Enumeration e = fields.elements();
        Setting field;

        while (e.hasMoreElements())
        {
            field = (Setting) e.nextElement();

            // An optional RadioGroup adds one pair for each active option, so zero or several;
            // every other usable field adds exactly one pair with getValue, which may be null.
            if (field.isUsable())
            {
                if ( (field instanceof RadioGroup) && ((RadioGroup) field).optional)
                {
                    Enumeration e2 = ((RadioGroup) field).options.elements();
                    AddressRecord rec;

                    while (e2.hasMoreElements())
                    {
                        rec = (AddressRecord) e2.nextElement();

                        if (rec.active)
                        {
                            v.addElement(new KeyValue(field.key, rec.name));
                        }
                    }
                }
                else
                {
                    v.addElement(new KeyValue(field.key, field.getValue()));
                }
            }
        }

        KeyValue[] queryData = new KeyValue[v.size()];

        v.copyInto(queryData);
        // The current link is remembered before the new load starts.
        browser.rememberLink();
        browser.load(
            name, getMethod(), url, queryData, target, false, true, true, false,
            false);
    }
}
