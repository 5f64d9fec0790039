/*
 * Extends RecyclerView so that rows report taps by position and an optional empty view takes the
 * list's place when the adapter has no items. One shared click listener is set on each child as it
 * attaches to the window. It maps a tap back to an adapter position and asks a SelectionAdapter
 * whether the row may be tapped. An observer registered on the current adapter reruns the empty
 * check on changes, inserts and removals, and setAdapter and setEmptyView run that check too.
 */
package com.valbevia.views.components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * A RecyclerView with row taps, an empty view, and an option to keep parents from taking its
 * touches.
 */
public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * An adapter that says which rows take taps.
     */
    public abstract static class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Checked on every tap: returning false drops the tap before the item listener sees it.
         * With an adapter that does not extend this class, every row is tappable.
         */
        public abstract boolean isEnabled(RecyclerView.ViewHolder holder);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    private OnItemClickListener onItemClickListener;
    private View emptyView;
    private boolean disallowInterceptTouchEvents;

    /**
     * Only full changes, inserts and removals are overridden. Range changes and moves leave the
     * item count as it is, so they cannot change whether the list is empty.
     */
    private AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    private OnClickListener rowClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewHolder holder = getChildViewHolder(view);
            // getAdapterPosition returns NO_POSITION while updates are pending or after the row
            // was removed, so such taps are dropped rather than sent with a stale index.
            int position = holder != null ? holder.getAdapterPosition() : NO_POSITION;
            if (onItemClickListener == null || position == NO_POSITION) {
                return;
            }
            Adapter adapter = getAdapter();
            if (adapter instanceof SelectionAdapter && !((SelectionAdapter) adapter).isEnabled(holder)) {
                return;
            }
            onItemClickListener.onItemClick(view, position);
        }
    };

    public RecyclerListView(Context context) {
        super(context);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Runs on every attach, so new and recycled rows all get the same listener. It
                // replaces any click listener the adapter put on the row's root view.
                view.setOnClickListener(rowClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setDisallowInterceptTouchEvents(boolean value) {
        disallowInterceptTouchEvents = value;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Runs only on ACTION_DOWN, the start of each gesture. Asking the parent at that point
        // keeps it from intercepting the rest of that gesture.
        if (disallowInterceptTouchEvents && e.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter
        // triggers checkIfEmpty.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIfEmpty();
    }

    /**
     * While the adapter has no rows the empty view shows in place of the list.
     */
    public void setEmptyView(View view) {
        emptyView = view;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        // Does nothing until both an empty view and an adapter are set. Whichever of setEmptyView
        // and setAdapter is called last runs the first real check, so their order does not matter.
        if (emptyView == null || getAdapter() == null) {
            return;
        }
        boolean empty = getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the list's space in its parent's layout while the empty
        // view shows.
        setVisibility(empty ? INVISIBLE : VISIBLE);
    }
}
