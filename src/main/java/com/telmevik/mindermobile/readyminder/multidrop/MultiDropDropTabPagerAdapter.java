/*
 * Supplies the two tabs of a multi-drop drop screen. Position 0 is the delivery tab. Position 1 is
 * either the volumetric product tab or the product-and-notes tab, chosen by isLoadCellOrVolumetric
 * on the stored multi-drop data. setData keeps the parsed drop and multi-drop objects and forces a
 * rebuild, and instantiateItem then gives each fragment a fresh Bundle holding both. getItem,
 * getPageTitle and instantiateItem all make the same choice at position 1, so they must stay in
 * step.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.telmevik.mindermobile.readyminder.ReadyMinderDeliveryData;

class MultiDropDropTabPagerAdapter extends FragmentStatePagerAdapter {

    //region Variables
    private MultiDropData mMultiDropData;
    private ReadyMinderDeliveryData mDropData;

    //endregion

    //region constructor
    MultiDropDropTabPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    //endregion

    //region public void setData(Bundle bundle)
    public void setData(Bundle bundle) {
        // These keys match the ones getBundle writes and the tab fragments read.
        mDropData = bundle.getParcelable("dropData");
        mMultiDropData = bundle.getParcelable("multiDropData");
        // Because getItemPosition returns POSITION_NONE, this makes the pager discard both tabs
        // and create them again, so the new data reaches them and the tab type at position 1 can
        // change.
        notifyDataSetChanged();
    }
    //endregion

    //region private Bundle getBundle()
    private Bundle getBundle() {
        // A new Bundle is built on each call, so no two fragments share one container.
        Bundle bundle = new Bundle();
        bundle.putParcelable("dropData", mDropData);
        bundle.putParcelable("multiDropData", mMultiDropData);
        return bundle;
    }
    //endregion

    //region public Fragment getItem(int position)
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return MultiDropDropTab1Fragment.newInstance();
            case 1:
                // setData must have run before position 1 is created, because this reads
                // mMultiDropData.
                if (mMultiDropData.isLoadCellOrVolumetric()) return MultiDropDropVolumetricTab2Fragment.newInstance();
                else return MultiDropDropTab2Fragment.newInstance();
        }
        // getCount returns 2, so positions other than 0 and 1 are not requested.
        return null;
    }
    //endregion

    //region public CharSequence getPageTitle(int position)
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0: return "Delivery";
            case 1:
                if (mMultiDropData.isLoadCellOrVolumetric()) return "Product";
                else return "Product And Notes";
        }
        return " ";
    }
    //endregion

    //region public Object instantiateItem (ViewGroup container, int position)
    @NonNull
    @Override
    public Object instantiateItem (@NonNull ViewGroup container, int position) {
        // The superclass returns an existing or restored fragment, or one from getItem. Data is
        // pushed here rather than in getItem, so restored fragments receive it too.
        Object obj = super.instantiateItem(container, position);
        if (obj != null) {
            Bundle bundle = getBundle();
            if (position == 0) {
                ((MultiDropDropTab1Fragment) obj).populateData(bundle);
            } else if (position == 1) {
                // The cast below holds only while this test gives the same answer it gave when
                // getItem built the fragment.
                if (mMultiDropData.isLoadCellOrVolumetric()) {
                    ((MultiDropDropVolumetricTab2Fragment) obj).populateData(bundle);
                } else {
                    ((MultiDropDropTab2Fragment) obj).populateData(bundle);
                }
            }
        }
        return obj;
    }
    //endregion

    // region public int getCount()
    @Override public int getCount() {
        return 2;
    }
    //endregion

    // region public int getItemPosition(Object object)
    @Override public int getItemPosition(Object object){
        // Reporting every fragment as no longer present makes notifyDataSetChanged rebuild them
        // all.
        return POSITION_NONE;
    }
    // endregion

}
