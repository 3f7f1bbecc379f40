/*
 * Detects a drag that begins on a row's reorder handle and reports row positions to two listeners.
 * onInterceptTouchEvent decides on the down event and records the start row in mDragFrom. From
 * then on onTouchEvent owns the whole gesture, updating mDragTo and calling back, until up or
 * cancel resets mDragFrom.
 */
package com.belrolia.taskbarw8.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belrolia.taskbarw8.R;

/**
 * A ListView whose rows are moved by their visible action_reorder handle. A press on a handle
 * starts a drag from that row; while the finger moves over other rows drag(start, row) is called
 * each time the row changes, and on release drop(start, row) with the last row passed over. A
 * press anywhere else is an ordinary list touch. No floating copy of the row is drawn.
 */
public class TouchListView extends ListView {
    private DragListener mDragListener;
    private DropListener mDropListener;
    /**
     * Holds INVALID_POSITION whenever no drag is running; onTouchEvent checks it to choose between
     * drag handling and normal list handling.
     */
    private int mDragFrom = INVALID_POSITION;
    private int mDragTo = INVALID_POSITION;
    /**
     * Reused on each down event to hold the handle's bounds, converted into this list's
     * coordinates.
     */
    private final Rect mHandleRect = new Rect();

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                // Positions count from the start of the adapter, while child indexes count from
                // the first visible row, hence the subtraction.
                View row = getChildAt(position - getFirstVisiblePosition());
                View handle = row.findViewById(R.id.action_reorder);
                if (handle != null && handle.getVisibility() == VISIBLE) {
                    handle.getDrawingRect(mHandleRect);
                    offsetDescendantRectToMyCoords(handle, mHandleRect);
                    if (mHandleRect.contains(x, y)) {
                        // Taking the gesture here keeps the row from being clicked.
                        mDragFrom = position;
                        mDragTo = position;
                        // The down event is then delivered to onTouchEvent, which consumes it
                        // through the default branch so that the rest of the gesture follows it
                        // there.
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        // Worked example: a drag from row 2 over rows 3 and 4, released below the list, calls
        // drag(2, 3), then drag(2, 4), then drop(2, 4). A release without moving calls drop(2, 2).
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Outside any row (e.g. below the last one) the last row passed over is kept.
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION && position != mDragTo) {
                    mDragTo = position;
                    if (mDragListener != null) {
                        mDragListener.drag(mDragFrom, mDragTo);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mDropListener != null) {
                    mDropListener.drop(mDragFrom, mDragTo);
                }
                mDragFrom = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragFrom = INVALID_POSITION;
                break;
            default:
                break;
        }
        // Every event of a drag is consumed, so the list does not scroll or click while a row is
        // being dragged.
        return true;
    }

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }
}
