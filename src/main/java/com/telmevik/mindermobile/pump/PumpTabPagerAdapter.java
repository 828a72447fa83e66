/*
 * Supplies a single "Job Details" page showing the current delivery. setDelivery stores the
 * delivery and calls notifyDataSetChanged. Because getItemPosition reports every page as gone, the
 * pager then rebuilds the page, and instantiateItem passes it a fresh bundle.
 */
package com.telmevik.mindermobile.pump;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

class PumpTabPagerAdapter extends FragmentStatePagerAdapter {
    /** Delivery to be displayed in the tabs */
    private PumpDeliveryData delivery;

    PumpTabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /** Store the data to be displayed to the user */
    public void setDelivery(PumpDeliveryData delivery) {
        this.delivery = delivery;

        notifyDataSetChanged();
    }

    private Bundle getBundle() {
        Bundle bundle = new Bundle();
        // This key must match the one refreshData reads in PumpTabJobFragment.
        bundle.putParcelable("delivery", delivery);

        return bundle;
    }

    @Override
    public Fragment getItem(int position) {
        // Only position 0 yields a fragment, and getCount of 1 keeps the pager from asking for any
        // other.
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = PumpTabJobFragment.newInstance();
                break;
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return an existing fragment without calling getItem, so data is
        // pushed here on every instantiation.
        Object object = super.instantiateItem(container, position);

        if (object != null) {
            Bundle bundle = getBundle();

            switch (position) {
                case 0:
                    ((PumpTabJobFragment) object).populateData(bundle);
                    break;
            }
        }

        return object;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = " ";

        switch (position) {
            case 0:
                title = "Job Details";
                break;
        }

        return title;
    }
}
