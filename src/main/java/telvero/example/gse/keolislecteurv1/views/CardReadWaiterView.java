/*
 * Runs an endless waiting animation over four icons from an inflated layout: A, B, C and D fade in
 * one after another, then all four fade out together and the cycle starts again from A. The five
 * Animation fields are chained through listeners, so each animation's end starts the next step,
 * and nothing stops the loop once started. Animations are built before the layout is inflated,
 * which works because the listeners only read waiterLayout when an animation ends, by which time
 * the constructor has set it. The cycle is started in onFinishInflate.
 */
package telvero.example.gse.keolislecteurv1.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import telvero.example.gse.keolislecteurv1.R;

public class CardReadWaiterView extends RelativeLayout {

    public RelativeLayout waiterLayout;
    /**
     * One fade-in per icon so that each step has its own listener deciding what comes next; all
     * four load the same fade_in resource.
     */
    Animation iconAFadeIn;
    Animation iconBFadeIn;
    Animation iconCFadeIn;
    Animation iconDFadeIn;
    /**
     * A single fade-out shared by all four icons; its listener restarts the cycle.
     */
    Animation fadeOutAnim;


    public CardReadWaiterView(Context context) {
        super(context);
        initAnimations();
        inflateLayout(context);
    }

    public CardReadWaiterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations();
        inflateLayout(context);
    }

    public CardReadWaiterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimations();
        inflateLayout(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CardReadWaiterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAnimations();
        inflateLayout(context);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.3f;

    }

    public void initAnimations()
    {
        //Initialisation des Animations
        iconAFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        iconBFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        iconCFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        iconDFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

        // The end of A's fade-in makes B visible and fades it in; the same pattern carries B to C
        // and C to D below.
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                waiterLayout.findViewById(R.id.NFCIconB).setVisibility(VISIBLE);
                waiterLayout.findViewById(R.id.NFCIconB).startAnimation(iconBFadeIn);
            }
        };
        iconAFadeIn.setAnimationListener(animationListener);

        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                waiterLayout.findViewById(R.id.NFCIconC).setVisibility(VISIBLE);
                waiterLayout.findViewById(R.id.NFCIconC).startAnimation(iconCFadeIn);
            }
        };
        iconBFadeIn.setAnimationListener(animationListener);

        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                waiterLayout.findViewById(R.id.NFCIconD).setVisibility(VISIBLE);
                waiterLayout.findViewById(R.id.NFCIconD).startAnimation(iconDFadeIn);
            }
        };
        iconCFadeIn.setAnimationListener(animationListener);

        // The end of D's fade-in starts the one fadeOutAnim instance on all four icons at once, so
        // they fade out together.
        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                waiterLayout.findViewById(R.id.NFCIconA).startAnimation(fadeOutAnim);
                waiterLayout.findViewById(R.id.NFCIconB).startAnimation(fadeOutAnim);
                waiterLayout.findViewById(R.id.NFCIconC).startAnimation(fadeOutAnim);
                waiterLayout.findViewById(R.id.NFCIconD).startAnimation(fadeOutAnim);
            }
        };
        iconDFadeIn.setAnimationListener(animationListener);

        // The end of the fade-out resets the cycle: B, C and D become INVISIBLE so they can be
        // revealed one by one again, and A is shown with its fade-in restarted, which begins the
        // next round.
        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                waiterLayout.findViewById(R.id.NFCIconB).setVisibility(INVISIBLE);
                waiterLayout.findViewById(R.id.NFCIconC).setVisibility(INVISIBLE);
                waiterLayout.findViewById(R.id.NFCIconD).setVisibility(INVISIBLE);
                waiterLayout.findViewById(R.id.NFCIconA).setVisibility(VISIBLE);
                waiterLayout.findViewById(R.id.NFCIconA).startAnimation(iconAFadeIn);

            }
        };
        fadeOutAnim.setAnimationListener(animationListener);
    }

    public void inflateLayout(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true returns this view itself, so waiterLayout is this view and lookups on
        // it search the inflated children.
        waiterLayout = (RelativeLayout) inflater.inflate(R.layout.component_card_read_waiter, this, true);
    }

    @Override
    public void onFinishInflate() {
        // Android's layout inflater calls onFinishInflate when the view is created from XML, so
        // that is where the cycle starts; a view built with new in code does not reach this step
        // and does not animate until something calls it.
        super.onFinishInflate();
        // Only A is made visible here; B, C and D are revealed by the listeners as the chain
        // reaches them.
        waiterLayout.findViewById(R.id.NFCIconA).setVisibility(VISIBLE);
        waiterLayout.findViewById(R.id.NFCIconA).startAnimation(iconAFadeIn);
    }


}
