/*
 * Shown when recording lacks permission; its title and link text switch to screen-capture wording
 * when screen capture is available. The link then restarts the recording activity; otherwise it
 * opens help about broadcasting.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.vec.util.PermissionUtil;

import tv.shou.android.R;

public class NoPermissionFragment extends Fragment {

    @Bind(R.id.title)
    TextView mTitleView;
    @Bind(R.id.link)
    TextView mLinkView;

    private int recordType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, so the fragment should be created through newInstance.
        recordType = getArguments().getInt("record_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_no_permission, container, false);
        ButterKnife.bind(this, v);
        // Otherwise the layout's own text stays.
        if (PermissionUtil.isScreenCaptureAvailable()) {
            mTitleView.setText(R.string.no_capture_screen_permission);
            mLinkView.setText(R.string.get_capture_screen_permission);
        }
        return v;
    }

    @OnClick(R.id.link)
    void linkClick() {
        // When capture is available, the host must be a RecordActivity, since it is cast to one to
        // restart recording; otherwise help opens with the broadcasting title.
        if (PermissionUtil.isScreenCaptureAvailable()) {
            ((RecordActivity) getActivity()).restart();
        } else {
            PermissionUtil.openHelp(getActivity(),
                    getString(R.string.how_to_broadcast));
        }
    }

    /**
     * Stores the record type under the key that onCreate reads.
     */
    public static NoPermissionFragment newInstance(int recordType) {
        NoPermissionFragment noPermissionFragment = new NoPermissionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("record_type", recordType);
        noPermissionFragment.setArguments(bundle);
        return noPermissionFragment;
    }
}
