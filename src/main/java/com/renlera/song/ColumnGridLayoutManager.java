package com.renlera.song;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that recomputes its span count from the RecyclerView width once the view is
 * attached and measured.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected WeakReference<RecyclerView> recyclerRef;
	/**
	 * The requested span count, from which the actual one is calculated. Has no initializer because
	 * the GridLayoutManager constructor sets the span count through the overridden setSpanCount,
	 * and an initializer would run afterwards and overwrite it.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int columnCount)
	{
		super(context, columnCount);

		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	protected final class SpanCountListener
						implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView)
		{
			super();
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation") // removeGlobalOnLayoutListener is deprecated since API level 16
		@Override
		public final void onGlobalLayout()
		{
			boolean sdk16Plus = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

			// Removed first so the listener fires only once per request.
			if (sdk16Plus)
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			// Set past the override, so spanCount keeps the requested count for later attaches.
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}

	/**
	 * Calculates the span count value on a best effort basis depending on the
	 * attached RecyclerView and its view width as well as the reference screen width
	 * supplied by DisplayUtils.
	 *
	 * @see DisplayUtils reference screen sizes
	 * @param defaultSpanCount span count value to be used if other routines fail
	 * @return new span count value
	 */
	protected final int calculateSpanCount(int defaultSpanCount)
	{
		int result = defaultSpanCount;

		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return result;
		}

		int widthPixels = recyclerView.getWidth();
		// Width is 0 before the first layout pass. The default is returned now and the calculation
		// is repeated once layout has run.
		if (widthPixels == 0)
		{
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountListener(recyclerView));

			return result;
		}

		final Context context = recyclerView.getContext();
		if (DisplayUtils.useAdaptiveColumns(context))
		{
			final int spanRange = 9;
			int minDiff = Integer.MAX_VALUE;

			/* Try span counts from the default upwards and keep the one whose
			   column width is closest to the reference column width */

			int minSpanCount = defaultSpanCount;

			int bestSpanCount = result;
			int spanWidth;

			// Target column width. For example, reference 1080 with default 2 gives 540. With a
			// view width of 1600, 2 columns give 800 (diff 260), 3 give 533 (diff 7) and 4 give
			// 400 (diff 140, which is larger than 7, so the loop stops). The result is 3.
			final int minimumWidth =
					(DisplayUtils.getReferenceWidth(context) / defaultSpanCount);

			int diff, lastDiff = minDiff;

			// Tries at most 9 counts, from defaultSpanCount to defaultSpanCount + 8, and stops as
			// soon as the difference starts growing.
			for (int i = 0; i < spanRange; ++i)
			{
				spanWidth = (widthPixels / (minSpanCount + i));
				diff = Math.abs(spanWidth - minimumWidth);

				if (diff < minDiff)
				{
					minDiff = diff;
					bestSpanCount = (minSpanCount + i);
				}
				else if (diff > lastDiff)
				{
					break;
				}

				lastDiff = diff;
			}

			result = bestSpanCount;
		}

		return result;
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);

		this.spanCount = spanCount;
	}

	/**
	 * Calculate and set actual span count in {@link RecyclerView#onAttachedToWindow}
	 * to ensure we have a view reference.
	 */
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);

		// Held weakly so the layout manager does not keep a detached view alive.
		recyclerRef = new WeakReference<RecyclerView>(recyclerView);

		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);

		recyclerRef = new WeakReference<RecyclerView>(null);
	}
}
