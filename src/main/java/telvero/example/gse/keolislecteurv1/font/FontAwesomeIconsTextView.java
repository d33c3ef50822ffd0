/*
 * Text view that always draws with a typeface loaded from the app's assets, so glyph code points
 * set as its text appear as icons. All three constructors go through init. The typeface sits in a
 * static field, so every instance shares one loaded copy.
 */
package telvero.example.gse.keolislecteurv1.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows Font Awesome glyphs (e.g. bell U+F0F3) set as its text. The typeface is read once from assets/fonts/fontawesome-webfont.ttf.
 */
public class FontAwesomeIconsTextView extends TextView {

    private static Typeface typeface;

    public FontAwesomeIconsTextView(Context context) {
        super(context);
        init();
    }

    public FontAwesomeIconsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontAwesomeIconsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Loaded by the first instance only; later instances reuse it.
        if (typeface == null)
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
        setTypeface(typeface);
    }
}
