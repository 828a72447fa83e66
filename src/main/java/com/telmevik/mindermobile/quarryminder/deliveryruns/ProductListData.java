/*
 * Keeps a list of product lines and answers three questions about it: find the first line that
 * matches a product, sub-delivery and job direction; deep-copy the list item by item; and build a
 * text summary of quantities. The summary walks the products once and adds up quantities per
 * quantity type and description. It then lists the totals in the order each key was first seen,
 * one "qty x description" line per key. In both the lookup and the summary, a sub-delivery of 0 or
 * a null direction matches any value.
 */
package com.telmevik.mindermobile.quarryminder.deliveryruns;

import com.telmevik.mindermobile.core.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProductListData extends ArrayList<ProductData> {

    /**
     * Matches on ProductId alone, because the wildcard values 0 and null are passed for the other
     * two filters.
     */
    public ProductData getItemWithId(int ProductId)
    {
        return getItemWithId(ProductId, 0,null);
    }

    /**
     * Returns the first product in list order that passes all three filters, or null if none does.
     * If the list holds duplicates, the later ones can never be returned.
     */
    public ProductData getItemWithId(int ProductId, int SubDeliveryId, ProductData.JobDirections JobDirection)
    {
        for(int i = 0;i < this.size();i++)
        {
            ProductData product = this.get(i);
            if (product.ProductId == ProductId &&
                (SubDeliveryId == 0 || product.SubDeliveryId == SubDeliveryId) &&
                     (JobDirection == null || product.getJobDirection() == JobDirection))
            {
                return product;
            }
        }
        return null;
    }


    /**
     * Builds a new list in the same order, filled with each element's getCopy result rather than
     * the elements themselves.
     */
    public static ProductListData getCopy(ProductListData original)
    {
        ProductListData copy = new ProductListData();

        Iterator<ProductData> iterator = original.iterator();
        while(iterator.hasNext())
        {
            copy.add(iterator.next().getCopy());
        }
        return copy;
    }

    // Quantities are grouped by QuantityType and description, but units are not
    // included in the description.
    public String getQuantityDescription()
    {
        return getQuantityDescription(null, null);
    }
    public String getQuantityDescription(ProductData.JobDirections JobDirection)
    {
        return getQuantityDescription(JobDirection, null);
    }
    public String getQuantityDescription(ProductData.JobDirections JobDirection, String newDescription)
    {
        String result = "";

        HashMap<String, Double> quantities = new HashMap<>();
        // HashMap gives no order, so this list records each key when first seen to keep the output
        // in list order.
        List<String> orderedList = new ArrayList<String>();

        Iterator<ProductData> iterator = this.iterator();
        while(iterator.hasNext())
        {
            ProductData product = iterator.next();

            if (JobDirection == null || product.getJobDirection() == JobDirection)
            {
                double runningTotal = 0.0;
                String desc = product.ProductDesc;
                if (newDescription != null)
                {
                    // Only descriptions containing " - " are rewritten. The text before the first
                    // hyphen is kept, trailing space included, so "Sand - Bag" with "Tonne"
                    // becomes "Sand  - Tonne".
                    if (desc.contains(" - "))
                    {
                        String descParts[] = desc.split("-");
                        desc = descParts[0] + " - " + newDescription;
                    }
                }
                // The NUL separator keeps equal descriptions under different quantity types apart,
                // and it lets the split below recover the description.
                String key = product.QuantityType + '\0' + desc;
                if (quantities.containsKey(key))
                    runningTotal = quantities.get(key);
                else
                    orderedList.add(key);
                // A negative ActualQty means the requested amount is used: actual -1 with
                // requested 5 adds 5.
                runningTotal += (product.ActualQty >= 0) ? (double) product.ActualQty : (double) product.RequestedQty;
                quantities.put(key, runningTotal);
            }
        }
        // Any exception here ends the loop, and the text built so far is returned.
        try
        {
            Iterator<String> iterator2 = orderedList.iterator();
            while (iterator2.hasNext())
            {
                String key = iterator2.next();
                double quantity = quantities.get(key);
                // "0.##" drops trailing zeros and keeps at most two decimals: 3.0 gives "3", 2.5
                // gives "2.5", 1.234 gives "1.23".
                String qtyStr = (new DecimalFormat("0.##")).format(quantity);
                String description = key.split(String.valueOf('\0'), 2)[1];
                // A newline goes before every entry but the first, for example "3 x Sand\n2.5 x
                // Gravel".
                result = result + String.format("%s%s x %s",
                        Utils.stringHasValue(result) ? "\n" : "",
                        Utils.stringHasValue(qtyStr) ? qtyStr : "",
                        description
                );
            }
        }
        catch(Exception e)
        {
        }
        return result;
    }
}
