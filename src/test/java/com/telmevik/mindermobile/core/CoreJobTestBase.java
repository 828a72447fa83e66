package com.telmevik.mindermobile.core;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.R;

/** Steps the core job tests share: opening a delivery from a product's list, reading the status panel's icons. */
abstract class CoreJobTestBase extends AppTestBase {

    /** Taps the first delivery of the product's delivery list shown in the given view. */
    protected void openFirstDelivery(View listScreen) {
        ListView deliveries = listScreen.findViewById(R.id.deliveryList);
        waitFor("the deliveries", () -> deliveries.getAdapter() != null && deliveries.getAdapter().getCount() > 0);
        deliveries.performItemClick(null, 0, 0);
        idle();
    }

    /** The drawable resource an icon of the status panel shows. */
    protected int icon(int viewId) {
        return shadowOf(((ImageView) view(viewId)).getDrawable()).getCreatedFromResId();
    }
}
