package tv.shou.android.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class LifecycleFragment extends android.support.v7.preference.f_2 {

    /**
     * Every lifecycle callback below passes its event here, and lifecycle() is built from this
     * subject.
     */
    private final io.a.j.a_2<com.a.a.a.b_2> lifecycleSubject = io.a.j.a_2.h();

    public final <T> com.a.a.b_2<T> lifecycle() {
        return com.a.a.a.c_2.b(lifecycleSubject);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Setup events are passed after the super call, once that stage has finished.
        lifecycleSubject.a_(com.a.a.a.b_2.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.a_(com.a.a.a.b_2.CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.a_(com.a.a.a.b_2.CREATE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.a_(com.a.a.a.b_2.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.a_(com.a.a.a.b_2.RESUME);
    }

    @Override
    public void onPause() {
        // Teardown events are passed before the super call, so handlers run while the fragment and
        // its view still exist.
        lifecycleSubject.a_(com.a.a.a.b_2.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleSubject.a_(com.a.a.a.b_2.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.a_(com.a.a.a.b_2.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.a_(com.a.a.a.b_2.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.a_(com.a.a.a.b_2.DETACH);
        super.onDetach();
    }

}
