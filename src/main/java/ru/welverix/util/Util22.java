/*
 * Builds a share chooser that reports the user's choice through the IntentSender of the given
 * PendingIntent. This needs API 22.
 */
package ru.welverix.util;

import android.app.PendingIntent;
import android.content.Intent;

public class Util22
{
    @android.annotation.SuppressLint(value={"NewApi"})
    public static Intent IntentCreateChooser(Intent target, CharSequence title, PendingIntent onChosen)
    {
        return Intent.createChooser(target, title, onChosen.getIntentSender());
    }
}
