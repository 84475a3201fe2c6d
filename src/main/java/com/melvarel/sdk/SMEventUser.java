/*
 * Base for user account events, holding an email on top of the generic event data. Constructors
 * pass custom data and callback to the base class, and equality treats two null emails as equal.
 * Serialization appends version 1.3 followed by the email.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class SMEventUser extends SMEvent {
    static final long serialVersionUID = 1L;

    double  version   = 1.3d;
    public String Email;

    public SMEventUser() {
        super();
    }

    public SMEventUser(String Email, Hashtable<String, String> CustomData, SMCallback Callback) {
        super(CustomData, Callback);
        this.Email = Email;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventUser that = (SMEventUser) o;

        // Null-safe comparison: true when both emails are null, or when both are non-null and
        // equal strings.
        return !(Email != null ? !Email.equals(that.Email) : that.Email != null);

    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (Email != null ? Email.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException
    {
        super.readExternal(i);

        // Version read only to reach the email entry written after it.
        double version = (Double) i.readObject();

        this.Email = (String) i.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput o) throws IOException
    {
        super.writeExternal(o);

        o.writeObject(version);
        o.writeObject(Email);
    }
}
