/*
 * Reports single taps on RecyclerView rows to an OnItemClickListener, passing the tapped child
 * view and its adapter position, while leaving every touch for the RecyclerView to handle as
 * usual.
 */
package telvero.example.gse.keolislecteurv1.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

    private OnItemClickListener listener;

    public interface OnItemClickListener {

        void onItemClick(View v, int position);

    }
    GestureDetector  gestureDetector;

    public RecyclerTouchListener(Context context, OnItemClickListener listener) {
        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true here makes the detector report true only for the event that completes
            // a single tap.
            @Override public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // The position is RecyclerView.NO_POSITION when the child has no adapter position, for
            // example while it is being removed.
            listener.onItemClick(child, view.getChildAdapterPosition(child));
        }
        // Never intercepts, so scrolling and child clicks keep working and onTouchEvent below
        // receives no events.
        return false;
    }

    @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
