/*
 * Loads drawables for ad UI from the app's assets and converts between Drawable, Bitmap, byte
 * arrays and Base64 text. The asset loaders pick a file name from a style number or take it
 * directly, and return null when the asset cannot be opened or decoded. getNvSoundIcon decodes one
 * of two byte arrays held in JMobConfig. bitmap2Bytes, getBytes2Bitmap and bitmapToBase64 catch
 * failures and return null rather than throwing, so callers must check for null.
 */
package com.altavel.adsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.calbetor.JMobConfig;
import com.calbetor.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PicUtils {

    /**
     * Style values 1 to 4 select one of four alternate close-button images. Any other value,
     * including 0 and negatives, keeps uniplayad_close.png. Any exception, such as a missing
     * asset, is swallowed and null returned.
     */
    public static Drawable loadImageFromAsserts(Context context,int close_style) {
        String bmp = "uniplayad_close.png";
        if(close_style ==1){
            bmp = "uniplayad_close_old.png";
        }
        if(close_style ==2){
            bmp = "uniplayad_close_google.png";
        }
        if(close_style ==3){
            bmp = "uniplayad_close_unity.png";
        }
        if(close_style ==4){
            bmp = "uniplayad_close_vungle.png";
        }
        try {
            InputStream inputStream = context.getResources().getAssets().open(bmp);
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            return drawable;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 0 selects uniplayad_logo.png and every other value selects the _jl variant. Failures return
     * null without logging.
     */
    public static Drawable loadLogoImageFromAsserts(Context context,int logo_style) {
        String bmp = "uniplayad_logo.png";
        if(logo_style ==0){
            bmp = "uniplayad_logo.png";
        }else{
            bmp = "uniplayad_logo_jl.png";
        }
        try {
            InputStream inputStream = context.getResources().getAssets().open(bmp);
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            return drawable;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * If decoding fails, getBytes2Bitmap returns null, and the returned BitmapDrawable then wraps
     * a null bitmap instead of this method returning null.
     */
    public static Drawable getNvSoundIcon(boolean isMute){
        Bitmap bitmap = null;
        if(isMute){
            bitmap =   getBytes2Bitmap(JMobConfig.icon_s_j);
        }else{
            bitmap =   getBytes2Bitmap(JMobConfig.icon_s_y);
        }
        return new BitmapDrawable(null, bitmap);
    }
    /**
     * Same loading as the style overloads, but takes the asset path directly and logs the
     * exception before returning null.
     */
    public static Drawable loadImageFromAsserts(Context context, String bmp) {
        try {
            InputStream inputStream = context.getResources().getAssets().open(bmp);
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            return drawable;
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return null;
    }

    /**
     * Renders any drawable into a new bitmap of its intrinsic size. Drawables with no intrinsic
     * size report -1, and createBitmap then throws. Non-opaque drawables get ARGB_8888 to keep
     * transparency. Opaque ones use RGB_565, which needs half the memory per pixel.
     */
    public static Bitmap drawableToBitamp(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(bitmap);
        // draw() paints within the drawable's current bounds, so they are set to the full bitmap
        // first. Otherwise the drawable would paint at whatever bounds it had before.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static byte[] bitmap2Bytes(Bitmap bm) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect. A null bitmap throws inside
            // the try and yields null.
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
        return null;
    }

    public static Bitmap getBytes2Bitmap(byte[] b) {
        try {
            // decodeByteArray returns null for bytes it cannot decode. A null array throws, is
            // caught, and also yields null.
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Throwable e) {
        }
        return null;
    }



    public static String bitmapToBase64(Bitmap mbitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (mbitmap != null) {
                baos = new ByteArrayOutputStream();
                // JPEG has no alpha channel, so transparent pixels lose their transparency.
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // bytes after close, and the second close in finally changes nothing.
                mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks into long output. A null bitmap skips this
                // block and the method returns null.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }
}
