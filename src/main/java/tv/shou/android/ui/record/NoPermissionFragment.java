/*
 * Shows a title and a clickable link when broadcasting cannot proceed. On Lollipop and later both
 * texts are replaced with screen-capture permission wording, and the link asks the hosting
 * RecordActivity to relaunch. On older versions the layout's own texts stay, and the link opens
 * the URL in the how_to_broadcast string. onCreateView and linkClick use the same version check,
 * keeping the text and the action in step.
 */
package tv.shou.android.ui.record;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import tv.shou.android.R;
import tv.shou.android.util.SystemUtils;

public class NoPermissionFragment extends Fragment {
    @BindView(R.id.title)
    TextView mTitleView;
    @BindView(R.id.link)
    TextView mLinkView;

    public NoPermissionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_permission, container, false);
        ButterKnife.bind(this, view);
        if(SystemUtils.isAtLeastLollipop()){
            mTitleView.setText(R.string.no_capture_screen_permission);
            mLinkView.setText(R.string.get_capture_screen_permission);
        }
        return view;
    }

    @OnClick(R.id.link)
    void linkClick(){
        if(SystemUtils.isAtLeastLollipop()){
            ((RecordActivity)getActivity()).relaunch();
        } else {
            SystemUtils.openUrl(getActivity(), getString(R.string.how_to_broadcast));
        }
    }

    public static NoPermissionFragment newInstance() {
        NoPermissionFragment fragment = new NoPermissionFragment();
        return fragment;
    }

}
