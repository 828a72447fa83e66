/*
 * Feeds a two-page view pager with a delivery tab and a product tab, both filled from one shared
 * delivery record. setDelivery stores the record and notifies the pager. Because getItemPosition
 * reports every page as gone, the pager rebuilds its pages. instantiateItem then builds a string
 * bundle for each page's position with getBundle and pushes it into that fragment through
 * populateData. With no record, the pages get blank strings, and page titles come from string
 * resources read through the context.
 */
package com.telmevik.mindermobile.readyminder;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

public class ReadyMinderTabPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Used only to look up the tab titles in getPageTitle.
     */
    private Context             context;
    /**
     * Record that both page bundles are read from; null means the pages are filled with blanks.
     */
    private ReadyMinderDeliveryData delivery;

    public ReadyMinderTabPagerAdapter(FragmentManager fm, Context context)
    {
        super(fm);
        this.context = context;
    }


    /**
     * Notifying after the assignment makes the pager discard and re-create its pages, so the new
     * values reach both fragments through instantiateItem.
     */
    public void setDelivery(ReadyMinderDeliveryData delivery)
    {
        this.delivery = delivery;
        notifyDataSetChanged();
    }


    /**
     * Only drops the reference without notifying, so pages already shown keep their values until
     * the pager instantiates them again and they receive blank bundles.
     */
    public void clearDelivery()
    {
        delivery = null;
    }


    /**
     * Returns null for any position other than 0 or 1, and the keys written here must match the
     * keys the fragments read back.
     */
    private Bundle getBundle(int position)
    {
        Bundle result = null;
        switch (position) {
            case 0:
                result = new Bundle();
                if (delivery == null) {
                    result.putString("customerName", "");
                    result.putString("siteAddress", "");
                    result.putString("productDescription", "");
                    result.putString("siteContact", "");
                    result.putString("siteTelephone", "");
                    result.putString("ticketNumber", "");
                    result.putString("deliveryNotes", "");
                } else {
                    result.putString("customerName", delivery.CustomerAccountName);
                    result.putString("siteAddress", delivery.getSiteAddressIncludingPostcode());
                    result.putString("productDescription", delivery.Product);
                    result.putString("siteContact", delivery.SiteContact);
                    result.putString("siteTelephone", delivery.SiteTelNum);
                    // emptyIfNull gives trim a non-null string, so a record with no drop notes
                    // yields "" rather than a failure.
                    result.putString("ticketNumber", Utils.emptyIfNull(delivery.TicketNum));
                    result.putString("deliveryNotes", Utils.emptyIfNull(delivery.DropNotes).trim());
                }
                break;
            case 1:
                result = new Bundle();
                // With no record, itemType is stored as a string, so Bundle.getInt on it yields 0
                // and the product tab's switch matches neither 1 nor 6, leaving its rows as
                // inflated.
                if (delivery == null) {
                    result.putString("qtyThisLoad", "");
                    result.putString("qtyCumulative", "");
                    result.putString("qtyOrdered", "");
                    result.putString("grade", "");
                    result.putString("aggregateType", "");
                    result.putString("aggregateSize", "");
                    result.putString("cementType", "");
                    result.putString("mixType", "");
                    result.putString("slumpClass", "");
                    result.putString("slump", "");
                    result.putString("mcc", "");
                    result.putString("custCementContent", "");
                    result.putString("maxWcr", "");
                    result.putString("amtBelowDesignWc", "");
                    result.putString("actualWcRatio", "");
                    result.putString("itemType", "");
                } else {
                    result.putString("qtyThisLoad", delivery.QtyThisLoad);
                    result.putString("qtyCumulative", delivery.QtyCumulative);
                    result.putString("qtyOrdered", delivery.QtyOrdered);
                    result.putString("grade", delivery.Grade);
                    result.putString("aggregateType", delivery.AggregateType);
                    result.putString("aggregateSize", delivery.AggregateSize);
                    result.putString("cementType", delivery.CementType);
                    result.putString("mixType", delivery.MixType);
                    result.putString("slumpClass", delivery.SlumpClass);
                    result.putString("slump", delivery.Slump);
                    result.putString("mcc", delivery.MCC);
                    result.putString("custCementContent", delivery.CustCementContent);
                    result.putString("maxWcr", delivery.MaxWCR);
                    result.putString("amtBelowDesignWc", delivery.AmtBelowDesignWC);
                    result.putString("actualWcRatio", delivery.ActualWCRatio);
                    // The design chemical and four admixture keys are written only when a record
                    // exists; when they are absent, getString on the product tab returns null.
                    result.putString("designChemical", delivery.DesignChemical);
                    result.putString("admix1", delivery.Admix1);
                    result.putString("admix2", delivery.Admix2);
                    result.putString("admix3", delivery.Admix3);
                    result.putString("admix4", delivery.Admix4);
                    // Stored as an int, because the product tab switches on it to decide which
                    // rows to show.
                    result.putInt("itemType", delivery.ItemType);
                }
            default:
                break;
        }

        return result;
    }


    /**
     * The base class calls this when it needs a new fragment for a position; the fragment starts
     * empty and only gets data in instantiateItem.
     */
    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = ReadyMinderTabDeliveryFragment.newInstance();
                break;
            case 1:
                fragment = ReadyMinderTabProductFragment.newInstance();
                break;
            default:
                break;
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // A single space is returned for positions outside 0 and 1.
        CharSequence result = " ";

        switch (position) {
            case 0:
                result = context.getString(R.string.tabNameDelivery);
                break;
            case 1:
                result = context.getString(R.string.tabNameProduct);
                break;
        }

        return result;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // super returns the fragment for this position, building it through getItem when needed.
        // Populating afterwards gives both new and reused fragments the current record. The casts
        // rely on getItem mapping position 0 to the delivery fragment and position 1 to the
        // product fragment.
        Object object = super.instantiateItem(container, position);
        if (object != null) {
            Bundle bundle = getBundle(position);
            if (position == 0) {
                ((ReadyMinderTabDeliveryFragment)object).populateData(bundle);
            }
            else if (position == 1) {
                ((ReadyMinderTabProductFragment)object).populateData(bundle);
            }
        }

        return object;
    }

    @Override
    public int getCount()
    {
        // Must stay in step with the cases handled in getItem, getPageTitle and getBundle.
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes every notifyDataSetChanged drop and re-create all pages,
        // which is how setDelivery pushes fresh bundles into them.
        return POSITION_NONE;
    }

}
