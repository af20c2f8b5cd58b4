/*
 * A rating dialog that reveals its confirm button once a star value is picked and adjusts its
 * message to that value. On confirm, five stars opens the store page for this package and anything
 * lower opens an email chooser with version and device details. Confirm and the "interested"
 * button both store RATING=true in the "native_daemon" preferences and then dismiss.
 * `ScreenActivity` reads that same flag before offering the dialog again.
 */
package tv.shou.android.ui.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.vec.util.DeviceInfo;
import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.util.AppUtils;

public class RatingFragment extends DialogFragment {

    /**
     * These fields are assigned by `RatingFragment_ViewBinding` when `ButterKnife.bind` runs in
     * `onCreateView`, so they stay package-visible and are null before that.
     */
    @BindView(R.id.ratingBar)
    RatingBar mRatingBar;
    @BindView(R.id.bn_confirm)
    View mConfirm;
    @BindView(R.id.bn_interested)
    View mInterested;
    @BindView(android.R.id.content)
    TextView mContent;

    /**
     * This is the same "native_daemon" preferences file that `ScreenActivity` uses for RATING and
     * INSTALL_TIME.
     */
    private SharedPreferences preferences;

    public static final RatingFragment newInstance() {
        final RatingFragment fragment = new RatingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        preferences = getActivity().getSharedPreferences("native_daemon", Context.MODE_PRIVATE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog do not close it, so the RATING flag is written through one of
        // the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For a dialog the container is usually null, in which case `inflate` returns the inflated
        // layout root itself.
        final View view = inflater.inflate(R.layout.fragment_rating, container);
        // Binding has to come before `setupListeners`, which dereferences the bound fields.
        ButterKnife.bind(this, view);
        setupListeners();
        return view;
    }


    @Override
    public void onResume() {
        // Sizes the dialog window to its content each time it resumes, skipping this when the
        // fragment is detached from a context.
        if (getContext() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    private void setupListeners() {
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Any rating change shows confirm, including one made from code, since `fromUser`
                // is not checked.
                mConfirm.setVisibility(View.VISIBLE);
                // This is an exact float comparison, so 4.5 or 4 both get the general text and
                // only a full 5 gets the good one.
                if (rating == 5) {
                    mContent.setText(R.string.fragment_rating_good);
                } else {
                    mContent.setText(R.string.fragment_rating_general);
                }
            }
        });

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShouApplication.logEventWithString(getContext(), "app_rate", "rate",
                        String.valueOf(mRatingBar.getRating()));
                if (mRatingBar.getRating() == 5) {
                    Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK lets the store app open in its own task.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToMarket);
                } else {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    // `EXTRA_EMAIL` takes an array of addresses.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Shou[" + AppUtils.getVersionName(getActivity()) + "]" + " feedback");
                    // Blank lines come before the separator so the user can type above the
                    // appended device description.
                    intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n-----------------" + DeviceInfo.describe(getActivity()));
                    // The message/rfc822 type narrows the chooser to email apps.
                    intent.setType("message/rfc822");
                    startActivity(Intent.createChooser(intent, getString(R.string.activity_screen_choose_email)));
                }
                // The flag is written after the intent is started; `apply` saves it
                // asynchronously.
                preferences.edit().putBoolean("RATING", true).apply();
                dismiss();
            }
        });

        mInterested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferences.edit().putBoolean("RATING", true).apply();
                dismiss();
            }
        });
    }
}
