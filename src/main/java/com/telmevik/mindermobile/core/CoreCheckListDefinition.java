/*
 * Pairs a list of check-list items with a flag saying whether completion is required.
 */
package com.telmevik.mindermobile.core;

import java.util.ArrayList;

public class CoreCheckListDefinition {
    public boolean CompletionRequired;
    public ArrayList<CoreCheckListItem> CheckListItems;
}
