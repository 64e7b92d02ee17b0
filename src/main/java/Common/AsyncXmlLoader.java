/*
 * Fetches a URL's body as a string on a new thread and caches it under the URL as a soft
 * reference. It then delivers the body through OnXmlCallBack on the thread that called
 * GetXmlContent, using a Handler bound to that thread's Looper.
 */
package Common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AsyncXmlLoader {
	private HashMap<String, SoftReference<String>> xmlCache;

	public AsyncXmlLoader() {
		xmlCache = new HashMap<String, SoftReference<String>>();
	}

	/**
	 * 异步读取Xml文件，并自动缓存
	 * 
	 * @param url
	 *			地址
	 * @param onXmlCallBack
	 *			回调
	 * @return 总是返回null，内容通过回调返回
	 */
	public String GetXmlContent(final String url,
			final OnXmlCallBack onXmlCallBack) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				onXmlCallBack.onXmlCallBack(url, (String) msg.obj);
			}
		};
		new Thread() {
			@Override
			public void run() {
				String content = "";
				// A failed fetch is only logged. The empty string is still cached and passed to
				// the callback, so callers see a failure as empty content.
				try {
					content = HttpHelper.getContent(url);
				} catch (Exception e) {
					Log.d("zyApp", e.toString());
				}
				xmlCache.put(url, new SoftReference<String>(content));
				Message msg = handler.obtainMessage(0, content);
				handler.sendMessage(msg);
			}
		}.start();
		return null;
	}

	public interface OnXmlCallBack {
		void onXmlCallBack(String url, String Content);
	}
}
