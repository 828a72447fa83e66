/*
 * Keeps a list of SkipIdentifierData entries with helpers to pull out the identifier strings and
 * to take a shallow copy of the list. It also gives a text form that ignores list order, and a
 * deep copy built from each entry's getCopy.
 */
package com.telmevik.mindermobile.quarryminder.deliveryruns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SkipIdentifierListData extends ArrayList<SkipIdentifierData> {

    /**
     * Gives every entry's Identifier in list order, whatever its type, and nulls are included.
     */
    public ArrayList<String> getSkipIdentifiersOnly()
    {
        ArrayList<String> result = new ArrayList<>();
        ArrayList<SkipIdentifierData> skips = getSkipIdentifiers();
        Iterator<SkipIdentifierData> iterator = skips.iterator();
        while(iterator.hasNext())
        {
            result.add(iterator.next().Identifier);
        }
        return result;
    }

    /**
     * The new list holds the same entry objects. Adding or removing items in it leaves this list
     * unchanged, but changes made to an entry show in both lists.
     */
    public ArrayList<SkipIdentifierData> getSkipIdentifiers()
    {
        SkipIdentifierListData idList = new SkipIdentifierListData();
        for(int index = 0; index < size(); index++)
        {
            SkipIdentifierData identifierData = get(index);
            idList.add(identifierData);
        }
        return idList;
    }

    /**
     * Sorts by type code, then type id, then identifier text. When the first two tie, a null
     * Identifier on o1 throws NullPointerException.
     */
    public static Comparator comparator = new Comparator<SkipIdentifierData>(){
        public int compare(SkipIdentifierData o1, SkipIdentifierData o2){
            if (o1.SkipTypeType != o2.SkipTypeType)
            {
                return Integer.compare(o1.SkipTypeType, o2.SkipTypeType);
            }
            else if (o1.SkipTypeId != o2.SkipTypeId)
            {
                return Integer.compare(o1.SkipTypeId, o2.SkipTypeId);
            }
            else
            {
                return o1.Identifier.compareTo(o2.Identifier);
            }
        }
    };

    /**
     * A sorted copy is used so that lists holding the same entries in any order give the same
     * string, while this list keeps its own order. Entries are joined with no separator: "1|5|A"
     * and "2|3|B" give "1|5|A2|3|B".
     */
    @Override
    public String toString()
    {
        SkipIdentifierListData tempList = new SkipIdentifierListData();
        tempList.addAll(this);
        Collections.sort(tempList, comparator);
        String result = "";

        Iterator<SkipIdentifierData> iterator = tempList.iterator();
        while(iterator.hasNext())
        {
            result += iterator.next().toString();
        }
        return result;
    }

    /**
     * Each entry goes through getCopy's Parcel round trip, so the copy holds new objects in the
     * same order.
     */
    public static SkipIdentifierListData getCopy(SkipIdentifierListData original)
    {
        SkipIdentifierListData copy = new SkipIdentifierListData();

        Iterator<SkipIdentifierData> iterator = original.iterator();
        while(iterator.hasNext())
        {
            copy.add(iterator.next().getCopy());
        }
        return copy;
    }
}
