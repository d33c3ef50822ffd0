package telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import telvero.example.gse.keolislecteurv1.R;

public class RadialGradientView extends View
{
    private Paint paint;

    private final float centerX;
    private final float centerY;
    private final float radius;

    private final int startColor;
    private final int centerColor;
    private final int endColor;

    public RadialGradientView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The indices passed to getColor and getFloat are positions in the
        // R.styleable.RadialGradientView array; reordering that array changes which attribute each
        // field reads.
        TypedArray a = context.obtainStyledAttributes(attrs,
                                                      R.styleable.RadialGradientView,
                                                      0, 0);

        startColor  = a.getColor(5,
                                 getResources().getColor(R.color.BgGradientColorStart));
        centerColor = a.getColor(0,
                                 getResources().getColor(R.color.BgGradientColorCenter));
        endColor    = a.getColor(3,
                                 getResources().getColor(R.color.BgGradientColorEnd));

        // Center and radius are fractions of the view size, not pixels. The defaults put the
        // center in the middle and the radius at the full width.
        radius   = a.getFloat(4, 1.f);
        centerX  = a.getFloat(1, 0.5f);
        centerY  = a.getFloat(2, 0.5f);

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // paint is created in onMeasure, which the framework runs before the first draw.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The shader is rebuilt on every measure from the measure-spec sizes. Example: a 400x200
        // view with defaults gets center (200, 100) and radius 400. With no stop positions the
        // three colors are spread evenly, and CLAMP fills everything past the radius with
        // endColor. The gradient takes no radius of zero, so a zero width gets the smallest one.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shader shader = new RadialGradient(w * centerX,
                                           h * centerY,
                                           Math.max(w * radius, Float.MIN_VALUE),
                                           new int[] {startColor, centerColor, endColor},
                                           null,
                                           Shader.TileMode.CLAMP);

        paint.setDither(true);
        paint.setShader(shader);
    }
}
