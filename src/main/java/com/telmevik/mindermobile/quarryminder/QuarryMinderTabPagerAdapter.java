/*
 * Supplies the tabs for one delivery: a pickup tab and a dropoff tab, or only the first tab for
 * daywork or delivery-run jobs. setDelivery must be called before the pager asks for counts, items
 * or titles, because those methods read the delivery directly. Each time a tab is instantiated it
 * receives a fresh Bundle holding the delivery under "delivery".
 */
package com.telmevik.mindermobile.quarryminder;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

class QuarryMinderTabPagerAdapter extends FragmentStatePagerAdapter {

    private QuarryMinderDeliveryData delivery;

    QuarryMinderTabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setDelivery(QuarryMinderDeliveryData delivery) {
        this.delivery = delivery;
        notifyDataSetChanged();
    }

    private Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("delivery", this.delivery);
        return bundle;
    }

    @Override
    public Fragment getItem(int position) {

        // Daywork and delivery-run jobs only have the first tab
        if((delivery.isDaywork() || delivery.isInADeliveryRun()) && position !=0)
            return null;

        switch (position) {
            case 0:
                return QuarryMinderTabPickupFragment.newInstance();
            case 1:
                return QuarryMinderTabDropoffFragment.newInstance();

        }
        return null;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                // Title order: daywork first, then skip job, then delivery run, else "Pickup".
                return delivery.isDaywork() ? "Daywork Site" :
                        (delivery.isSkipJob() ? "Job Details" :
                                delivery.isInADeliveryRun() ? "Delivery Details" :"Pickup");
            case 1:
                return "Dropoff";
        }
        return " ";
    }
    @Override
    public int getCount() {
        // Must agree with getItem, which returns null for any position past 0 on single-tab jobs.
        return (delivery.isDaywork() || delivery.isInADeliveryRun()) ? 1 : 2;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Runs whenever the pager builds or reuses a page, so both new and restored tabs receive
        // the current delivery.
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        if(createdFragment!=null) {
            Bundle bundle = getBundle();
            if (position==0) {
                ((QuarryMinderTabPickupFragment) createdFragment).populateData(bundle);
            } else if(position==1) {
                ((QuarryMinderTabDropoffFragment) createdFragment).populateData(bundle);
            }
        }
        return createdFragment;
    }
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged in
        // setDelivery, so the tabs and tab count follow the latest delivery.
        return POSITION_NONE;
    }
}
