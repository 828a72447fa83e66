package com.telmevik.mindermobile.core;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.R;

import java.util.function.BooleanSupplier;

/** Steps the core job tests share: opening a delivery from a product's list, finding a dialog, waiting for uploads. */
abstract class CoreJobTestBase extends AppTestBase {

    /** Taps the first delivery of the product's delivery list shown in the given view. */
    protected void openFirstDelivery(View listScreen) {
        ListView deliveries = listScreen.findViewById(R.id.deliveryList);
        waitFor("the deliveries", () -> deliveries.getAdapter() != null && deliveries.getAdapter().getCount() > 0);
        deliveries.performItemClick(null, 0, 0);
        idle();
    }

    protected <T extends Fragment> T dialogFragment(Class<T> type) {
        waitFor(type.getSimpleName(), () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(type::isInstance));
        return type.cast(activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get());
    }

    /** Asks the data service for a pass now and again (a pass may be busy or early) until the condition holds. */
    protected void uploadUntil(String what, BooleanSupplier uploaded) {
        long[] next = {0};
        waitFor(what, () -> {
            if (uploaded.getAsBoolean()) return true;
            if (System.currentTimeMillis() > next[0]) {
                activity.triggerBackgroundDataRefresh();
                next[0] = System.currentTimeMillis() + 1000;
            }
            return false;
        });
    }

    /** The drawable resource an icon of the status panel shows. */
    protected int icon(int viewId) {
        return shadowOf(((ImageView) view(viewId)).getDrawable()).getCreatedFromResId();
    }
}
