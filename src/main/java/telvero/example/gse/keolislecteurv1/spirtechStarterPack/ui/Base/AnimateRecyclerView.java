/*
 * Fades and slides each laid-out child up into place, staggered by position, and swallows touches
 * until the last child's animation has started.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AnimateRecyclerView extends RecyclerView
{
    public AnimateRecyclerView(Context context)
    {
        this(context, null);
    }

    public AnimateRecyclerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AnimateRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Set only by the delayed callback in onLayout and never cleared, so later layouts re-animate
     * without blocking touches.
     */
    private boolean animationFinished = false;

    private void animateItemIn(View child, int position)
    {
        int duration = 200;
        // Each position adds 100 ms: position 3 starts at 300 ms and, with the 200 ms duration,
        // ends at 500 ms.
        int delay = position * 100;

        // Cancelling first lets a repeated layout pass restart the animation from the offset,
        // transparent state.
        child.animate().cancel();
        child.setTranslationY(100);
        child.setAlpha(0.f);

        child.animate()
             .alpha(1.f)
             .translationY(0.f)
             .setDuration(duration)
             .setStartDelay(delay);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Disable touch events when view not created
        if(!animationFinished)   return true;
        else
            return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Animate all childs
        for(int i=0; i < getChildCount(); ++i)
        {
            animateItemIn(getChildAt(i), i);

            // Enable touch event when view created
            if(i == getChildCount() - 1)
                getHandler().postDelayed(new Runnable()
                                         {
                                             @Override
                                             public void run()
                                             {
                                                 animationFinished = true;
                                             }
                                         },
                                         i * 100);
        }
    }
}
