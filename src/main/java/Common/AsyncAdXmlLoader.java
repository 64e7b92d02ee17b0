/*
 * Parses an ad XML from a URL on a new thread and returns the result through XmlCallback. The
 * worker stores a soft reference to each AdXml in xmlCache, keyed by URL, and then posts the
 * object to a Handler for delivery.
 */
package Common;

import Index.AdXml;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AsyncAdXmlLoader {
	private HashMap<String, SoftReference<AdXml>> xmlCache;

	public AsyncAdXmlLoader() {
		if (xmlCache == null)
			xmlCache = new HashMap<String, SoftReference<AdXml>>();
	}

	/**
	 * 从XmlURL异步载入Xml并写入缓存, 载入完成后回调
	 * @param url
	 * @param xmlLoaded
	 * @return 总是返回null
	 */
	public AdXml getXml(final String url, final XmlCallback xmlLoaded) {
		// The Handler is bound to the calling thread's Looper, so getXml must be called on a
		// Looper thread, and xmlLoaded runs on that thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				xmlLoaded.xmlLoaded((AdXml) msg.obj, url);
			}
		};
		new Thread() {
			@Override
			public void run() {
				AdXml xml = new AdXml(url);
				synchronized (xmlCache) {
					xmlCache.put(url, new SoftReference<AdXml>(xml));
				}
				Message msg = handler.obtainMessage(0, xml);
				handler.sendMessage(msg);
			}
		}.start();
		return null;
	}
	public interface XmlCallback{
		public void xmlLoaded(AdXml adXml, String forUrl);
	}
}
