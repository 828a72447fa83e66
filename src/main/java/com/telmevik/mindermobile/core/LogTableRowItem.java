/*
 * Serializable row of a log table: header flag, text, optional success state (null when unset),
 * text colour and tag.
 */
package com.telmevik.mindermobile.core;

import java.io.Serializable;

public class LogTableRowItem implements Serializable
    {
        public boolean isHeader = false;
        public String text = "";
        public Boolean success = null;
        public int textColour = 0;
        public String tag = "";

        public LogTableRowItem()
            {
            }
    }
