// Stand-in for the PullToRefresh library's PullToRefreshBase: a view holding a scrollable view that refreshes when pulled down at its top.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private T refreshableView;
    private ProgressBar progressBar;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing = false;
    private float downY = -1;
    private int touchSlop;
    private float pullDistance;

    /**
     * attrs goes only to LinearLayout, whereas the library also reads its own attributes, such as
     * the pull mode, and can refresh from the end of the list as well.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = 60 * getResources().getDisplayMetrics().density;
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addView(progressBar, params);
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        progressBar.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = !refreshing && isReadyForPull() ? event.getY() : -1;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return downY >= 0 && event.getY() - downY > touchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = !refreshing && isReadyForPull() ? event.getY() : -1;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (downY >= 0 && event.getY() - downY > pullDistance) {
                refreshing = true;
                progressBar.setVisibility(VISIBLE);
                if (onRefreshListener != null) onRefreshListener.onRefresh(this);
            }
            downY = -1;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            downY = -1;
        }
        return true;
    }
}
