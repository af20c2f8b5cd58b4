/*
 * A chat-style panel: a list of comments clipped to rounded corners, a text field with a send
 * button, a close view and a progress indicator. Construction inflates the layout, binds the views
 * and wires both the keyboard send action and the send button to one OnSendListener. Scroll state
 * changes near the end of the list call the OnLoadMoreListener. The Builder creates the view at
 * once and sets listeners, padding and list height on it. The view never reads or clears the typed
 * text itself; hosts reach it through getSendText.
 */
package tv.shou.android.ui.home.widget;

import android.content.Context;
import android.graphics.Outline;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import tv.shou.android.R;
import tv.shou.android.ui.moment.CommentAdapter;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.widget.decoration.AdapterDecoration;

public class MsgView extends FrameLayout {

    @BindView(android.R.id.list)
    RecyclerView mMsgListView;
    @BindView(R.id.msg_text)
    EditText mSendText;
    @BindView(R.id.send_btn)
    ImageButton mSendButton;
    @BindView(R.id.close)
    View mClose;
    @BindView(android.R.id.progress)
    View mProgress;

    private OnSendListener sendListener;
    private OnLoadMoreListener loadMoreListener;
    private OnClickListener closeListener;
    public String text;
    private LinearLayoutManager layoutManager;
    /**
     * Guards the one-time wiring in setAdapter. A later adapter replaces the list's adapter, but
     * the decoration and observer stay tied to the first adapter passed in.
     */
    private boolean adapterAttached = false;

    public void setAdapter(CommentAdapter adapter) {
        mMsgListView.setAdapter(adapter);
        if (!adapterAttached) {
            adapterAttached = true;
            final AdapterDecoration callback = new AdapterDecoration(adapter);
            mMsgListView.addItemDecoration(callback);
            // Only onChanged is overridden, so only full data-set change notifications reach the
            // decoration; item-range notifications such as inserts fall through to the empty base
            // methods.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    callback.onDataChanged();
                }
            });
        }
    }


    public void insertMention(String displayName) {
        if (displayName != null) {
            String mention = "@" + displayName + " ";
            if (!mSendText.getText().toString().endsWith(mention)){
                mSendText.getText().append(mention);
            }
        }
    }


    /**
     * The MsgView is created in the constructor, so each setter changes the live view and build
     * returns that same instance every time.
     */
    public static class Builder {
        private MsgView view;

        public Builder(Context context) {
            view = new MsgView(context);
        }

        public MsgView build() {
            return view;
        }

        public Builder closeListener(OnClickListener listener) {
            view.closeListener = listener;
            return this;
        }

        public Builder padding(int left, int top, int right, int bottom) {
            view.setPadding(left, top, right, bottom);
            return this;
        }

        public Builder listHeight(int height) {
            view.mMsgListView.getLayoutParams().height = height;
            return this;
        }

        public Builder sendListener(final OnSendListener listener) {
            view.sendListener = listener;
            return this;
        }

        /**
         * Adds rather than replaces, so calling this twice leaves both watchers registered.
         */
        public Builder textWatcher(TextWatcher watcher) {
            view.mSendText.addTextChangedListener(watcher);
            return this;
        }

        public Builder loadMoreListener(OnLoadMoreListener loadMoreListener) {
            view.setOnLoadMoreListener(loadMoreListener);
            return this;
        }
    }

    public MsgView(Context context) {
        this(context, null);
    }

    public MsgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }

    /**
     * The layout is inflated into this FrameLayout before ButterKnife.bind so the ids resolve.
     * Every listener below is set after binding because the fields are null until then.
     */
    void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_home_item_msg, this);
        setClipChildren(false);
        setClipChildren(false);
        ButterKnife.bind(this);

        mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning true consumes the send action; any other action returns false and gets
                // the editor's default handling.
                if (id == 4 /* IME_ACTION_SEND */) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });

        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // The outline is rebuilt from the view's current size whenever it is requested, so the
        // rounded corners follow resizes such as listHeight.
        ViewOutlineProvider vop = new ViewOutlineProvider() {

            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        DisplayUtils.dpToPx(8.0F));
            }

        };

        mMsgListView.setOutlineProvider(vop);
        mMsgListView.setClipToOutline(true);

        // Assumes the inflated list already has a LinearLayoutManager; it is cached once for the
        // scroll check.
        layoutManager = (LinearLayoutManager) mMsgListView.getLayoutManager();

        // Request more items once the list is scrolled near its end
        mMsgListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Fires when the last visible position is within the final two items. With 20
                // items, positions 18 or 19 trigger it. It runs on every state change (drag,
                // settle, idle), so one gesture can call onLoadMore several times. An empty list
                // also fires, because -1 is greater than -3.
                if (loadMoreListener != null &&
                        layoutManager.findLastVisibleItemPosition() > layoutManager.getItemCount()-3 ) {
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Only notifies the listener; the typed text is neither passed along nor cleared here.
     */
    private void sendMessage() {
        if (sendListener != null)
            sendListener.onSend();
    }

    public interface OnSendListener {
        void onSend();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Bound to the close view's click through the generated binding and forwarded to the listener
     * set by the Builder; with none set, the click does nothing.
     */
    @OnClick(R.id.close)
    void colse(View view) {
        if (closeListener != null) {
            closeListener.onClick(view);
        }
    }

    public View getCloseView() {
        return mClose;
    }

    public EditText getSendText() {
        return mSendText;
    }

    public RecyclerView getListView() {
        return mMsgListView;
    }

    public View getSendButton() {
        return mSendButton;
    }
}
