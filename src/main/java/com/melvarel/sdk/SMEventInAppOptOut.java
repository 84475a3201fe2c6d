/*
 * Event with no data or callback whose action type is InAppOptOut.
 */
package com.melvarel.sdk;

class SMEventInAppOptOut extends SMEvent {
	static final long serialVersionUID = 1;

	public SMEventInAppOptOut(){
		super(null,null);
		actionType = SMEventActionEnum.InAppOptOut;
	}
}
