/*
 * Builds a paged gift picker: a static catalogue of named gifts with icons and prices is laid out
 * two rows per page in RecyclerView grids inside a StaticViewPager, with a PayView as the final
 * page. The constructor picks the item width by device type and reads the saved keyboard height to
 * set each row's height. Only then does it read attributes, compute columns and page count, and
 * fill the pager, in that order. Tapping a gift bounces its icon and reports the gift's name to
 * the registered listener, and static helpers map gift names to icons and animations for other
 * views.
 */
package tv.shou.android.widget.gift;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.SystemUtils;

public class DonateView extends FrameLayout {
  /**
   * Static, so the love-letter move in computeLayout happens for the first instance only. Later
   * instances reuse the reordered list, with the slot fixed by the first instance's column count.
   */
  private static boolean needsLoveLetterSwap = true;

  private StaticViewPager viewPager;
  private CircleIndicator indicator;

  private int columns;
  private int pageCount;
  private int itemSize;

  private boolean scaleDown;

  /**
   * Shared catalogue in display order. Gift pages read only its first 16 entries, while
   * getGiftIcon searches all of them by name.
   */
  private static List<GiftItem> gifts = new ArrayList<>();

  static {
    gifts.add(new GiftItem("cherries", R.drawable.ic_gift_cherries, 4));
    gifts.add(new GiftItem("pizza", R.drawable.ic_gift_pizza, 4));
    gifts.add(new GiftItem("drink", R.drawable.ic_gift_drink, 10));
    gifts.add(new GiftItem("cookie", R.drawable.ic_gift_cookie, 10));
    gifts.add(new GiftItem("doughnut", R.drawable.ic_gift_doughnut, 10));
    gifts.add(new GiftItem("custard", R.drawable.ic_gift_custard, 10));
    gifts.add(new GiftItem("coffee", R.drawable.ic_gift_coffee, 10));
    gifts.add(new GiftItem("strawberry", R.drawable.ic_gift_strawberry, 10));
    gifts.add(new GiftItem("beer", R.drawable.ic_gift_beer, 10));
    gifts.add(new GiftItem("pill", R.drawable.ic_gift_pill, 10));
    gifts.add(new GiftItem("four_leaf_clover", R.drawable.ic_gift_four_leaf_clover, 10));
    gifts.add(new GiftItem("lemon", R.drawable.ic_gift_lemon, 10));
    gifts.add(new GiftItem("fries", R.drawable.ic_gift_fries, 10));
    gifts.add(new GiftItem("pepper", R.drawable.ic_gift_pepper, 10));
    gifts.add(new GiftItem("cherry_blossom", R.drawable.ic_gift_cherry_blossom, 10));
    gifts.add(new GiftItem("watermelon", R.drawable.ic_gift_watermelon, 10));
    gifts.add(new GiftItem("meat", R.drawable.ic_gift_meat, 10));
    gifts.add(new GiftItem("popcorn", R.drawable.ic_gift_popcorn, 10));
    gifts.add(new GiftItem("halloween_hat", R.drawable.ic_gift_halloween_hat, 2));
    gifts.add(new GiftItem("halloween_mask", R.drawable.ic_gift_halloween_mask, 2));
    gifts.add(new GiftItem("halloween_pumpkin", R.drawable.ic_gift_halloween_pumpkin, 10));
    gifts.add(new GiftItem("halloween_candy", R.drawable.ic_gift_halloween_candy, 20));
    gifts.add(new GiftItem("love_letter", R.drawable.ic_gift_letter, 50));
  }

  private OnItemClickListener onItemClickListener;

  private PayView payView;

  /**
   * Item width in dp from which the column count is derived: 100 on tablets, 80 otherwise.
   */
  private final int itemDp;

  /**
   * Row height in pixels for every gift cell: the saved keyboard height minus 30dp, halved, so two
   * rows fill the keyboard area.
   */
  private int keyboardPadding;

  public DonateView(Context context) {
    this(context, null);
  }

  public DonateView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DonateView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    itemDp = SystemUtils.isTablet(context) ? 100 : 80;

    // Falls back to 300dp when no keyboard height has been saved, which gives rows of about (300dp
    // - 30dp) / 2 = 135dp.
    SharedPreferences sharedPreferences = getContext().getSharedPreferences("keyboard", 0);
    keyboardPadding =
        (sharedPreferences.getInt("keyboard", DisplayUtils.dpToPx(300f))
            - DisplayUtils.dpToPx(30f)) / 2;

    // Runs last so that itemDp and keyboardPadding are set before the layout math and the adapters
    // use them.
    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.DonateView);
    // Must be read before computeLayout, which uses it to choose the grid width.
    scaleDown = attributes.getBoolean(R.styleable.DonateView_scaleDown, true);
    attributes.recycle();

    LayoutInflater.from(context).inflate(R.layout.view_danate, this);

    setBackgroundColor(Color.WHITE);

    computeLayout();

    viewPager = (StaticViewPager) findViewById(R.id.viewpager);
    indicator = (CircleIndicator) findViewById(R.id.indicator);
    viewPager.setIndicator(indicator);

    // the last page holds the pay view, the others hold the gifts
    for (int i = 0; i < pageCount; i++) {
      if (i == pageCount - 1) {
        if (payView == null) payView = new PayView(getContext());
        viewPager.addView(payView);
      } else {
        // Every gift page but the last holds 2 * columns items, and the last gets what remains of
        // 16. With 3 columns, pageCount is 4: pages 0 and 1 hold 6, page 2 holds 16 - 12 = 4, and
        // page 3 is the pay view.
        viewPager.addView(createPage(getContext(), i, i != pageCount - 2 ? 2 * columns
            : 16 - i * 2 * columns));
      }
    }

    viewPager.setupPages();
  }

  public void setOnItemClick(OnItemClickListener listener) {
    this.onItemClickListener = listener;
  }

  public void setWhiteDotOnGetCoins(boolean whiteDot) {
    // payView exists after construction because pageCount is always at least 2, so readAttributes
    // always builds the last page.
    payView.setWhiteDot(whiteDot);
  }

  private void computeLayout() {
    final int min = Math.min(DisplayUtils.displayMetrics.heightPixels,
        DisplayUtils.displayMetrics.widthPixels);
    int width = min;
    // On a tablet without scale-down the grid uses 80% of the shorter screen side; otherwise it
    // uses the whole shorter side.
    if (!scaleDown && DisplayUtils.isTablet()) {
      width = (int) (Math.min(DisplayUtils.displayMetrics.heightPixels,
          DisplayUtils.displayMetrics.widthPixels) * .8f);
    }

    // For example, a 1080px shorter side at density 3 with 80dp items gives 1080 / 240 = 4
    // columns, and itemSize below becomes 270.
    columns = width / DisplayUtils.dpToPx(itemDp);

    // moves the love letter to the last slot of the first page, once per process
    if (needsLoveLetterSwap) {
      gifts.remove(gifts.size() - 1);
      // The love letter starts as the catalogue's last entry. With 4 columns it moves to index 7,
      // the last of the first page's 8 slots, and the entries from there on shift one place later.
      gifts.add(2 * columns - 1, new GiftItem("love_letter", R.drawable.ic_gift_letter, 50));
      needsLoveLetterSwap = false;
    }

    // pages of two rows for 16 gifts, plus one page for the pay view
    pageCount = 16 / (2 * columns);
    // Adds a page for a partial remainder, and also when 16 items fit one page exactly. With 4
    // columns, 16 / 8 = 2 with no remainder, so nothing is added here, and the final increment
    // makes 3.
    if (16 % (2 * columns) != 0 || pageCount == 1) {
      pageCount++;
    }
    pageCount++;

    itemSize = width / columns;
  }

  /**
   * startIndex is the page number, not a gift index; the grid uses the current column count.
   */
  private RecyclerView createPage(Context context, int startIndex, int count) {
    RecyclerView recyclerView = new RecyclerView(context);
    recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
    recyclerView.setAdapter(createAdapter(context, startIndex, count));
    return recyclerView;
  }

  private RecyclerView.Adapter<GiftViewHolder> createAdapter(final Context context,
      final int startIndex,
      final int count) {
    return new RecyclerView.Adapter<GiftViewHolder>() {
      @Override
      public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GiftViewHolder holder =
            new GiftViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_donate, parent, false));
        holder.root.setLayoutParams(new RecyclerView.LayoutParams(itemSize, keyboardPadding));
        return holder;
      }

      @Override
      public void onBindViewHolder(final GiftViewHolder holder, int position) {
        // The gift index is page * 2 * columns + position, so with 3 columns, position 1 on page 2
        // is gift 13.
        holder.icon.setImageResource(gifts.get(startIndex * columns * 2 + position).iconResId);
        holder.priceText.setText(String.valueOf(gifts.get(startIndex * columns * 2
            + position).price));
        // Each bind sets a new listener, replacing the one left by the holder's previous item.
        holder.root.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            ObjectAnimator.ofFloat(holder.icon, "scaleX", 1f, 1.2f, 1f).setDuration(200).start();
            ObjectAnimator.ofFloat(holder.icon, "scaleY", 1f, 1.2f, 1f).setDuration(200).start();
            if (onItemClickListener != null) {
              // Reads the holder's adapter position at click time instead of the position captured
              // at bind.
              onItemClickListener.onItemClick(gifts.get(startIndex * columns * 2 + holder.getAdapterPosition()).name);
            }
          }
        });
      }

      @Override
      public int getItemCount() {
        // No page shows more than 16 cells.
        return count <= 16 ? count : 16;
      }
    };
  }

  /**
   * Linear search by exact name. Names not in the catalogue, and null, get the watermelon icon.
   */
  public static int getGiftIcon(String gift) {
    for (GiftItem item : gifts) {
      if (item.name.equals(gift)) {
        return item.iconResId;
      }
    }
    return R.drawable.ic_gift_watermelon;
  }

  /**
   * Only pumpkin and candy have their own animations; every other name, null included, maps to the
   * love letter animation.
   */
  public static int getGiftAnimation(String gift) {
    return TextUtils.equals(gift, "halloween_pumpkin") ? R.drawable.pumpkin_animation
        : TextUtils.equals(gift, "halloween_candy") ? R.drawable.candy_animation
            : R.drawable.love_letter_animation;
  }

  public void setOnButtonClickListener(OnClickListener l) {
    // Creates the pay view only if none exists yet.
    if (payView == null) payView = new PayView(getContext());
    payView.setOnButtonClickListener(l);
  }

  public void setCash(String cash) {
    payView.setCash(cash);
  }

  /**
   * Calls equals on gift, so gift must not be null. Matches the three names whose animations
   * getGiftAnimation returns.
   */
  public static boolean isAnimatedGift(String gift) {
    return gift.equals("love_letter") || gift.equals("halloween_pumpkin")
        || gift.equals("halloween_candy");
  }

  /**
   * Holds one gift cell: root takes the cell size and the click listener, and icon is the view
   * bounced on a tap.
   */
  private class GiftViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView priceText;
    public View root;

    public GiftViewHolder(View itemView) {
      super(itemView);
      root = itemView;
      icon = (ImageView) itemView.findViewById(R.id.image);
      priceText = (TextView) itemView.findViewById(R.id.text);
    }
  }

  /**
   * Catalogue entry. The name is what listeners receive and what the static lookups match, and the
   * price is shown as the cell's text.
   */
  public static class GiftItem {
    public String name;
    public int iconResId;
    public int price;

    public GiftItem(String name, int iconResId, int price) {
      this.name = name;
      this.iconResId = iconResId;
      this.price = price;
    }
  }

  /**
   * Receives the tapped gift's name as stored in its GiftItem.
   */
  public interface OnItemClickListener {
    void onItemClick(String gift);
  }
}
