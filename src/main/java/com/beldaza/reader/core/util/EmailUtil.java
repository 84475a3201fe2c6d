package com.beldaza.reader.core.util;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a prepared e-mail to the user's mail app.
 */
public class EmailUtil {

    /**
     * @param chooserTitle the title of the app chooser, e.g. "Send feedback with"
     */
    public static void sendEmail(Context context, String chooserTitle, String[] to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
