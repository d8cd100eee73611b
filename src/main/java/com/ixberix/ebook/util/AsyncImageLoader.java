/*
 * Loads an image off the UI thread and hands it back through a callback. loadDrawable starts one
 * new thread per call, which builds the bitmap and wraps it in a drawable, then posts it to a
 * Handler. The Handler passes the drawable, the target view and the URL to
 * ImageCallback.imageLoaded.
 */
package com.ixberix.ebook.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.ixberix.ebook.view.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AsyncImageLoader {
	private HashMap<String, WeakReference<Drawable>> imageCache=new HashMap<String, WeakReference<Drawable>>();
	
	public Drawable loadDrawable(final String imageUrl,final CircleImageView iv,final ImageCallback imageCallback)
	{
		// A Handler built without a Looper binds to the calling thread's Looper. Call loadDrawable
		// from a Looper thread such as the main thread, and imageLoaded then runs on that thread.
		final Handler handler=new Handler(){
			@Override
			public void handleMessage(Message message)
			{
				imageCallback.imageLoaded((Drawable)message.obj,iv,imageUrl);
			}
		};
		new Thread()
		{
			@Override
			public void run()
			{
				Bitmap bitmap = BitMapUtil.getBitmap(imageUrl, 200, 200);
				Drawable drawable = new BitmapDrawable(bitmap);
				Message msg=handler.obtainMessage(0, drawable);
				handler.sendMessage(msg);
			}
		}.start();
		// The drawable reaches the caller only through the callback.
		return null;
	}
	
	public interface ImageCallback{
		public void imageLoaded(Drawable drawable,CircleImageView iv,String imageUrl);
	}
	 


}
