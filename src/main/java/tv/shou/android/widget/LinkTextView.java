/*
 * Turns the view's text into clickable links on every setText. The platform's Linkify.ALL
 * categories are linked first, then a regex adds @name mentions, links are tinted with the text
 * color at half alpha, and URL spans are swapped for underline-free copies. Taps go through
 * LinkClickMovementMethod. It picks one span under the finger and routes mention taps by the host
 * data stored with setHost, in-app links to UrlInterpreterActivity and all others to the span's
 * own click. A long press copies the whole text, and the touch listener swallows the release that
 * follows so that no link fires as well.
 */
package tv.shou.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.shou.android.R;
import tv.shou.android.ui.login.UrlInterpreterActivity;
import tv.shou.android.ui.menu.BottomFragment;
import tv.shou.android.ui.msg.MsgListFragment;
import tv.shou.android.ui.profile.ProfileActivity;

/**
 * 支持形如 @123 这类提及文字及链接点击的TextView，长按复制文字
 */
public class LinkTextView extends AppCompatTextView {

    /**
     * Host types read by the switch in handleLinkClick. Callers pass them to setHost, and any
     * value outside 0 to 5 makes mention taps do nothing.
     */
    private static final int HOST_TYPE_FROM_MSG_LIST = 0;
    private static final int HOST_TYPE_FROM_PROFILE_FANS = 1;
    private static final int HOST_TYPE_FROM_PROFILE_HOT = 2;
    private static final int HOST_TYPE_FROM_FOLLOW_MSG_LIST_OR_DOMAIN = 3;
    private static final int HOST_TYPE_FROM_PROFILE_FOLLOWING = 4;
    private static final int HOST_TYPE_FROM_DOMAIN = 5;
    /**
     * Shared by the two listeners in setupListeners. The long-click listener sets it, and it is
     * cleared on the next ACTION_DOWN or when the matching ACTION_UP is swallowed.
     */
    private boolean longPressed;
    private int hostType;
    private String tag;
    /**
     * Checked in handleLinkClick so that a mention tap on a view that is no longer in a window is
     * ignored.
     */
    private boolean attached;
    /**
     * Host references stored by setHost. hostType decides which one is used, and at tap time the
     * fragment is cast to MsgListFragment and the activity to AppCompatActivity.
     */
    private Fragment fragment;
    private Activity activity;
    private BottomFragment bottomFragment;

    public LinkTextView(Context context) {
        this(context, null);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so the listeners are installed on every creation
     * path.
     */
    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListeners();
    }

    /**
     * 用给定的正则为文字添加链接
     */
    private static void linkifyView(TextView view, Pattern pattern, String scheme,
                                    Linkify.MatchFilter matchFilter,
                                    Linkify.TransformFilter transformFilter) {
        // valueOf reuses the text if it already is a SpannableString and otherwise wraps a copy,
        // so the links end up on the buffer that is set back below.
        SpannableString spannable = SpannableString.valueOf(view.getText());
        // Each match becomes a URLSpan whose URL is the transform filter's result, e.g. "@abc" for
        // the text "@abc", and handleLinkClick recognises that leading @.
        boolean linkFound = Linkify.addLinks(spannable, pattern, scheme,
                matchFilter, transformFilter);
        if (linkFound) {
            // A LinkTextView must skip its setText override here, because that override calls
            // linkifyMentions and would re-enter this method endlessly.
            if (view instanceof LinkTextView) {
                LinkTextView customView = (LinkTextView) view;
                customView.setTextWithoutHooks(spannable, BufferType.NORMAL);
            } else {
                view.setText(spannable);
            }
            // The movement method is only touched when at least one link was added.
            applyLinkMovement(view);
        }
    }

    private static void applyLinkMovement(TextView view) {
        final MovementMethod movementMethod = view.getMovementMethod();
        // The instanceof test also excludes null. When linksClickable is false, the current
        // movement method is kept.
        final boolean hasMovement = (movementMethod != null && movementMethod instanceof LinkClickMovementMethod);
        if (!hasMovement && view.getLinksClickable()) {
            view.setMovementMethod(LinkClickMovementMethod.getInstance());
        }
    }

    private void setupListeners() {
        setOnLongClickListener(new OnLongClickListener() {
            // 长按事件处理
            @Override
            public boolean onLongClick(View v) {
                // Lets the touch listener swallow the matching ACTION_UP, so the release does not
                // also reach the movement method and open the link under the finger.
                longPressed = true;
                // 复制文字到剪贴板
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // toString drops all spans, so only plain text is copied, under the label "text".
                ClipData clip = ClipData.newPlainText("text", ((TextView) v).getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), getContext().getString(R.string.toast_textview_copy_clipboard), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
                    longPressed = false;
                    return true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        longPressed = false;
                    }
                    // Forwarding keeps the view's normal handling, including the long-press
                    // detection that triggers the listener above.
                    return view.onTouchEvent(event);
                }
            }
        });
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every text change passes through here, including those made by TextView's own
        // constructor. The order matters: links are added first, then tinted, and then their spans
        // are replaced.
        super.setText(text, type);
        linkifyMentions();
        applyLinkColor();
        //替换url span，去掉下划线
        replaceUrlSpans();
    }

    /**
     * Sets text on TextView directly and skips the hooks above. It is used whenever this class
     * rewrites its own spans, so setText is not re-entered.
     */
    private void setTextWithoutHooks(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    /**
     * Replaces every URLSpan with a non-empty URL by a URLSpanNoUnderline
     * covering the same range.
     */
    public void replaceUrlSpans() {
        // Records whether any span changed, so the text is re-set only when needed.
        boolean replacedLinks = false;
        //noinspection ConstantConditions
        Spannable text = (Spannable) getText();
        URLSpan spans[] = text.getSpans(0, text.length(), URLSpan.class);
        // With no URL spans there is nothing to restyle, and the text is left untouched.
        if (spans == null || spans.length == 0) {
            return;
        }
        for (URLSpan urlSpan : spans) {
            // Spans with an empty URL keep their original style, underline included.
            if (TextUtils.isEmpty(urlSpan.getURL())) {
                continue;
            }
            replacedLinks = true;
            // Remove span from text and attach a URLSpanNoUnderline
            // with the same URL in its place
            int start = text.getSpanStart(urlSpan);
            int end = text.getSpanEnd(urlSpan);
            text.removeSpan(urlSpan);
            URLSpanNoUnderline modified;
            modified = new URLSpanNoUnderline(urlSpan.getURL());
            text.setSpan(modified, start, end, 0);
        }
        if (replacedLinks) {
            // Re-setting the edited buffer through the hook-free path applies the new spans
            // without linkifying a second time.
            setTextWithoutHooks(text, BufferType.NORMAL);
        }
    }

    /**
     * 为网址、邮箱、电话、地址及@xxx添加链接
     */
    private void linkifyMentions() {
        // Empty or null text has nothing to link, so the color and span steps in setText still run
        // on it but find nothing.
        if (TextUtils.isEmpty(getText())) {
            return;
        }
        // Returns the whole match, @ included, so every mention URL starts with "@".
        Linkify.TransformFilter transFilter = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return match.group();
            }
        };
        // Accepts every match, which gives the same result as passing no match filter.
        Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(final CharSequence s, final int start, final int end) {
                return true;
            }
        };

        // A mention is @ followed by one or more ASCII letters, digits, underscores or hyphens.
        // For example, "hi @ab_1!" links "@ab_1" and stops at "!".
        Pattern mentionPattern = Pattern.compile("@" + "([A-Za-z0-9_-]+)");
        // Because LinkClickMovementMethod extends LinkMovementMethod, Linkify keeps it rather than
        // installing the stock one. The mention pass then reads back the spannable that this call
        // produced, so both sets of spans stay.
        Linkify.addLinks(this, Linkify.ALL);
        linkifyView(this, mentionPattern, null, matchFilter, transFilter);
    }

    private void applyLinkColor() {
        int textColor = getCurrentTextColor();
        // Keeps the RGB of the current text color at alpha 128, e.g. 0xFF336699 gives 0x80336699.
        // A later setTextColor only changes link color on the next setText.
        int argb = Color.argb(128, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        setLinkTextColor(argb);
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        // Makes the view use the custom tap handling from construction on, even before any link
        // exists.
        return LinkClickMovementMethod.getInstance();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    /**
     * 设置宿主环境，点击@xxx链接时用来决定如何跳转
     *
     * @param activity       当控件位于activity中时
     * @param fragment       当控件位于Fragment中时
     * @param hostType       宿主类型
     * @param tag            传给新建的BottomFragment的标记
     * @param bottomFragment 之前的BottomFragment
     */
    public void setHost(Activity activity, Fragment fragment, int hostType, String tag, BottomFragment bottomFragment) {
        // Stores the host data without checks. A later call replaces all five values, and only a
        // tap reads them.
        this.activity = activity;
        this.fragment = fragment;
        this.hostType = hostType;
        this.tag = tag;
        this.bottomFragment = bottomFragment;
    }

    /**
     * Keeps URLSpan's URL and click behaviour and changes only how the span is drawn.
     */
    @SuppressLint("ParcelCreator")
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the link color and underline, and the underline is then switched off
            // again.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * MovementMethod which handles taps on links itself
     */
    public static class LinkClickMovementMethod extends LinkMovementMethod {
        /**
         * Created on first use and then shared by every view that uses this movement method.
         */
        private static LinkClickMovementMethod instance;

        public static MovementMethod getInstance() {
            if (instance == null) {
                instance = new LinkClickMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget,
                                    Spannable buffer, MotionEvent event) {
            // Only ACTION_UP and ACTION_DOWN are checked for links. Every other action goes
            // straight to Touch for scrolling.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_DOWN) {
                // Find tapped position and the spans under it
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view coordinates to layout coordinates. For example, x=50 with a left
                // padding of 10 and scrollX 0 gives 40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                // Finds the line under y, then the character offset on that line nearest to x.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);
                if (spans.length != 0) {
                    ClickableSpan spanPointer = null;
                    for (ClickableSpan span : spans) {
                        // The first span in getSpans order with a non-empty, non-tel: URL wins.
                        // For example, "@12345678" linked both as a phone number and as a mention
                        // resolves to the mention.
                        String url = ((URLSpan) span).getURL();
                        //优先选择非电话号码的链接
                        if (TextUtils.isEmpty(url) || url.startsWith("tel:")) {
                            continue;
                        }
                        spanPointer = span;
                        break;
                    }
                    if (spanPointer == null) {
                        //没有合适的链接时，就按获取到的第一个
                        spanPointer = spans[0];
                    }
                    // ACTION_UP opens the chosen link. ACTION_DOWN only selects its range, which
                    // highlights it while pressed.
                    if (action == MotionEvent.ACTION_UP) {
                        handleLinkClick(((URLSpan) spanPointer), widget);
                        return true;
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(spanPointer),
                                buffer.getSpanEnd(spanPointer));
                        return true;
                    }
                } else {
                    // With no span under the finger the highlight is cleared, and the event falls
                    // through to Touch.
                    Selection.removeSelection(buffer);
                }
            }
            // Handles scrolling and dragging. LinkMovementMethod's own onTouchEvent is not called,
            // so links open only through the branch above.
            return Touch.onTouchEvent(widget, buffer, event);

        }

        private void handleLinkClick(URLSpan span, TextView widget) {
            String url = span.getURL();
            if (url.startsWith("@")) {
                // Mention taps do nothing unless the widget is a LinkTextView with a context.
                if (widget.getContext() != null && widget instanceof LinkTextView) {
                    LinkTextView atmTextView = (LinkTextView) widget;
                    //view未依附在window上，不做响应
                    if (!atmTextView.attached) {
                        return;
                    }
                    // substring(1) strips the @, e.g. "@abc" becomes "abc". Types 0 and 1 show a
                    // BottomFragment in the fragment's child manager or the activity's manager,
                    // type 2 opens ProfileActivity, and type 5 uses newInstanceForName.
                    switch (atmTextView.hostType) {
                        case HOST_TYPE_FROM_MSG_LIST:
                            MsgListFragment messageList = (MsgListFragment) atmTextView.fragment;
                            if (messageList != null && messageList.isAdded()) {
                                BottomFragment.newInstance(url.substring(1), atmTextView.tag, "LinkTextView").show(messageList.getChildFragmentManager(), "BottomFragment");
                            }
                            break;
                        case HOST_TYPE_FROM_PROFILE_FANS:
                            AppCompatActivity dialogActivity = (AppCompatActivity) atmTextView.activity;
                            if (dialogActivity != null && !dialogActivity.isFinishing()) {
                                BottomFragment.newInstance(url.substring(1), atmTextView.tag, "LinkTextView")
                                        .show(dialogActivity.getSupportFragmentManager(), "BottomFragment");
                            }
                            break;
                        case HOST_TYPE_FROM_PROFILE_HOT:
                            ProfileActivity.start(widget.getContext(), url.substring(1));
                            break;
                        case HOST_TYPE_FROM_FOLLOW_MSG_LIST_OR_DOMAIN:
                            //先关闭之前的底部弹层
                            if (atmTextView.bottomFragment != null && atmTextView.bottomFragment.isAdded()) {
                                atmTextView.bottomFragment.dismiss();
                                MsgListFragment messageList1 = (MsgListFragment) atmTextView.fragment;
                                if (messageList1 != null && messageList1.isAdded()) {
                                    BottomFragment.newInstance(url.substring(1), atmTextView.tag, "LinkTextView").show(messageList1.getChildFragmentManager(), "BottomFragment");
                                }
                            }
                            break;
                        case HOST_TYPE_FROM_PROFILE_FOLLOWING:
                            AppCompatActivity followDialogActivity = (AppCompatActivity) atmTextView.activity;
                            if (followDialogActivity != null && !followDialogActivity.isFinishing()) {
                                // As in type 3, but shown in the activity's manager, and only
                                // while that activity is not finishing.
                                if (atmTextView.bottomFragment != null && atmTextView.bottomFragment.isAdded()) {
                                    atmTextView.bottomFragment.dismiss();
                                    BottomFragment.newInstance(url.substring(1), atmTextView.tag, "LinkTextView")
                                            .show(followDialogActivity.getSupportFragmentManager(), "BottomFragment");
                                }
                            }
                            break;
                        case HOST_TYPE_FROM_DOMAIN:
                            AppCompatActivity hostActivity = (AppCompatActivity) atmTextView.activity;
                            if (hostActivity != null && !hostActivity.isFinishing()) {
                                BottomFragment.newInstanceForName(url.substring(1))
                                        .show(hostActivity.getSupportFragmentManager(), "BottomFragment");
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (url.startsWith("https://app.example") || url.startsWith("http://app.example") || url.startsWith("app.example")) {
                //站内链接交给UrlInterpreterActivity解析
                UrlInterpreterActivity.start(widget.getContext(), Uri.parse(url), "message");
            } else {
                // URLSpan.onClick starts an ACTION_VIEW intent for the URL. That intent also
                // serves the mailto:, tel: and geo: links Linkify adds, and any exception is
                // caught and printed.
                try {
                    //点击外链，try catch，否则坏url会导致崩溃
                    span.onClick(widget);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
