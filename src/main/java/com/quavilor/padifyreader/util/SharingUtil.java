package com.quavilor.padifyreader.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quavilor.padifyreader.R;

/**
 * Sharing Utility
 */
public class SharingUtil
{
    /**
     * Share the article using Intents.
     *
     * @param context Context used to start the chooser.
     * @param url The article URL to share.
     */
    public static void shareArticle (Context context, String url)
    {
        Intent sendIntent = new Intent();
        // NEW_TASK lets a non-Activity context start the share; the chooser carries it too.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        try
        {
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.sharing_send_to)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // No app could handle the share.
        catch (Exception e)
        {
            // Any failure to start the chooser, not only a missing target app, lands here and
            // shows this message.
            Toast.makeText(context, R.string.sharing_no_target_app, Toast.LENGTH_LONG).show();
        }
    }
}
