package telvero.example.gse.keolislecteurv1.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows Material Design Icons glyphs (e.g. chevron-down U+F140) set as its text. The typeface is read once from assets/fonts/materialdesignicons-webfont.ttf.
 */
public class MaterialDesignIconsTextView extends TextView {

    /**
     * Static, so the asset file is read once per process, not once per view.
     */
    private static Typeface typeface;

    public MaterialDesignIconsTextView(Context context) {
        super(context);
        init();
    }

    public MaterialDesignIconsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialDesignIconsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // All three constructors pass through here; only the first call creates the typeface, and
        // the rest just apply it.
        if (typeface == null)
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/materialdesignicons-webfont.ttf");
        setTypeface(typeface);
    }
}
