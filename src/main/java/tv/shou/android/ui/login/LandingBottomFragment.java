/*
 * Shows a bottom-anchored dialog listing the sign-in options that the landing screen does not show
 * as buttons, plus email sign-in. Its inner adapter builds the list from the device language,
 * tablet status and Play services availability, storing each option's string resource id. A click
 * turns that id back into a LandingActivity.handleButtonClick call or opens email sign-in, then
 * closes the dialog, so the hosting activity must be a LandingActivity.
 */
package tv.shou.android.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.vec.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.shou.android.R;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.SystemUtils;

public class LandingBottomFragment extends AppCompatDialogFragment {

    public static LandingBottomFragment newInstance() {
        return new LandingBottomFragment();
    }

    @BindView(android.R.id.list)
    ListView mListView;

    @Override
    public void onStart() {
        super.onStart();
        // Large screens get a fixed width of 480 dp; other screens use the full width. In both
        // cases the height wraps the list.
        if (DeviceUtils.isLargeScreen(getContext())) {
            getDialog().getWindow().setLayout(DisplayUtils.dpToPx(480.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is created, so the frameless bottom-sheet theme
        // applies to it.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Shou_BottomSheet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_landing, container, false);
        ButterKnife.bind(this, root);

        // Anchors the dialog window to the bottom edge, centered horizontally.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        getDialog().getWindow().setAttributes(params);

        mListView.setAdapter(new SignInOptionsAdapter(getActivity()));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id is the option's string resource id, as returned by getItemId, so it
                // can be matched against the resource constants.
                switch ((int) id) {
                    case R.string.activity_landing_facebook:
                        ((LandingActivity) getActivity()).handleButtonClick(R.id.landing_sign_in_facebook);
                        break;
                    case R.string.activity_landing_twitter:
                        ((LandingActivity) getActivity()).handleButtonClick(R.id.landing_sign_in_twitter);
                        break;
                    case R.string.activity_landing_google:
                        ((LandingActivity) getActivity()).handleButtonClick(android.R.id.button1);
                        break;
                    case R.string.activity_landing_vk:
                        ((LandingActivity) getActivity()).handleButtonClick(R.id.landing_sign_in_vk);
                        break;
                    case R.string.activity_landing_sign_in_email:
                        // Email sign-in is the only option that opens AccountActivity directly
                        // instead of going through the landing activity.
                        AccountActivity.openSignIn(getActivity());
                }

                // The dialog closes after every click, whichever option was chosen.
                dismiss();
            }
        });

        return root;
    }

    /**
     * Holds the option list as string resource ids. The same id labels the row and identifies the
     * click.
     */
    private class SignInOptionsAdapter extends BaseAdapter {

        private List<Integer> options = new ArrayList<>();
        private Context context;

        public SignInOptionsAdapter(Context context) {
            this.context = context;

            boolean isRussian = TextUtils.equals(Locale.getDefault().getLanguage(), "ru");

            // Email is always offered, and always first.
            options.add(R.string.activity_landing_sign_in_email);

            // Facebook is listed only on a Russian phone, which is exactly where the landing
            // screen hides its Facebook button.
            if (!SystemUtils.isTablet(getActivity()) && isRussian) {
                options.add(R.string.activity_landing_facebook);
            }

            //Google
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                options.add(R.string.activity_landing_google);
            }

            //Twitter
            if (!SystemUtils.isTablet(getActivity()) || isRussian) {
                options.add(R.string.activity_landing_twitter);
            }

            // VK is listed only outside Russian, since the landing screen shows a VK button only
            // for Russian.
            if (!isRussian) {
                options.add(R.string.activity_landing_vk);
            }

        }

        @Override
        public int getCount() {
            return options.size();
        }

        /**
         * Returns null for every position, so click handling relies on the item id rather than the
         * item.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return options.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.landing_list_item, parent, false);
            }

            // The row layout's root is expected to be a TextView; recycled rows are reused and
            // only their text is reset.
            TextView textView = (TextView) convertView;
            textView.setText(options.get(position));

            return textView;
        }
    }
}
