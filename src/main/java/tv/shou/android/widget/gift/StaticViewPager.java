package tv.shou.android.widget.gift;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager whose pages are fixed views: add them with addView, then call setupPages, which makes
 * them the pages in the order added and keeps them all alive. The indicator, if set, shows one
 * dot per page.
 */
public class StaticViewPager extends ViewPager {

  private final List<View> pages = new ArrayList<>();
  private CircleIndicator indicator;

  public StaticViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setIndicator(CircleIndicator indicator) {
    this.indicator = indicator;
  }

  public void setupPages() {
    pages.clear();
    for (int i = 0; i < getChildCount(); i++) {
      pages.add(getChildAt(i));
    }
    setOffscreenPageLimit(Math.max(1, pages.size()));
    setAdapter(new PagerAdapter() {
      @Override
      public int getCount() {
        return pages.size();
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
        return view == object;
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        // The pages were added as children already; one is added again only after destroyItem.
        View page = pages.get(position);
        if (page.getParent() == null) {
          container.addView(page);
        }
        return page;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
      }
    });
    if (indicator != null) {
      indicator.setViewPager(this);
    }
  }
}
