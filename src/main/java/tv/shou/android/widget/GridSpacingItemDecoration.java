package tv.shou.android.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Locale;

/**
 * Spaces grid items that come after headerCount leading items; the header items get no spacing.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
	private boolean rtl;
	private int spacing;
	private int spanCount;
	private boolean includeEdge;
	private int headerCount;

	public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int headerCount) {
		this.rtl = android.support.v4.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;
		this.spanCount = spanCount;
		this.spacing = spacing;
		this.includeEdge = includeEdge;
		this.headerCount = headerCount;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view) - this.headerCount;
		if (position >= 0) {
			int column = position % this.spanCount;
			// Mirrors the column so the spacing follows right-to-left layout.
			if (this.rtl) {
				column = this.spanCount - 1 - column;
			}

			if (this.includeEdge) {
				// Gives every item the same total side inset: spanCount 3 and spacing 30 give
				// left/right 30/10, 20/20 and 10/30, each summing to 40, with 30 between
				// neighbours.
				outRect.left = this.spacing - this.spacing * column / this.spanCount;
				outRect.right = (column + 1) * this.spacing / this.spanCount;
				// Only the first row gets a top gap. Fields left unset stay 0, since RecyclerView
				// passes in a cleared rect.
				if (position < this.spanCount) {
					outRect.top = this.spacing;
				}

				outRect.bottom = this.spacing;
			} else {
				// Without edges there is half the spacing on each side between columns, none on
				// the outer columns, and a top gap on every row but the first. This branch uses
				// the unmirrored position.
				outRect.left = this.spacing / 2;
				outRect.right = this.spacing / 2;
				if (position % this.spanCount == 0) {
					outRect.left = 0;
				} else if (position % this.spanCount == this.spanCount - 1) {
					outRect.right = 0;
				}

				if (position >= this.spanCount) {
					outRect.top = this.spacing;
				}
			}

		} else {
			outRect.left = 0;
			outRect.right = 0;
			outRect.top = 0;
			outRect.bottom = 0;
		}
	}
}
