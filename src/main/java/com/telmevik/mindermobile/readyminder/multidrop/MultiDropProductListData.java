/*
 * A list of products with a linear lookup by ProductId. The lookup returns the first match, or
 * null when no item has that id.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import java.util.ArrayList;

public class MultiDropProductListData extends ArrayList<MultiDropProductData> {

    MultiDropProductData getItemWithId(int productId) {
        for (int i = 0; i < this.size(); i++) {
            MultiDropProductData item = this.get(i);

            if (item.ProductId == productId)
                return item;
        }

        return null;
    }
}
