package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import java.io.ByteArrayOutputStream;

/** Bitmap helpers for avatars and photos, and dp to pixel conversion. */
public class ImageUtils {

    public static int dpToPx(float dp, Context context) {
        return Math.round(toPixels(context, dp));
    }

    public static float toPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Cuts the bitmap to a circle and draws a ring of the given colour and width around it. */
    public static Bitmap circleWithBorder(Context context, Bitmap bitmap, int color, int width) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(cropToSquare(bitmap), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius - width, paint);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(color);
        ring.setStrokeWidth(width);
        canvas.drawCircle(radius, radius, radius - width / 2f, ring);
        return out;
    }

    /** Draws a square frame of the given colour and width over the bitmap's edges. */
    public static Bitmap addBorder(Context context, Bitmap bitmap, int color, int width) {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        new Canvas(out).drawRect(width / 2f, width / 2f, out.getWidth() - width / 2f, out.getHeight() - width / 2f, paint);
        return out;
    }

    public static Drawable toDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** A bitmap carries no orientation of its own: a landscape picture is turned upright. */
    public static Bitmap fixOrientation(Bitmap bitmap) {
        if (bitmap.getWidth() <= bitmap.getHeight()) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap cropToSquare(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /** Scales by the ratio that fits width x height into maxWidth x maxHeight (never enlarges). */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height, int maxWidth, int maxHeight) {
        float ratio = Math.min(1f, Math.min(maxWidth / (float) width, maxHeight / (float) height));
        return scaleBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)));
    }

    public static Bitmap toBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Upright and square, as a profile picture is kept. */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        return cropToSquare(fixOrientation(bitmap));
    }

    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap resize(byte[] data, int width, int height, int maxWidth, int maxHeight) {
        return scaleToFit(BitmapFactory.decodeByteArray(data, 0, data.length), width, height, maxWidth, maxHeight);
    }
}
