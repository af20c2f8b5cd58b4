/*
 * Customizes the Account Kit login screens by supplying only an action bar fragment that shows a
 * fixed title resource. Header, body and footer all return null. The kit calls
 * getActionBarFragment for a login flow state, which builds an ActionBarFragment, hands it the
 * state and puts the title resource id in its arguments. The fragment then inflates its layout and
 * binds the title once its view exists. Button types and text position come from constructor
 * values, and the whole configuration travels as a Parcelable whose write and read order must
 * match field for field.
 */
package tv.shou.android.ui.account;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.ui.AdvancedUIManager;
import com.facebook.accountkit.ui.ButtonType;
import com.facebook.accountkit.ui.LoginFlowState;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.TextPosition;

import tv.shou.android.R;

public class ActionBarUIManager implements AdvancedUIManager, Parcelable {

    /**
     * Action bar view for one login flow state. The state survives recreation through the saved
     * bundle under "state". The title resource id is read from the arguments on every
     * onCreateView, so it must be set as the "title" argument before the fragment is shown.
     */
    public static class ActionBarFragment extends Fragment {

        /**
         * Starts at NONE and never becomes null, because setState ignores null and restoring goes
         * through LoginFlowState.valueOf; onSaveInstanceState relies on this when it calls name()
         * without a check.
         */
        private LoginFlowState state = LoginFlowState.NONE;

        private int titleResId;

        /**
         * May run before the view exists, as getActionBarFragment does; getView() is then null,
         * bindTitle does nothing, and the binding happens later in onCreateView.
         */
        public void setState(LoginFlowState state) {
            if (state != null) {
                this.state = state;
                bindTitle(getView());
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                String loginFlowStateName = savedInstanceState.getString("state");
                // A bundle without the key keeps the current state; a stored name is turned back
                // into its enum constant.
                this.state = loginFlowStateName == null ?
                        state : LoginFlowState.valueOf(loginFlowStateName);
            }
            titleResId = getArguments().getInt("title");
            // The platform Fragment returns no view by default, so the layout below is inflated,
            // with attaching left to the container.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view == null) {
                view = inflater.inflate(R.layout.fragment_account_kit_action_bar, container, false);
            }
            return view == null ? null : bindTitle(view);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("state", this.state.name());
        }

        /**
         * Writes the title into R.id.title_view if the layout has one, and returns the same view
         * so onCreateView can return it directly; a null view passes through unchanged.
         */
        private View bindTitle(final View view) {
            if (view != null && state != null) {
                final TextView titleView = (TextView) view.findViewById(R.id.title_view);
                if (titleView != null) {
                    titleView.setText(titleResId);
                }
            }
            return view;
        }
    }

    private final ButtonType codeButtonType;

    private final ButtonType inputButtonType;

    private final LoginType loginType;

    private final TextPosition textPosition;

    private final int extraValue;

    private int titleResId;

    private AdvancedUIManagerListener listener;

    public ActionBarUIManager(
            final ButtonType codeButtonType,
            final ButtonType inputButtonType,
            final LoginType loginType,
            final TextPosition textPosition,
            final int extraValue,
            final int titleResId) {
        this.codeButtonType = codeButtonType;
        this.inputButtonType = inputButtonType;
        this.loginType = loginType;
        this.textPosition = textPosition;
        this.extraValue = extraValue;
        this.titleResId = titleResId;
    }

    @Override
    public Fragment getActionBarFragment(final LoginFlowState state) {
        ActionBarFragment actionBarFragment = new ActionBarFragment();
        actionBarFragment.setState(state);

        Bundle bundle = new Bundle();
        bundle.putInt("title", titleResId);
        actionBarFragment.setArguments(bundle);
        return actionBarFragment;
    }

    /**
     * Only the action bar is customized: body, footer and header all return null.
     */
    @Override
    public Fragment getBodyFragment(final LoginFlowState loginFlowState) {
        return null;
    }

    @Override
    public ButtonType getButtonType(final LoginFlowState state) {
        // EMAIL_INPUT and PHONE_NUMBER_INPUT share inputButtonType and CODE_INPUT uses
        // codeButtonType; every other state, NONE included, gets null.
        switch (state) {
            case EMAIL_INPUT:
                return inputButtonType;
            case PHONE_NUMBER_INPUT:
                return inputButtonType;
            case CODE_INPUT:
                return codeButtonType;
            default:
                return null;
        }
    }

    @Override
    public Fragment getFooterFragment(final LoginFlowState loginFlowState) {
        return null;
    }

    @Override
    public Fragment getHeaderFragment(final LoginFlowState loginFlowState) {
        return null;
    }

    @Override
    public TextPosition getTextPosition(final LoginFlowState loginFlowState) {
        // A null constructor argument falls back to ABOVE_BODY for every flow state.
        return (textPosition == null) ? TextPosition.ABOVE_BODY : textPosition;
    }

    @Override
    public void onError(final AccountKitError accountKitError) {
    }

    @Override
    public void setAdvancedUIManagerListener(final AdvancedUIManagerListener advancedUIManagerListener) {
        this.listener = advancedUIManagerListener;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    // region  Parcelable
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written by name, with null kept as a null string, followed by the two ints.
        // CREATOR must read them back in exactly this order, because Parcel values carry no keys.
        dest.writeString(codeButtonType != null ? codeButtonType.name() : null);
        dest.writeString(inputButtonType != null ? inputButtonType.name() : null);
        dest.writeString(loginType != null ? loginType.name() : null);
        dest.writeString(textPosition != null ? textPosition.name() : null);
        dest.writeInt(extraValue);
        dest.writeInt(titleResId);
    }

    public static final Parcelable.Creator<ActionBarUIManager> CREATOR =
            new Parcelable.Creator<ActionBarUIManager>() {
                @Override
                public ActionBarUIManager createFromParcel(final Parcel source) {
                    // Mirrors writeToParcel: four nullable enum names, then extraValue and
                    // titleResId. A null string restores a null field; for example, a manager
                    // built with textPosition null comes back with null, and getTextPosition still
                    // answers ABOVE_BODY.
                    final String codeButtonTypeStr = source.readString();
                    final ButtonType codeButtonType = codeButtonTypeStr == null ? null : ButtonType.valueOf(codeButtonTypeStr);
                    final String inputButtonTypeStr = source.readString();
                    final ButtonType inputButtonType = inputButtonTypeStr == null ? null : ButtonType.valueOf(inputButtonTypeStr);
                    final String loginTypeStr = source.readString();
                    final LoginType loginType = loginTypeStr == null ? null : LoginType.valueOf(loginTypeStr);
                    final String textPositionStr = source.readString();
                    final TextPosition textPosition = textPositionStr == null ? null : TextPosition.valueOf(textPositionStr);
                    final int extraValue = source.readInt();
                    final int titleResId = source.readInt();
                    return new ActionBarUIManager(
                            codeButtonType,
                            inputButtonType,
                            loginType,
                            textPosition,
                            extraValue,
                            titleResId);
                }

                @Override
                public ActionBarUIManager[] newArray(final int size) {
                    return new ActionBarUIManager[size];
                }
            };

    // endregion
}
