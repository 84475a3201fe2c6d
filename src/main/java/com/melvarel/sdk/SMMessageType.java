/*
 * Message kinds, each carrying an integer code that fromInteger maps back to the constant.
 */
package com.melvarel.sdk;

enum SMMessageType {
	Undefined(-2), Hidden(-1), Alert(0), Html(1), Url(2), Image(3), Map(4), Passbook(
			5), NotificationOnly(6);

	private final int id;

	SMMessageType(int id) {
		this.id = id;
	}

	public int getValue() {
		return id;
	}

	/**
	 * The reverse of getValue: 4 gives Map and -1 gives Hidden; any code outside -2 to 6 returns
	 * null, so callers must check.
	 */
	public static SMMessageType fromInteger(int type) {
		switch (type) {

		case 0:
			return SMMessageType.Alert;
		case 1:
			return SMMessageType.Html;
		case 2:
			return SMMessageType.Url;
		case 3:
			return SMMessageType.Image;
		case 4:
			return SMMessageType.Map;
		case 5:
			return SMMessageType.Passbook;
		case 6:
			return SMMessageType.NotificationOnly;
		case -1:
			return SMMessageType.Hidden;
		case -2:
			return SMMessageType.Undefined;
		}
		return null;
	}
}
