/*
 * Adds an optional header row at adapter position 0 that moves at a fraction of the list's scroll
 * and clips its drawing, while subclasses create and bind the ordinary rows. attachHeader wraps
 * the header view and installs a scroll listener. On each scroll the listener works out how far
 * the header has scrolled and passes that to updateHeaderOffset, which sets the translation and
 * clip height and notifies slideListener. Once a header exists, getItemCount adds one, and
 * onBindViewHolder skips position 0 and passes position minus one to bindItem.
 */
package com.dorlavan.reminder.eventrecyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class SlidingHeaderAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface HeaderSlideListener {
        void onSlide(float relativeSlideDistance, float absoluteSlideDistance, View header);
    }

    /**
     * Shared with the subclass; the header row is never part of this list.
     */
    private List<T> items;
    private ClippingHeaderLayout header;
    private RecyclerView recyclerView;
    /**
     * Fraction of the scroll distance the header moves; 0.5 moves it half as far as the list.
     */
    private float dragFactor = 0.5f;
    /**
     * Read only when attachHeader builds the header layout.
     */
    private boolean clipToBounds = true;
    private HeaderSlideListener slideListener;

    SlidingHeaderAdapter(List<T> items) {
        this.items = items;
    }

    /**
     * Until this runs, header is null, so the adapter shows no header row and positions map
     * straight to items. setOnScrollListener keeps a single listener, so another listener set the
     * same way replaces this one.
     */
    public void attachHeader(View headerView, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        header = new ClippingHeaderLayout(headerView.getContext(), clipToBounds);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        header.addView(headerView, layoutParams);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (header != null) {
                    // When getChildAt(0) returns the header, the slide follows the scroll offset. Otherwise
                    // the header is treated as scrolled by its own full height.
                    float absoluteSlideAmount = SlidingHeaderAdapter.this.recyclerView.getLayoutManager().getChildAt(0)
                            == header ?
                            SlidingHeaderAdapter.this.recyclerView.computeVerticalScrollOffset() : header.getHeight();
                    updateHeaderOffset(absoluteSlideAmount);
                }
            }
        });
    }

    /**
     * Takes the header's scrolled distance in pixels, scales it by dragFactor, and applies the
     * result as translation and clip height.
     */
    private void updateHeaderOffset(float absoluteSlideDistance) {
        float viewScrollDistance;
        viewScrollDistance = dragFactor * absoluteSlideDistance;
        // The translation is updated only while the distance is under the header height; with a
        // height of 200 and a distance of 120, the header moves down 60.
        if (absoluteSlideDistance < header.getHeight()) {
            header.setTranslationY(viewScrollDistance);
        } else if (absoluteSlideDistance < header.getHeight()) {
            final TranslateAnimation anim = new TranslateAnimation(0, 0, viewScrollDistance, viewScrollDistance);
            anim.setFillAfter(true);
            anim.setDuration(0);
            header.startAnimation(anim);
        }

        // The clip height follows the rounded scaled distance even past the header height; 0.5
        // times 250 gives 125.
        header.setClipHeight(Math.round(viewScrollDistance));
        if (slideListener != null) {
            float relativeSlideDistance = 1.0f;
            if (recyclerView.findViewHolderForAdapterPosition(0) != null) {
                // This works out to absolute distance divided by header height, capped at 1. For
                // example, height 200 and scroll 100 gives 50 / 100 = 0.5. It stays 1 when row 0 is
                // null.
                relativeSlideDistance = Math.min(1.0f, viewScrollDistance / (header.getHeight() * dragFactor));
            }
            slideListener.onSlide(relativeSlideDistance, absoluteSlideDistance, header);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header once it is attached, so an empty list with a header still
        // has a count of 1.
        return items.size() + (header == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 1 is always type 3. Position 0 is type 2 only when there is a header. Every
        // other row is type 1.
        if (position == 1) {
            return 3;
        }
        return position == 0 && header != null ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2 && header != null) {
            // Wraps the single shared header layout.
            return new HeaderViewHolder(header);
        }

        // Creating the type 3 row re-syncs the header from the top of row 0, so a top of -40 means
        // 40 px scrolled. The holder is still built by createItemViewHolder, the same as for type
        // 1.
        if (viewType == 3 && header != null && recyclerView != null) {
            RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);
            if (vh != null) {
                updateHeaderOffset(-vh.itemView.getTop());
            }
        }

        return createItemViewHolder(parent, viewType);
    }

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 is the header and needs no binding; later positions shift down by one, so
        // position 3 binds item 2.
        if (header != null) {
            if (position == 0) {
                return;
            }
            bindItem(holder, this, position - 1);
        } else {
            bindItem(holder, this, position);
        }
    }

    public boolean hasHeader() {
        return this.header != null;
    }

    public abstract void bindItem(RecyclerView.ViewHolder holder, SlidingHeaderAdapter<T> slidingHeaderAdapter, int position);

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Header container that clips its children's drawing when clipEnabled is set.
     */
    class ClippingHeaderLayout extends RelativeLayout {
        private int clipHeight;
        private boolean clipEnabled;

        public ClippingHeaderLayout(Context context, boolean clipEnabled) {
            super(context);
            this.clipEnabled = clipEnabled;
        }

        /**
         * invalidate makes the new clip take effect on the next draw.
         */
        public void setClipHeight(int clipHeight) {
            this.clipHeight = clipHeight;
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (clipEnabled) {
                // The clip rectangle spans the layout's left, top and right edges and extends its
                // bottom by clipHeight.
                Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom() + clipHeight);
                canvas.clipRect(rect);
            }
            super.dispatchDraw(canvas);
        }
    }
}
