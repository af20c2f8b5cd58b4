package tv.shou.android.base;

import com.common.base.ui.support.BaseFragment;

import java.util.Observable;
import java.util.Observer;

/**
 * By default Back is not handled, so ToolbarActivity moves on to the next fragment. The Observer
 * update does nothing.
 */
public class BackHandlingFragment extends BaseFragment implements Observer {

    @Override
    public void update(Observable o, Object data) {
    }

    public boolean onBackPressed() {
        // return true if back has been handled
        return false;
    }

}
