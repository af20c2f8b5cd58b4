/*
 * Shows a rating dialog: five stars sends the user to the app's store page, and any lower rating
 * opens an email chooser for feedback. The confirm button and the interested button both store a
 * true RATING flag in the private "native_daemon" preferences, log an analytics event and dismiss
 * the dialog. onCreate must load the preferences before onCreateView binds the views and installs
 * the listeners, because the click handlers write to them.
 */
package com.zenmelix.shou;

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
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import io.vec.util.AppInstallUtils;
import io.vec.util.DeviceUtil;

import tv.shou.android.R;

public class RatingFragment extends DialogFragment {

	/**
	 * Filled by ButterKnife in onCreateView and cleared by the generated binder's unbind.
	 */
	@Bind(android.R.id.content) TextView mContent;
	@Bind(R.id.ratingBar) RatingBar mRatingBar;
	@Bind(R.id.bn_confirm) View mConfirm;
	@Bind(R.id.bn_interested) View mInterested;

	private SharedPreferences preferences;
	private Context context;
	{
		context = getContext();
	}

	public static final RatingFragment newInstance() {
		return new RatingFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog has no frame and uses the light AppCompat dialog theme with its minimum
		// width.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

		// Mode 0 is private to this app.
		preferences = getActivity().getSharedPreferences("native_daemon", 0);
		context = getContext();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Only outside touches are ignored; cancelability itself is unchanged.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.fragment_rating, container);

		// Binding must come before setupListeners, which dereferences the bound fields.
		ButterKnife.bind(this, root);

		setupListeners();

		return root;
	}

	@Override
	public void onResume() {

		if (context != null) {
			Dialog dialog = getDialog();
			// Sizes the dialog window to its content rather than the theme's width.
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}

		super.onResume();
	}

	private void setupListeners() {

		mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float ratingValue, boolean fromUser) {

				// The confirm button is shown once any rating is picked.
				mConfirm.setVisibility(View.VISIBLE);

				// Only exactly five counts as good, so 4.5 shows the general text.
				if (ratingValue == 5.f) {
					mContent.setText(R.string.fragment_rating_good);
				} else {
					mContent.setText(R.string.fragment_rating_general);
				}
			}
		});

		mConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (mRatingBar.getRating() == 5.f) {

					// Targets this app's own package on the market URI scheme.
					final Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
					final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(goToMarket);

				} else {

					final Intent email_intent = new Intent(Intent.ACTION_SEND);
					email_intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"hello@support.example"});
					// The subject carries the installed version name, and the body starts with
					// blank lines followed by device details.
					email_intent.putExtra(Intent.EXTRA_SUBJECT, "Shou[" + AppInstallUtils.getVersionName(getActivity()) + "] feedback");
					email_intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n-----------------" + DeviceUtil.getDeviceInfo(getActivity()));
					email_intent.setType("message/rfc822");
					startActivity(Intent.createChooser(email_intent, getString(R.string.activity_screen_choose_email)));
				}

				// Remember that the rating dialog was answered
				preferences.edit().putBoolean("RATING", true).apply();
				// The rating is truncated to a long, so 3.5 is logged as 3.
				ShouApplication.trackEvent(getContext(), "Rating", "Rating continue", "RATING", (long)mRatingBar.getRating());

				dismiss();
			}
		});

		mInterested.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Remember that the rating dialog was answered, without a rating
				preferences.edit().putBoolean("RATING", true).apply();
				// No rating value is sent for this path.
				ShouApplication.trackEvent(getContext(), "Rating", "Rating interest", "RATING");

				dismiss();
			}
		});
	}
}
