package com.telmevik.mindermobile.core;

/**
 * Success defaults to true, so a failure must be set explicitly.
 */
public class Result {
	public boolean Success = true;
	// It is good practice to set the actual error message if you return false.
	public String ErrorMessage = "";
}
