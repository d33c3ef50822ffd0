package telvero.example.gse.keolislecteurv1.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text in the Roboto typeface. The typeface is read once from assets/fonts/Roboto-Regular.ttf.
 */
public class RobotoTextView extends TextView {

    /**
     * Shared by all instances; filled in by the first init call.
     */
    private static Typeface typeface;

    public RobotoTextView(Context context) {
        super(context);
        init();
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Loaded on first use, then applied to every new view without reading the asset again.
        if (typeface == null)
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
        setTypeface(typeface);
    }
}
