/*
 * Loads images by URL and keeps them in a memory cache of soft references, which the garbage
 * collector may clear. A cache hit calls the ImageCallback at once. A miss starts a thread that
 * downloads through HttpHelper and decodes the bytes, then posts the Drawable to a Handler on the
 * calling thread, which caches it and calls back.
 */
package Common;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AsyncImageLoader {
	private HashMap<String, SoftReference<Drawable>> imageCache;

	public AsyncImageLoader() {
		imageCache = new HashMap<String, SoftReference<Drawable>>();
	}

	/**
	 * 异步载入图片并缓存；缓存中有时立即回调。调用线程须有Looper，回调在该线程执行
	 * 
	 * @return 缓存中的图片，没有时返回null
	 */
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		SoftReference<Drawable> ref = imageCache.get(imageUrl);
		// A collected drawable leaves a null referent, which counts as a miss.
		Drawable cached = ref == null ? null : ref.get();
		if (cached != null) {
			imageCallback.imageLoaded(cached, imageUrl);
			return cached;
		}
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				imageCache.put(imageUrl, new SoftReference<Drawable>((Drawable) msg.obj));
				imageCallback.imageLoaded((Drawable) msg.obj, imageUrl);
			}
		};
		// Each miss starts its own thread, so two calls for one URL download it twice.
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] data = HttpHelper.getByte(HttpHelper.getConn(imageUrl)
							.getInputStream());
					Drawable drawable = Drawable.createFromStream(
							new ByteArrayInputStream(data), imageUrl);
					// On a null decode or any exception nothing is sent, and the callback never
					// runs.
					if (drawable != null) {
						handler.sendMessage(handler.obtainMessage(0, drawable));
					}
				} catch (Exception e) {
					Log.d("AsyncImageLoader", e.toString());
				}
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
