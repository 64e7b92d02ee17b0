/*
 * Loads a news XML and cycles its headlines through a TextSwitcher. AsyncLoad fetches the text
 * through AsyncXmlLoader, parses each news element under root into mNews, then calls
 * StartTimer(0). Each timer Task posts a message to the Handler, which shows the next headline and
 * schedules the next tick mDelay later. The Handler and the load callback both run on the thread
 * that built the object, which must have a Looper.
 */
package Index;

import Common.AsyncXmlLoader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextSwitcher;

import com.lanlavo.m.android.Activity.MainActivity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class IndexNews{
	private NewsItem mCurrentItem;
	private boolean isLoaded = false;
	private News mNews;
	private Context mContext;
	private TextSwitcher mSwitcher;
	private int currentPosition = 0;
	private long mDelay = 3000;
	private Timer mTimer;
	private boolean mCancelled = false;
	/**
	 * Acts only on arg1 == 1, which is the tick that Task sends.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				// With no items, nothing is shown and no further tick is scheduled. The rotation
				// stops and mCurrentItem stays null, so a tap reloads.
				if(mNews.getItems().size() > 0){
				// mCurrentItem is set before the position advances, so a tap opens the headline on
				// screen. With three items, the ticks show 0, 1, 2 and then wrap to 0.
				mCurrentItem = mNews.getItems().get(
						currentPosition);
				String title = mCurrentItem.getTitle();
				String date = mCurrentItem.getDate();
				mSwitcher.setText(Html.fromHtml("<u>" + date + " "
						+ title + "</u>"));
				StartTimer(mDelay);
				currentPosition += 1;
				if (currentPosition >= mNews.getItems().size()) {
					currentPosition = 0;
				}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public IndexNews(final Context context, final String url,
			TextSwitcher switcher){
		mNews = new News();
		mContext = context;
		mSwitcher = switcher;
		mTimer = new Timer(true);
		// Until a headline has been shown, a tap reloads; after that it opens the current item in
		// MainActivity with Mode_WebView.
		mSwitcher.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(mCurrentItem != null){
					Intent intent = new Intent(mContext,
							MainActivity.class);
					intent.putExtra("title", mCurrentItem.title);
					intent.putExtra("url", mCurrentItem.url);
					intent.putExtra("mode", MainActivity.Mode_WebView);
					mContext.startActivity(intent);
				}
				else
					AsyncLoad(url);
			}
		});
		AsyncLoad(url);
	}
	
	public boolean getIsLoaded(){
		return this.isLoaded;
	}
	
	/**
	 * The list is created lazily and only appended to, so a reload adds to the existing items.
	 */
	public class News {
		private List<NewsItem> items;

		public List<NewsItem> getItems() {
			if (items == null) {
				items = new ArrayList<NewsItem>();
			}
			return items;
		}
	}

	public class NewsItem {
		private String title;
		private String date;
		private String url;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
	
	/**
	 * Runs on the timer's thread and only posts a message, leaving the view update to the
	 * Handler's thread.
	 */
	private class Task extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}
	}

	// RootElement
	private RootElement getRootElement() {
		// Matches news elements directly under a root element named root. Their attributes title,
		// date and url fill a NewsItem, null where absent.
		RootElement root = new RootElement("root");
		Element item = root.getChild("news");
		item.setStartElementListener(new StartElementListener() {
			public void start(Attributes attr) {
				NewsItem item = new NewsItem();
				item.setTitle(attr.getValue("title"));
				item.setDate(attr.getValue("date"));
				item.setUrl(attr.getValue("url"));
				mNews.getItems().add(item);
			}
		});
		return root;
	}

	public void AsyncLoad(final String url) {
		AsyncXmlLoader xmlLoader = new AsyncXmlLoader();
		xmlLoader.GetXmlContent(url, new AsyncXmlLoader.OnXmlCallBack() {

			@Override
			public void onXmlCallBack(String url, String Content) {
				// Any exception is logged, shows the retry text and does not set isLoaded. Items
				// parsed before the error stay in mNews.
				try {
					StringReader sr = new StringReader(Content);
					InputSource is = new InputSource(sr);
					SAXParserFactory factory = SAXParserFactory
							.newInstance();
					SAXParser parser = factory.newSAXParser();

					XMLReader reader = parser.getXMLReader();
					reader.setContentHandler(getRootElement()
							.getContentHandler());
					reader.parse(is);
					// isLoaded becomes true even when no news element was found. StartTimer(0)
					// makes the first headline appear at once.
					isLoaded = true;
					StartTimer(0);
				} catch (Exception e) {
					Log.d("zyApp", e.toString());
					mSwitcher.setText("载入失败...点击重新载入");
				}
			}
		});
	}

	protected void StartTimer(long delay) {
		// This is a one-shot schedule; the rotation continues only because each handled tick
		// schedules the next one, until cancel.
		if (!mCancelled) {
			// Timer.schedule throws IllegalStateException after the timer is cancelled, so the
			// flag stops a tick that arrives after cancel.
			mTimer.schedule(new Task(), delay);
		}
	}

	/**
	 * Stops the rotation for good and ends the timer's thread; the owning screen calls it when it
	 * is destroyed.
	 */
	public void cancel() {
		mCancelled = true;
		mTimer.cancel();
	}
}
