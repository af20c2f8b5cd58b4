/*
 * Back-handling fragment that stays registered on the shared bus from onCreate until onDestroy, so
 * it also receives events while stopped.
 */
package tv.shou.android.base;

import android.os.Bundle;

import tv.shou.android.events.BusHolder;

public class EventBusLifecycleFragment extends BackHandlingFragment {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusHolder.getBus().register(this);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        BusHolder.getBus().unregister(this);
    }
}
