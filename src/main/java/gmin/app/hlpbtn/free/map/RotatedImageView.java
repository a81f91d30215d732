/*
 * Shows each bitmap passed to setImageBitmap already rotated by the fixed angle given at
 * construction.
 */
package gmin.app.hlpbtn.free.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

public class RotatedImageView extends ImageView {
    float rotationDegrees = 0.0f;

    public RotatedImageView(Context context, float rotationDegrees) {
        super(context);
        this.rotationDegrees = rotationDegrees;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.rotate(rotationDegrees, canvas.getHeight() / 2, canvas.getWidth() / 2);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());

        // The target keeps the source's size, so rotated parts that fall outside it are clipped: a
        // 100×50 bitmap turned 90° keeps only its middle 50×50 region.
        Bitmap dst = Bitmap.createBitmap(src.width() * 1, src.height() * 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        Rect dst2 = new Rect(canvas.getWidth() / 2 - bm.getWidth() * 1/2, canvas.getHeight() / 2 - bm.getHeight() * 1/2, canvas.getWidth() / 2 + bm.getWidth() * 1/2, canvas.getHeight() / 2 + bm.getHeight() * 1/2);
        // A zero angle copies the bitmap without the smoothing paint. Other angles rotate about
        // the center with anti-aliasing and bitmap filtering.
        if(rotationDegrees == 0.0f) {
            canvas.drawBitmap(bm, src, dst2, null);
        }
        else{

            // save and restore keep the rotation local to this one draw.
            canvas.save();
            canvas.rotate(rotationDegrees, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.drawBitmap(bm, src, dst2, paint);
            canvas.restore();
        }
        super.setImageBitmap(dst);

    }

}
