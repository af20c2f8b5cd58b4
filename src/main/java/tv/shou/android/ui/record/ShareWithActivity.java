/*
 * Lets the user pick who can see a broadcast (everyone, only themselves, or a chosen set of
 * friends) and returns that choice to the calling fragment. A caller starts the activity with
 * launch, passing the current friend ids and a type code. The fragment reads both from the intent
 * in onCreate and checks the matching radio row. Picking public or only-me reports type 0 or 1
 * through onChecked and finishes. Picking friends opens ShareWithFriendsActivity, and its OK
 * result is forwarded with type 2. Request code 1 is used for both hops.
 */
package tv.shou.android.ui.record;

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

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Locale;

import tv.shou.android.R;
import tv.shou.android.base.BackHandlingFragment;
import tv.shou.android.base.SingleFragmentActivity;
import tv.shou.android.widget.ShareWithItem;

public class ShareWithActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return ShareWithFragment.newInstance();
    }

    /**
     * data may be null, and then no "data" extra is put, so the fragment treats the friend list as
     * absent. The result returns to the given fragment's onActivityResult with request code 1.
     */
    public static void launch(Fragment fragment, ArrayList<String> data, int type) {
        Intent intent = new Intent(fragment.getContext(), ShareWithActivity.class);
        if (data != null) {
            intent.putStringArrayListExtra("data", data);
        }

        intent.putExtra("type", type);
        fragment.startActivityForResult(intent, 1);
    }

    public static class ShareWithFragment extends BackHandlingFragment implements View.OnClickListener, ShareWithItem.OnCheckedListener {
        @BindView(R.id.share_public) ShareWithItem mSharePublic;
        @BindView(R.id.share_me) ShareWithItem mShareMe;
        @BindView(R.id.share_friends) ShareWithItem mShareFriends;

        private ArrayList<String> dataList;
        private int shareType;
        private View rootView;

        public static Fragment newInstance() {
            return new ShareWithFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Both extras are read once here. dataList stays null when no list was passed, and
            // shareType falls back to 0, the public choice, when the intent has no type.
            dataList = getActivity().getIntent().getStringArrayListExtra("data");
            shareType = getActivity().getIntent().getIntExtra("type", 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_share_with, container, false);

            // Binding must come before initViews, which dereferences the three bound rows.
            ButterKnife.bind(this, rootView);

            initViews();

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // When friend ids were passed in, an indefinite snackbar (duration -2) shows how many
            // there are. Its action reopens the friend picker with the same list.
            if (dataList != null) {
                Snackbar snackbar = Snackbar.make(rootView, getString(R.string.fragment_share_with_friends_tips, dataList.size()), -2).setAction(R.string.fragment_share_with_friends_change, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShareWithFriendsActivity.launch(ShareWithFragment.this, dataList);
                    }
                });
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();

            }
        }

        private void initViews() {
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

            // shareType picks the starting radio. 1 checks only-me. 2 checks friends and appends
            // the count, so 3 ids gives "Title (3)". Any other value, including 0, checks public.
            // Case 2 relies on dataList being non-null.
            switch (shareType) {
                case 1:
                    mShareMe.setRadioChecked(true);
                    break;
                case 2:
                    mShareFriends.setRadioChecked(true);
                    mShareFriends.setTitle(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.fragment_share_with_friends_title), dataList.size()));
                    break;
                default:
                    mSharePublic.setRadioChecked(true);
                    break;
            }

            // Check listeners are attached only after the starting radio is set, so that initial
            // check cannot reach onChecked. The friends row gets no check listener, because its
            // choice completes through onActivityResult instead.
            mSharePublic.setOnCheckedChangeListener(this);
            mShareMe.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View view) {
            // All three rows are cleared before the tapped one is checked, leaving just that one
            // selected. The friends row also opens the picker, whose outcome arrives in
            // onActivityResult.
            clearRadioChecks();

            switch (view.getId()) {
                case R.id.share_public:
                    mSharePublic.setRadioChecked(true);
                    break;
                case R.id.share_me:
                    mShareMe.setRadioChecked(true);
                    break;
                case R.id.share_friends:
                    mShareFriends.setRadioChecked(true);
                    ShareWithFriendsActivity.launch(this, dataList);
                    break;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // An OK result from the friend picker already carries the selected ids. Type 2 is
            // added, and the whole intent becomes this activity's result.
            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    data.putExtra("type", 2);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    // On cancel with no earlier friend list, the radio moves back from friends: to
                    // public when shareType is 0, otherwise to only-me. The check listener is
                    // detached around the check so restoring the row does not report a choice and
                    // finish. With an earlier list, the rows stay as they are.
                    if (dataList == null) {
                        if (shareType == 0) {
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
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        public void clearRadioChecks() {
            mSharePublic.setRadioChecked(false);
            mShareMe.setRadioChecked(false);
            mShareFriends.setRadioChecked(false);
        }

        @Override
        public void onChecked(int viewId, boolean checked) {
            if (!checked) {
                return;
            }

            Intent data = new Intent();
            switch (viewId) {
                case R.id.share_public:
                    data.putExtra("type", 0);
                    break;
                case R.id.share_me:
                    data.putExtra("type", 1);
                    break;
            }

            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }
}
