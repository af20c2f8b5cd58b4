package tv.shou.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.shou.android.util.DisplayUtils;

/**
 * Row of tabs that follows a ViewPager: one tab per page with the page's icon (when the adapter
 * is a TabProvider) and title, a strip under the current tab that slides with the pages, and a
 * tap on a tab turns to its page. Text and strip take the theme's primary text colour, so the
 * bar reads on a toolbar as well as on a light sheet.
 */
public class TabBarView extends LinearLayout {

    /**
     * Gives a page's tab icon, 0 for none. An adapter may answer under either name:
     * getPageIconResId asks getTabIcon unless overridden.
     */
    public interface TabProvider {
        default int getPageIconResId(int position) {
            return getTabIcon(position);
        }

        default int getTabIcon(int position) {
            return 0;
        }
    }

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int stripHeight;
    private final int textColor;
    private int currentPosition;
    private float currentOffset;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            updateSelection(position);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    };

    public TabBarView(Context context) {
        this(context, null);
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);

        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        textColor = a.getColor(0, Color.WHITE);
        a.recycle();

        stripHeight = DisplayUtils.dpToPx(3.0F);
        stripPaint.setColor(textColor);
    }

    /** Hears the pager's page changes after the bar has followed them. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /** Follows the pager and builds one tab per page of its adapter. */
    public void setViewPager(ViewPager pager, Context context) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        refreshTabs(context);
    }

    /** Same as setViewPager. */
    public void bindViewPager(ViewPager pager, Context context) {
        setViewPager(pager, context);
    }

    /**
     * Builds the tabs again from the adapter, so changed icons and titles show. The current page
     * stays selected.
     */
    public void refreshTabs(Context context) {
        if (viewPager == null) {
            return;
        }
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            int icon = adapter instanceof TabProvider ? ((TabProvider) adapter).getPageIconResId(i) : 0;
            addTab(context, i, adapter.getPageTitle(i), icon);
        }
        currentPosition = viewPager.getCurrentItem();
        currentOffset = 0;
        updateSelection(currentPosition);
    }

    private void addTab(Context context, final int position, CharSequence title, int icon) {
        LinearLayout tab = new LinearLayout(context);
        tab.setOrientation(HORIZONTAL);
        tab.setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(12.0F);
        tab.setPadding(padding, 0, padding, 0);
        tab.setContentDescription(title);

        if (icon != 0) {
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(icon);
            tab.addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
        }
        if (title != null && title.length() > 0) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(textColor);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleView.setSingleLine(true);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (icon != 0) {
                lp.leftMargin = DisplayUtils.dpToPx(6.0F);
            }
            tab.addView(titleView, lp);
        }

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(position);
            }
        });
        addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** The current tab is drawn at full strength, the others faded. */
    private void updateSelection(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == position ? 1.0F : 0.6F);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getChildCount() == 0 || currentPosition >= getChildCount()) {
            return;
        }
        // The strip sits under the current tab and moves toward the next one as the pages slide.
        View current = getChildAt(currentPosition);
        float left = current.getLeft();
        float right = current.getRight();
        if (currentOffset > 0 && currentPosition < getChildCount() - 1) {
            View next = getChildAt(currentPosition + 1);
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        canvas.drawRect(left, getHeight() - stripHeight, right, getHeight(), stripPaint);
    }
}
