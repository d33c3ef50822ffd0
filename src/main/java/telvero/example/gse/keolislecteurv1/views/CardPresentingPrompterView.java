/*
 * Shows a card prompt inflated from a layout resource and slides one of its children in on demand.
 * Each constructor inflates the layout into the view itself, so the content exists when
 * construction ends, and callers invoke slideInCard whenever the card should animate in.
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

public class CardPresentingPrompterView extends RelativeLayout {

    public RelativeLayout promptLayout;

    public CardPresentingPrompterView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public CardPresentingPrompterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public CardPresentingPrompterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CardPresentingPrompterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }
    
    public void slideInCard()
    {
        // A new slide_in_top animation is loaded on each call and run on the card_anim child, so
        // calling again starts the slide over.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        promptLayout.findViewById(R.id.card_anim).startAnimation(anim);
    }

    public void inflateLayout(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate adds the layout's views under this view and returns this
        // view itself, so promptLayout is the same object and findViewById on it searches this
        // view's children.
        promptLayout = (RelativeLayout) inflater.inflate(R.layout.component_card_prompter, this, true);
    }
    
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

    }
}
