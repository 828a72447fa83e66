/*
 * Holds the outcome of one REST call: whether it was reached, its status, its error text and the
 * parsed object.
 */
package com.telmevik.mindermobile.core;

public class RestWebServiceResult {
	public boolean CallSuccessful = false;
	public boolean ResultSuccessful = false;
	public String StatusCode = "";
	public String StatusMessage = "";

	public String ErrorMessage = "";

	public Object ReturnObject = null;
	public Object ParamObject = null; //convenience target for params... nullable...
}
