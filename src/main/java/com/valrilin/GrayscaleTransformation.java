/*
 * Turns each bitmap Picasso loads into a gray copy by drawing it through a zero-saturation color
 * matrix into a new ARGB_8888 bitmap. If that throws, it builds a gray copy in the source's own
 * config instead and multiplies a tiled noise texture over it. If both attempts fail, the source
 * comes back unchanged.
 */
package com.valrilin;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.norrerix.prognosis.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class GrayscaleTransformation implements Transformation {

    /**
     * Used only in the fallback, to load the noise drawable.
     */
    private final Picasso picasso;

    public GrayscaleTransformation(final Picasso picasso) {
        this.picasso = picasso;
    }

    @Override
    public Bitmap transform(Bitmap src) {

        try {
            Bitmap bmOut = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasResult = new Canvas(bmOut);
            ColorMatrix cm = new ColorMatrix();
            // Zero saturation maps every pixel to its weighted gray and keeps alpha.
            cm.setSaturation(0);
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            canvasResult.drawBitmap(src, 0, 0, paint);

            // Picasso expects the source to be recycled when a new bitmap is returned.
            src.recycle();
            return bmOut;
        } catch (Exception e) {
            e.printStackTrace();

            // Fallback: grayscale copy in the source config, multiplied with a tiled noise texture
            try {
                Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

                // get() loads synchronously, blocking until the drawable is decoded.
                Bitmap shader = picasso.load(R.drawable.noise).get();
                BitmapShader bitmapShader = new BitmapShader(shader, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0);
                ColorMatrixColorFilter cmf = new ColorMatrixColorFilter(colorMatrix);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColorFilter(cmf);

                Canvas canvas = new Canvas(dest);
                canvas.drawBitmap(src, 0, 0, paint);

                paint.setColorFilter(null);
                paint.setShader(bitmapShader);
                // MULTIPLY darkens each gray pixel by the noise beneath it, so mid-gray 128 over
                // noise 128 gives about 64.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

                src.recycle();
                shader.recycle();

                return dest;
            } catch (Exception f) {
                f.printStackTrace();
            }
        }
        // Reached only when both attempts throw, so src was never recycled.
        return src;
    }

    @Override
    public String key() {
        // Picasso's cache uses this key, and every instance shares it.
        return "grayscaleTransformation()";
    }
}
