package com.quavilor.padifyreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.quavilor.padifyreader.model.Publication;
import com.quavilor.padifyreader.net.PublicationManager;
import com.quavilor.padifyreader.net.PublicationStorageHelper;
import com.quavilor.padifyreader.plugin.PublicationHelper;

public class PublicationViewer extends BaseCordovaActivity
{
	/**
	 * Null when no publication matches the uuid in the intent. It is still passed on to the load
	 * callbacks.
	 */
	Publication activePublication;

    /**
     * OnCreate:Do you see that activePublication?
     * This variable is used to store a reference to the currently opened publication.
     * This is very handy when overriding the onPageFinished or onReceivedError method in Cordova to return a response about the activePublication to the Javascript layer.
     */
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The launching intent must carry extras, because they are read without a null check.
        Bundle extras = intent.getExtras();

        /* Get the activePublication from the model - PublicationManager */
        String publicationUUID = extras.getString("publication_uuid");
        activePublication = PublicationManager.getPublicationByUuid(publicationUUID);

        // A full URL takes precedence over a local one. With neither key present, nothing is
        // loaded.
        if(extras.containsKey("publication_full_url"))
		{
		    String full_url = extras.getString("publication_full_url");
		    super.loadUrl(full_url);
		}
		else if(extras.containsKey("publication_url"))
		{
		    String url = extras.getString("publication_url");
		    super.loadUrl("file:///" + PublicationStorageHelper.getLocalPublicationLocation(url) + "index.html");
		}
	}
	
	// Close on back key
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
    {
	    boolean handled = false;
	    
	    if(event.getAction() == KeyEvent.ACTION_UP)
		{
		    switch(event.getKeyCode())
		    {
		    	case KeyEvent.KEYCODE_BACK:
		    		finish();
		    		handled = true;
		    		break;
		    }
	    }
	    // Other keys, and the back key going down, reach the web content.
	    return handled || super.dispatchKeyEvent(event);
	}

    /**
     * Listen for Messages from our Cordova plugin, and if successful trigger the publicationDidLoad message method to notify the Javascript layer.
     */
    @Override
    public Object onMessage(String id, Object data)
    {
        // Cordova's own handling runs first, and its result is returned unchanged. The publication
        // notifications are side effects.
        Object obj =  super.onMessage(id, data);
        if("onPageFinished".equals(id))
        {
            // The page-finished and page-error messages are the only ones that notify the
            // Javascript layer about the publication.
            PublicationHelper.publicationDidLoad(activePublication);
            Log.d("PUBLICATION HELPER: ", "PAGE FINISHED");
        }
        else if("onReceivedError".equals(id))
        {
            PublicationHelper.publicationOpenDidFail(activePublication);
            Log.d("PUBLICATION HELPER: ", "PAGE FAILED");
        }
        return obj;
    }
}
