/*
 * Holds an in-app message with an id and a title, and serializes itself through Externalizable.
 * writeExternal writes a format version, the id and the title in that order, and readExternal must
 * read them back in that same order. Equality and hashing both use only the id, so two messages
 * with the same id but different titles count as equal.
 */
package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SMInAppMessage implements Externalizable {

    public String id;
    public String title;
    double formatVersion = 1.3;

    static final long serialVersionUID = 3L;

    /** @ignore
     * For Externalizable
     */
    public SMInAppMessage() {
        super();
    }

    public SMInAppMessage(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other instanceof SMInAppMessage  && this.id.equals(((SMInAppMessage)other).id);
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

   /**@ignore
    * For Externalizable
    */
    @SuppressWarnings("unused")
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The version is read into a local so that the stream moves on to the id, while the field
        // keeps its class default.
        double formatVersion = (Double) input.readObject();
        this.id = (String) input.readObject();
        this.title = (String) input.readObject();
    }

    /**@ignore
     * For Externalizable
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.formatVersion);
        out.writeObject(this.id);
        out.writeObject(this.title);
    }

}
