/*
 * Button-click event for a cancel button. The label is fixed to "Cancel", and the ClickButton
 * action type set by the parent constructor is replaced with ClickButtonCancel.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

class SMEventCancel extends SMEventButtonClick {
	static final long serialVersionUID = 1;
	
	public SMEventCancel(){
		super();
	}
	
	public SMEventCancel(String btnID, String pushID, BaseMessage.LogicalType logicalType,
						 Hashtable<String, String> data, Hashtable<String, String> btnData) {
		super(btnID, "Cancel", pushID, logicalType, data, btnData);
		actionType = SMEventActionEnum.ClickButtonCancel;
	}
}
