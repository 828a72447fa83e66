/*
 * A list of drops that can be looked up by DropId, returning the first match in list order or null
 * when none matches.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import java.util.ArrayList;

public class MultiDropDropListData extends ArrayList<MultiDropDropData> {


    MultiDropDropData getItemWithId(int dropId)
    {
        MultiDropDropData dropData = null;

        for (int i = 0; i < this.size(); i++)
        {
            dropData = this.get(i);
            if (dropData.DropId == dropId)
            {
                return dropData;
            }
        }

        return null;
    }
}
