/*
 * A list of drop-bin entries with a lookup by bin id and a copy that duplicates each entry.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import java.util.ArrayList;

public class MultiDropDropBinListData extends ArrayList<MultiDropDropBinData>
{
    /**
     * Returns the first entry with that BinId, or null when none matches.
     */
    MultiDropDropBinData getItemWithId(int binId)
    {
        for (int i = 0; i < size(); i++)
        {
            MultiDropDropBinData item = get(i);
            if (item.BinId == binId)
                return item;
        }
        return null;
    }

    /**
     * Each item goes through getCopy, so the new list holds new objects rather than the source's
     * entries.
     */
    public static MultiDropDropBinListData getCopy(MultiDropDropBinListData listData)
    {
        MultiDropDropBinListData copy = new MultiDropDropBinListData();

        for (MultiDropDropBinData item : listData )
            copy.add(item.getCopy());

        return copy;
    }
}
