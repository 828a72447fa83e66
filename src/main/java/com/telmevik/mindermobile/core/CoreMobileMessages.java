/*
 * Wraps a list of mobile messages in a single field.
 */
package com.telmevik.mindermobile.core;

import java.util.ArrayList;

public class CoreMobileMessages {
    public ArrayList<CoreMobileMessage> Messages;
}
