/*
 * Pairs a floating action button with a chronometer for the recording state. showRecording hides
 * the icon and runs the timer from a stored start time; hideRecording hides the timer and restores
 * the broadcast icon. Either may be called repeatedly, and the visibility checks limit the icon
 * swap to the first call.
 */
package tv.shou.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;

import tv.shou.android.R;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.util.DisplayUtils;

public class FloatingButton extends FrameLayout {
    private Chronometer timer;
    private FloatingActionButton fab;

    public FloatingButton(Context context) {
        this(context, null);
    }

    public FloatingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_floating_button, this);

        timer = (Chronometer) findViewById(R.id.chronometer);
        // Lifts the timer above the button, which has its own elevation, so the timer draws on
        // top.
        ViewCompat.setElevation(timer, (float) DisplayUtils.dpToPx(6.0f));

        fab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
    }

    public void setImageResource(int resId) {
        fab.setImageResource(resId);
    }

    public void hideRecording() {
        if (timer.getVisibility() == VISIBLE) {
            timer.setVisibility(View.GONE);
            setImageResource(R.drawable.ic_fab_broadcast_big);
        }

        // Runs even when the timer was already hidden.
        timer.stop();
    }

    public void showRecording(KeyValueStore keyValueStore) {
        if (timer.getVisibility() == View.GONE) {
            timer.setVisibility(View.VISIBLE);
            fab.setImageDrawable(null);
        }

        // Chronometer counts from a base on the elapsedRealtime clock, so the stored start must
        // use that clock; with no stored value the base is now and the count starts at zero.
        timer.setBase(keyValueStore.getLong("ScreenWorkService:RecordingStartedTime", SystemClock.elapsedRealtime()));
        timer.start();
    }

}
