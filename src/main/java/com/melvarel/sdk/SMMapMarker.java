/*
 * Holds one map marker's longitude, latitude, description and title. Gson fills them from the keys
 * lng, lat and desc and from the field name title. Externalizable writes a format version and then
 * each field in a fixed order, and readExternal reads them back in exactly that order.
 */
package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * @ignore
 * Holds <code>GoogleMap</code> marker information
 */
class SMMapMarker implements Externalizable {

    /** @ignore
     *
     */
    @SerializedName("lng")
    double longitude;
    /** @ignore
     *
     */
    @SerializedName("lat")
    double latitude;
    /** @ignore
     *
     */
    @SerializedName("desc")
    String snippet;
    /** @ignore
     *
     */
    String title;
    /** @ignore
     *
     */
    double formatVersion = 1.3;

    /**@ignore
     * For Externalizable
     */
    static final long serialVersionUID = 4L;

    /**@ignore
     * For Externalizable
     */
    public SMMapMarker() {
        super();
    }

     /** @ignore
      * For Externalizable
      */
    @SuppressWarnings("unused")
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Each read must match the type and position of its write. The doubles arrive as Double
        // objects and the casts unbox them.
        double formatVersion = (double) input.readObject();
        this.longitude = (double) input.readObject();
        this.latitude = (double) input.readObject();
        this.snippet = (String) input.readObject();
        this.title = (String) input.readObject();

        // Do not restore formatVersion !
    }

    /** @ignore
     * For Externalizable
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.formatVersion);
        out.writeObject(this.longitude);
        out.writeObject(this.latitude);
        out.writeObject(this.snippet);
        out.writeObject(this.title);
    };
}
