/*
 * Loads assets/config.json with Gson into a cached CarouselConfig on first use and answers
 * settings queries from it, falling back to null or false whenever the file could not be loaded. A
 * failed load leaves the cache null, so the next call tries again. Loading needs PadifyReaderApp
 * to have stored its instance first; before that the context is null and the load fails. The class
 * also holds the error codes sent to the web layer and a process-wide flag for whether a
 * publication is open.
 */
package com.quavilor.padifyreader;

import com.quavilor.padifyreader.model.CarouselConfig;
import com.quavilor.padifyreader.model.SubscriptionItem;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Config {
	
	/**
	 * Null until a parse succeeds; after that every getter reuses this object without reading the
	 * asset again.
	 */
	private static CarouselConfig carouselConfig;

    /*IMPORTANT MESSAGE ERROR CODES*/
	public static final int ERROR_CODE_DOWNLOAD_FAILED = 0;
	public static final int ERROR_CODE_NOT_ENOUGH_DISK_SPACE = 1;
	public static final int ERROR_CODE_FILE_CORRUPT = 2;
    public static final int ERROR_CODE_AUTHORIZATION_FAILED = 3;
    /**
     * Used by CarouselActivity's purchase listener for purchase failures that are neither
     * developer errors, cancellations nor service outages.
     */
    public static final int ERROR_CODE_PURCHASE_FAILED = 4;
    public static final int ERROR_CODE_UNKNOWN = 5;
	
	/**
	 * Get the carousel configuration file. (assets/config.json)
	 * @return The configuration object.
	 */
	public static CarouselConfig getCarouselConfig()
    {
		if(carouselConfig == null)
        {
			try
			{
				Gson gson = new Gson();
				InputStream is = PadifyReaderApp.getAppContext().getAssets().open("config.json");
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				try
				{
					carouselConfig = gson.fromJson(reader, CarouselConfig.class);
				}
				finally
				{
					// Closing the BufferedReader also closes the wrapped InputStreamReader and
					// asset stream.
					reader.close();
				}
			}
			catch(Exception ex)
			{
				// Any failure here, such as a missing asset, malformed JSON or no application
				// context yet, is only printed and never rethrown.
				ex.printStackTrace();
			}
		}			
		return carouselConfig;
	}

	public static SubscriptionItem[] getSubscriptionItems()
    {
		CarouselConfig config = getCarouselConfig();
		// Callers get null, not an empty array, when the configuration could not be loaded.
		if (config == null) return null;
		
		return config.getSubscriptions();
	}

    /**
     * Identifies if we are in "Preflight mode".
     */
    public static boolean getIsPreflight()
    {
        CarouselConfig config = getCarouselConfig();
        // With no configuration the app behaves as not in preflight, so CarouselActivity still
        // sets up purchases and alarms.
        if (config == null) return false;

        return config.getIsPreflight();
    }

    /**
     * Whether preloading is disabled, as set in the config.json file.
     */
    public static boolean getIsDisablePreloading()
    {
        CarouselConfig config = getCarouselConfig();
        // A missing configuration therefore means preloading stays enabled.
        if (config == null) return false;

        return config.getIsDisablePreloading();
    }

    /**
     * Set only through setPublicationOpenStatus; it is not read from config.json.
     */
    private static boolean isPublicationOpen = false;

    public static void setPublicationOpenStatus(boolean isOpen)
    {
        isPublicationOpen = isOpen;
    }

    public static boolean getIsPublicationOpen()
    {
        return isPublicationOpen;
    }
}
