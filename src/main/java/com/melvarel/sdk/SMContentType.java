/*
 * Content kinds with fixed integer codes 1 to 3. fromInteger maps a code back to its constant: 2
 * gives Url, and any other code, such as 0, gives null.
 */
package com.melvarel.sdk;

public enum SMContentType {
    Html(1),
    Url(2),
    Image(3);

    private final int id;

    SMContentType(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }

    public static SMContentType fromInteger(int x) {
        SMContentType result = null;
        switch(x) {
            case 1:
                result = SMContentType.Html;
                break;
            case 2:
                result = SMContentType.Url;
                break;
            case 3:
                result = SMContentType.Image;
                break;
        }
        return result;
    }
}
