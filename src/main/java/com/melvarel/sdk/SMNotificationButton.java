package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

public class SMNotificationButton implements Externalizable {
	static final long serialVersionUID = 2L;
	/**
	 * The label of the button
	 */
	public String label = "";
	/**
	 * The id of the button
	 */
	public String id = "";
	/**
	 * The type of the button
	 */
	public int type = 0;
	/**
	 * The action performed when the button is clicked
	 */
	public int action = 0;
	/**
	 * The value of the button
	 */
	public String value = "";

	/**
	 * The additional data of the button
	 */
	public Hashtable<String, String> data;

	/**
	 * The serialization format version
	 */
	double formatVersion = 1.3;

	/**
	 * Values are read in exactly the order writeExternal writes them. A change on one side needs
	 * the same change on the other.
	 */
	@Override
	public void readExternal(ObjectInput oi) throws IOException,
			ClassNotFoundException {
		// The stored format version is read but not kept
		((Double) oi.readObject()).doubleValue();
		this.label = (String) oi.readObject();
		this.id = (String) oi.readObject();
		// type and action were written boxed as Integer objects, so these casts unbox them.
		this.type = (int) oi.readObject();
		this.action = (int) oi.readObject();
		this.value = (String) oi.readObject();
		// A null data table is written and restored as null.
		this.data = (Hashtable<String, String>) oi.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeObject(this.formatVersion);
		oo.writeObject(this.label);
		oo.writeObject(this.id);
		oo.writeObject(this.type);
		oo.writeObject(this.action);
		oo.writeObject(this.value);
		oo.writeObject(this.data);
	}
}
