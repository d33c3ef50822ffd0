/*
 * Loops a three-stage waiting animation over children of an inflated layout:
 * transpole_wait_machine, transpole_wait_machine_entonnoir and transpole_wait_contract slide in,
 * then the entonnoir view shakes while the contract and card views move, then the first three
 * slide out and slide in again. Each stage is started from the end listener of the previous one,
 * so the loop has no exit. The card view never slides. Animations are built before inflation
 * because listeners read waiterLayout only when they fire, and onFinishInflate starts the first
 * slide-in.
 */
package telvero.example.gse.keolislecteurv1.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import telvero.example.gse.keolislecteurv1.R;

public class LoadingWaiterView extends RelativeLayout {

    public RelativeLayout waiterLayout;
    Animation shakingAnim;
    Animation littleBottomAnim;
    Animation smallLittleBottomAnim;
    Animation slideOutAnim;
    Animation slideInAnim;

    public LoadingWaiterView(Context context) {
        super(context);
        initAnimations();
        inflateLayout(context);
    }

    public LoadingWaiterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations();
        inflateLayout(context);
    }

    public LoadingWaiterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimations();
        inflateLayout(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingWaiterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAnimations();
        inflateLayout(context);
    }

    public void initAnimations() {
        //Initialisation des Animations
        shakingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shaking_anim);
        littleBottomAnim = AnimationUtils.loadAnimation(getContext(), R.anim.little_bottom_anim);
        smallLittleBottomAnim = AnimationUtils.loadAnimation(getContext(), R.anim.small_little_bottom_anim);
        slideInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_to_right);
        slideOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        // When the slide-in ends, shakingAnim on the entonnoir view, littleBottomAnim on the
        // contract and smallLittleBottomAnim on the card start together.
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                waiterLayout.findViewById(R.id.transpole_wait_machine_entonnoir).startAnimation(shakingAnim);
                waiterLayout.findViewById(R.id.transpole_wait_contract).startAnimation(littleBottomAnim);
                waiterLayout.findViewById(R.id.transpole_wait_card).startAnimation(smallLittleBottomAnim);

            }
        };

        slideInAnim.setAnimationListener(animationListener);

        // Of the three middle movements only smallLittleBottomAnim has a listener, so its duration
        // alone decides when the slide-out begins; shakingAnim and littleBottomAnim may still be
        // running or already done at that point.
        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                waiterLayout.findViewById(R.id.transpole_wait_machine).startAnimation(slideOutAnim);
                waiterLayout.findViewById(R.id.transpole_wait_machine_entonnoir).startAnimation(slideOutAnim);
                waiterLayout.findViewById(R.id.transpole_wait_contract).startAnimation(slideOutAnim);
            }
        };

        smallLittleBottomAnim.setAnimationListener(animationListener);

        // The end of the slide-out starts slideInAnim on the same three views, closing the loop
        // back to the first stage.
        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                waiterLayout.findViewById(R.id.transpole_wait_machine).startAnimation(slideInAnim);
                waiterLayout.findViewById(R.id.transpole_wait_machine_entonnoir).startAnimation(slideInAnim);
                waiterLayout.findViewById(R.id.transpole_wait_contract).startAnimation(slideInAnim);
            }
        };
        slideOutAnim.setAnimationListener(animationListener);
    }

    public void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes waiterLayout this view itself.
        waiterLayout = (RelativeLayout) inflater.inflate(R.layout.component_loading_waiter, this, true);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Starts the first stage; this runs when the view is inflated from XML, not when it is
        // built with new in code.
        waiterLayout.findViewById(R.id.transpole_wait_machine).startAnimation(slideInAnim);
        waiterLayout.findViewById(R.id.transpole_wait_machine_entonnoir).startAnimation(slideInAnim);
        waiterLayout.findViewById(R.id.transpole_wait_contract).startAnimation(slideInAnim);
    }
}
