/*
 * Two callbacks: one gets an Object result with width, index and filter; the other gets a Bitmap.
 */
package net.cytania.smarthome;

import android.graphics.Bitmap;

public  interface ImageLoadCallback{
    public void onImageResult(final int requestedWidth,final Object bitmap, final int loadingIndex, final int reqFilter);
    public void onBitmapReady(final Bitmap bitmap );
}
