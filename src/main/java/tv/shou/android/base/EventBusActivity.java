/*
 * Activity that is registered on the shared event bus only while started, from onStart until
 * onStop.
 */
package tv.shou.android.base;

import tv.shou.android.events.BusHolder;

public class EventBusActivity extends ToolbarActivity {

    @Override protected void onStart() {
        super.onStart();
        BusHolder.getBus().register(this);
    }

    @Override protected void onStop() {
        super.onStop();
        BusHolder.getBus().unregister(this);
    }

}
