/*
 * Back-handling fragment registered on the shared event bus only while started, between onStart
 * and onStop.
 */
package tv.shou.android.base;

import tv.shou.android.events.BusHolder;

public class EventBusFragment extends BackHandlingFragment {

    @Override public void onStart() {
        super.onStart();
        BusHolder.getBus().register(this);
    }

    @Override public void onStop() {
        super.onStop();
        BusHolder.getBus().unregister(this);
    }

}
