/*
 * Gives an ImageView a pressed look: on touch-down it lays a semi-transparent white SCREEN colour
 * filter over the image, and on release or cancel it sets a fully transparent one. onTouch returns
 * false, so the view's own touch and click handling still run after it. bmpBrend separately
 * rewrites a bitmap in place, using spritPixelData to split each pixel into A, R, G and B and
 * keeping only the colour bytes.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

/**
 * ボタンを押す度に、画像をロールオーバー状態にするクラス<br>
 */
public class OnTouchToRolloverListener implements OnTouchListener {

    /**
     * Tag for the per-pixel debug logs in bmpBrend.
     */
    public static final String TAG = "android";
    protected int bgColor = Color.WHITE;

    public OnTouchToRolloverListener() {
    }

    public OnTouchToRolloverListener(int bgColor) {
        this.bgColor = bgColor;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The listener must be attached to an ImageView, otherwise this cast throws
        // ClassCastException.
        ImageView imgBtn = (ImageView) v;
        imgBtn.setClickable(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Alpha 0x64 of white in SCREEN mode lightens every pixel, which is the pressed
                // look.
                imgBtn.setColorFilter(0x64FFFFFF, PorterDuff.Mode.SCREEN);
                break;
            case MotionEvent.ACTION_UP:
                // White with alpha 0 in SCREEN mode leaves the colours unchanged, undoing the
                // press tint.
                imgBtn.setColorFilter(0x00FFFFFF, PorterDuff.Mode.SCREEN);
                break;
            case MotionEvent.ACTION_CANCEL:
                imgBtn.setColorFilter(0x00FFFFFF, PorterDuff.Mode.SCREEN);
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's click handling still fires.
        return false;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
    
    /**
     * bmpのBrendをする処理
     * 
     * @param originalBmp 編集元BitmapImage
     * @return 編集後BitmapImage
     */
    public Bitmap bmpBrend(Bitmap originalBmp) {
        
        int width = originalBmp.getWidth();
        int height = originalBmp.getHeight();
        
        // One int per pixel, row by row, holding the whole image at once.
        int[] pxDate = new int[width * height];
        originalBmp.getPixels(pxDate, 0, width, 0, 0, width, height);
        
        for (int j = 0 ; j < height ; j++) {
            for (int i = 0 ; i < width ; i++) {
                
                // Row-major index, e.g. width 10, row j=2, column i=3 gives 23.
                final int position = j * width + i;
                
                Log.d(TAG, "before pixcel:" + Integer.toString(pxDate[position], 16));
                
                int btDate[] = spritPixelData(pxDate[position]);
                // The new alpha is kept already shifted into the top byte, while the colour bytes
                // are shifted back below; their bits never overlap, so the XORs act as OR.
                btDate[0] = 0x96000000;
                // Example: 0xFF336699 splits into {0xFF,0x33,0x66,0x99} and rebuilds as
                // 0x96336699.
                int color = btDate[0] ^ (btDate[1] << 16);
                color = color ^ (btDate[2] << 8);
                color = color ^ btDate[3];
                
                pxDate[position] = color;
                
                Log.d(TAG, "after pixcel:" + Integer.toString(pxDate[position], 16));
            }
        }
        // Writes back into the passed bitmap, which must be mutable, and returns that same
        // instance.
        originalBmp.setPixels(pxDate, 0, width, 0, 0, width, height);
        return originalBmp;
    }
    
    /**
     * ARGBを一つの配列データに
     * 
     * @params pixcel 32bit ARGB Pixcel Date
     * @return 分離したARGBのByteデータ
     */
    public int[] spritPixelData(int pixcel) {

        // A R G B の各バイトに分離
        int[] seq = {(pixcel >>> 24), ((pixcel << 8) >>> 24),
                ((pixcel << 16) >>> 24), ((pixcel << 24) >>> 24)};

        // Unsigned shifts keep each element in 0..255, e.g. 0xFF336699 gives {255,51,102,153}.
        return seq;
    }

    
}
