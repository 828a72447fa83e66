/*
 * A list of bins with lookup by BinId, scanning from the front, so with duplicate ids the earliest
 * one wins.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import java.util.ArrayList;

public class MultiDropBinListData extends ArrayList<MultiDropBinData>
{
    /**
     * First bin with that id, or null.
     */
    MultiDropBinData getItemWithId(int binId)
    {
        for (int i = 0; i < size(); i++)
        {
            MultiDropBinData item = get(i);
            if (item.BinId == binId)
                return item;
        }
        return null;
    }
}
