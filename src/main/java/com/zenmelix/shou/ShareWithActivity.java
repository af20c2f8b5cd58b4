/*
 * Lets the user choose who a broadcast is shared with (public, only me, or selected friends) and
 * returns that choice to the calling fragment as an activity result. The caller's start passes the
 * current friend ids and type, which the fragment reads in onCreate and uses to pre-check one
 * option. Choosing public or only me ends with a result carrying type 0 or 1 from
 * onCheckedChanged. Choosing friends opens the friend picker, whose OK result is forwarded with
 * type 2 and the picked ids, while a cancelled picker restores the earlier option.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.base.SingleFragmentActivity;

import io.vec.util.widget.ShareWithItem;

import java.util.ArrayList;

import tv.shou.android.R;

public class ShareWithActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return ShareWithFragment.newInstance();
    }

    /**
     * Extras: "data" holds the friend ids and is left out when ids is null, and "type" holds the
     * current choice; request code 1 routes the result to the caller's onActivityResult.
     */
    public static void start(final Fragment fragment, ArrayList<String> ids, int shareType) {
        Intent intent = new Intent(fragment.getContext(), ShareWithActivity.class);
        if (ids != null) {
            intent.putStringArrayListExtra("data", ids);
        }
        intent.putExtra("type", shareType);
        fragment.startActivityForResult(intent, 1);
    }


    public static class ShareWithFragment extends BaseFragment implements View.OnClickListener,
            ShareWithItem.OnCheckedChangeListener {

        @Bind(R.id.share_public)
        ShareWithItem mSharePublic;
        @Bind(R.id.share_me)
        ShareWithItem mShareMe;
        @Bind(R.id.share_friends)
        ShareWithItem mShareFriends;

        private View rootView;

        /**
         * Null when the caller passed no ids; a non-null list drives the friends snackbar and the
         * count in the friends title.
         */
        private ArrayList<String> sharedIds;
        /**
         * Defaults to 0, the public option, when the intent has no "type" extra.
         */
        private int shareType;

        public static Fragment newInstance() {
            return new ShareWithFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sharedIds = getActivity().getIntent().getStringArrayListExtra("data");
            shareType = getActivity().getIntent().getIntExtra("type", 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_share_with, container, false);
            // Binding must come before setupOptions, which uses the bound fields.
            ButterKnife.bind(this, rootView);
            setupOptions();
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Shown on every resume while a friend list exists; its action reopens the picker with
            // the same ids, and that result arrives in onActivityResult with request code 1.
            if (sharedIds != null) {
                Snackbar snackbar = Snackbar.make(rootView,
                        getString(R.string.fragment_share_with_friends_tips, sharedIds.size()),
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.fragment_share_with_friends_change, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareWithFriendsActivity.start(ShareWithFragment.this, sharedIds);
                    }
                });
                ((TextView) snackbar.a().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                snackbar.b();
            }
        }

        private void setupOptions() {
            mSharePublic.setIcon(R.drawable.ic_share_broadcast_public);
            mSharePublic.setTitle(R.string.fragment_share_with_public_title);
            mSharePublic.setSummary(R.string.fragment_share_with_public_summary);
            mSharePublic.setOnClickListener(this);

            mShareMe.setIcon(R.drawable.ic_share_broadcast_me);
            mShareMe.setTitle(R.string.fragment_share_with_only_me_title);
            mShareMe.setSummary(R.string.fragment_share_with_only_me_summary);
            mShareMe.setOnClickListener(this);

            mShareFriends.setIcon(R.drawable.ic_share_broadcast_friends);
            mShareFriends.setTitle(R.string.fragment_share_with_friends_title);
            mShareFriends.setSummary(R.string.fragment_share_with_friends_summary);
            mShareFriends.setOnClickListener(this);

            // 0 = public, 1 = only me, 2 = friends
            switch (shareType) {
                case 2:
                    mShareFriends.setRadioChecked(true);
                    // With three shared ids, the title becomes the friends title followed by "
                    // (3)".
                    mShareFriends.setTitle(
                            String.format("%s (%d)",
                                    getString(R.string.fragment_share_with_friends_title), sharedIds.size()));
                    break;
                case 1:
                    mShareMe.setRadioChecked(true);
                    break;
                default:
                    mSharePublic.setRadioChecked(true);
                    break;
            }

            // Registered only after the initial check above, so that check cannot reach
            // onCheckedChanged through them; the friends item gets no such listener and is handled
            // only in onClick.
            mSharePublic.setOnCheckedChangeListener(this);
            mShareMe.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // Unchecks all three first so only the clicked item stays checked; onClick itself sets
            // no result, so leaving for public or only me goes through onCheckedChanged.
            clearRadioChecks();
            switch (v.getId()) {
                case R.id.share_public:
                    mSharePublic.setRadioChecked(true);
                    break;
                case R.id.share_me:
                    mShareMe.setRadioChecked(true);
                    break;
                case R.id.share_friends:
                    mShareFriends.setRadioChecked(true);
                    // Request code 1 comes back to onActivityResult below, which either forwards
                    // the picked ids or restores the earlier option.
                    ShareWithFriendsActivity.start(this, sharedIds);
                    break;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker's intent carries the picked ids under "data"; type 2 is added so
                    // the caller can tell a friends result from types 0 and 1.
                    data.putExtra("type", 2);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else if (this.sharedIds == null){
                    if (shareType == 0) {
                        // The listener is detached while re-checking so onCheckedChanged cannot
                        // run, set a result and finish the activity; it is then reattached for
                        // later choices.
                        mSharePublic.setOnCheckedChangeListener(null);
                        mSharePublic.setRadioChecked(true);
                        mSharePublic.setOnCheckedChangeListener(this);
                    } else {
                        mShareMe.setOnCheckedChangeListener(null);
                        mShareMe.setRadioChecked(true);
                        mShareMe.setOnCheckedChangeListener(this);
                    }
                    mShareFriends.setRadioChecked(false);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Unchecking does not disturb onCheckedChanged, which acts only when isChecked is true.
         */
        public void clearRadioChecks() {
            mSharePublic.setRadioChecked(false);
            mShareMe.setRadioChecked(false);
            mShareFriends.setRadioChecked(false);
        }

        @Override
        public void onCheckedChanged(int viewId, boolean isChecked) {
            // Maps public to type 0 and only me to type 1, then returns RESULT_OK and finishes;
            // friends never arrives here because no checked listener is set on it.
            if (isChecked) {
                Intent intent = new Intent();
                switch (viewId) {
                    case R.id.share_public:
                        intent.putExtra("type", 0);
                        break;
                    case R.id.share_me:
                        intent.putExtra("type", 1);
                        break;
                }
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }

    }
}
