/*
 * A preference fragment that republishes each of its own lifecycle callbacks as an event on a
 * BehaviorSubject, so Rx streams can be bound to the fragment and ended at a matching later event.
 * Callbacks on the way up call super first and then emit. Callbacks on the way down emit first and
 * then call super, so subscribers hear of teardown before the superclass does it. Subclasses get
 * the binding through lifecycle().
 */
package tv.shou.android.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class LifecycleFragment extends android.support.v7.preference.PreferenceFragmentCompat {

    /**
     * A BehaviorSubject replays its latest event to each new subscriber, so a transformer made
     * mid-lifecycle still learns the current stage.
     */
    private final io.reactivex.subjects.BehaviorSubject<com.trello.rxlifecycle2.android.FragmentEvent> lifecycleSubject = io.reactivex.subjects.BehaviorSubject.create();

    public final <T> com.trello.rxlifecycle2.LifecycleTransformer<T> lifecycle() {
        // The transformer completes the upstream at the event that pairs with the latest one seen;
        // for example, a stream bound after RESUME ends at PAUSE, and one bound after CREATE ends
        // at DESTROY.
        return com.trello.rxlifecycle2.android.RxLifecycleAndroid.bindFragment(lifecycleSubject);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lifecycleSubject.onNext(com.trello.rxlifecycle2.android.FragmentEvent.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(com.trello.rxlifecycle2.android.FragmentEvent.CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.onNext(com.trello.rxlifecycle2.android.FragmentEvent.CREATE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(com.trello.rxlifecycle2.android.FragmentEvent.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.onNext(com.trello.rxlifecycle2.android.FragmentEvent.RESUME);
    }

    @Override
    public void onPause() {
        // Emitting before super.onPause lets streams bound at RESUME finish while the fragment is
        // still in its resumed state.
        lifecycleSubject.onNext(com.trello.rxlifecycle2.android.FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(com.trello.rxlifecycle2.android.FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.onNext(com.trello.rxlifecycle2.android.FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(com.trello.rxlifecycle2.android.FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.onNext(com.trello.rxlifecycle2.android.FragmentEvent.DETACH);
        super.onDetach();
    }

}
