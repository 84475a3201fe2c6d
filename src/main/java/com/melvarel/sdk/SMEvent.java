package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * Event serialized with Externalizable, where the order of writes in writeExternal is the format.
 * Each subclass writes its own version number and fields after its parent's.
 */
public class SMEvent implements Externalizable {
	static final long serialVersionUID = 1;
    /**
     * Written first. The reader uses it to decide whether tryCount follows; data written
     * before 1.43 lacks it and keeps the default 1.
     */
    double formatVersion = 1.43;
    int tryCount = 1;
    SMEventActionEnum actionType = SMEventActionEnum.UserCustomEvent;
	long timestamp;

	/**
	 * The Hashtable of data attached to the event
	 */
	public Hashtable<String, String> Data;
	/**
	 * This is an optional callback that will enable your code to handle the success or the error.
	 * Upon either one, the corresponding method on the SMCallbackHandler instance will be called.
	 */
	public SMCallback Callback;

    Calendar createCalendar(){
        return new GregorianCalendar();
    }

	/**
	 * Externalizable needs a public no-arg constructor. The timestamp set here is overwritten by
	 * readExternal.
	 */
	public SMEvent(){//Constructor needed for serialization
        timestamp = createCalendar().getTimeInMillis();
    }

    /**
     * Constructor
     *
     * @param data The Hashtable of data to attach to the event
     * @param callback The optional callback that will enable your code to handle the success or the error. Upon either one, the corresponding method on the SMCallbackHandler instance will be called.
     */
    public SMEvent(Hashtable<String, String> data, SMCallback callback){
        super();
        Data = data;
        Callback = callback;
        timestamp = createCalendar().getTimeInMillis();
    }

    protected SMEventActionEnum getActionType() {
        return actionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SMEvent smEvent = (SMEvent) o;

        // Equality uses only timestamp, actionType and Data; Callback is ignored. Two events
        // created in the same millisecond with equal data are equal.
        if (timestamp != smEvent.timestamp) return false;
        if (actionType != smEvent.actionType) return false;
        return Data != null ? Data.equals(smEvent.Data) : smEvent.Data == null;

    }

    @Override
    public int hashCode() {
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + actionType.hashCode();
        result = 31 * result + (Data != null ? Data.hashCode() : 0);
        return result;
    }

    @Override	//Subclasses overriding readExternal must call this method before reading their own fields
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// writeObject boxed the primitives, so each value is read back as Double, Long or Integer,
		// in exactly the written order.
		double version = (Double)in.readObject();

        actionType = (SMEventActionEnum)in.readObject();
		Data = (Hashtable<String, String>) in.readObject();
		timestamp = (Long)in.readObject();
		// Make sure to read in the same order that it was written...
        if(version >= 1.43){
            tryCount = (Integer)in.readObject();
        }
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(formatVersion);
		out.writeObject(actionType);
		out.writeObject(Data);
		out.writeObject(timestamp);
        out.writeObject(tryCount);
	}
}
