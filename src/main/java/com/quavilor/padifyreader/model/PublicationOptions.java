/*
 * Carries publication options, read by CarouselConfig to decide whether preloading is disabled.
 */
package com.quavilor.padifyreader.model;

public class PublicationOptions {
	
	public boolean disablePreloading;

}
