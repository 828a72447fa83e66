/*
 * A list of change-product choices with lookup by id and a text form that ignores order.
 * getItemWithId scans from the start and returns the first item with a matching Id, or null, which
 * the change-material dialog uses to preselect its spinner. toString sorts a copy with comparator,
 * so two lists holding the same items in any order give the same string, and this list's own order
 * is left unchanged.
 */
package com.telmevik.mindermobile.quarryminder;

import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.quarryminder.deliveryruns.SkipIdentifierData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.SkipIdentifierListData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List structure for Change Product.
 */
class QuarryMinderChangeProductListData  extends ArrayList<QuarryMinderChangeProductData> {

    QuarryMinderChangeProductData getItemWithId(int id) {
        for (int i = 0; i < size(); i++) {
            QuarryMinderChangeProductData item = get(i);
            if (item.Id == id)
                return item;
        }
        return null;
    }

    @Override
    public String toString() {
        QuarryMinderChangeProductListData copy = new QuarryMinderChangeProductListData();
        copy.addAll(this);
        Collections.sort(copy,comparator);

        StringBuilder s = new StringBuilder();
        for (QuarryMinderChangeProductData item : copy)
            s.append(item.toString());
        return s.toString();
    }

    public static SkipIdentifierListData getCopy(SkipIdentifierListData list) {
        SkipIdentifierListData newList = new SkipIdentifierListData();
        for (SkipIdentifierData skip : list)
            newList.add(skip.getCopy());
        return newList;
    }

    /**
     * Orders by Id, then Description, then EWCCode, with null strings treated as empty; for
     * example, ids 3 and 7 compare by id alone, while two items with id 3 fall through to their
     * descriptions.
     */
    public static Comparator<QuarryMinderChangeProductData> comparator = new Comparator<QuarryMinderChangeProductData>() {
        @Override
        public int compare(QuarryMinderChangeProductData item1, QuarryMinderChangeProductData item2) {
            if (item1.Id != item2.Id)
                return Integer.compare(item1.Id, item2.Id);
            if (!Utils.areStringsEqual(item1.Description, item2.Description))
                return Utils.emptyIfNull(item1.Description).compareTo(Utils.emptyIfNull(item2.Description));
            return Utils.emptyIfNull(item1.EWCCode).compareTo(Utils.emptyIfNull(item2.EWCCode));
        }
    };
}
