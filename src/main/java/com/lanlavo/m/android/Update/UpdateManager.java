/*
 * Checks a server for a newer app version, then downloads and installs the new package.
 * CheckUpdate fetches the version XML on a worker thread, then parses it through checkHandler and
 * compares its verCode with the installed code from Config. A newer version opens a dialog.
 * Choosing to upgrade starts a second worker thread, which streams the package to saveFileName and
 * sends messages to mHandler; mHandler updates the progress dialog and starts the installer when
 * the stream ends. interceptFlag is shared by the dialog buttons and the download loop and stops
 * the loop.
 */
package com.lanlavo.m.android.Update;

import Common.Config;
import Common.HttpHelper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.lanlavo.m.android.Activity.ActivityBase;
import com.lanlavo.m.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UpdateManager {

	/**
	 * When a forced update is refused, this is cast to ActivityBase to shut the app down, so it
	 * must be one in that case.
	 */
	private Context _context;
	/**
	 * Set by the cancel and exit buttons; the download loop reads it after each chunk and stops
	 * when it is true.
	 */
	protected boolean interceptFlag;
	private String verUrl;
	private String apkUrl;
	/**
	 * Directory created when missing before the package is written; saveFileName is opened as its
	 * own full path.
	 */
	private String savePath;
	protected String saveFileName;
	protected static final int DOWN_UPDATE = 1;
	protected static final int DOWN_OVER = 2;
	protected static final int DOWN_FAILED = 3;
	private ProgressDialog mDownloading;
	private ProgressBar mProgress;
	private ProgressDialog mCheckDialog;
	private VersionInfo verInfo;
	/**
	 * When true, no check dialog, "no update" notice or error text is shown; only the update
	 * dialog can appear.
	 */
	private boolean slienceCheck = false;
	
	/**
	 * Percentage written by the download thread and read by mHandler on each DOWN_UPDATE message.
	 */
	protected int progress;

	public UpdateManager(Context context, String verUrl, String apkUrl,
			String savePath, String saveFileName) {
		_context = context;
		this.verUrl = verUrl;
		this.apkUrl = apkUrl;
		this.savePath = savePath;
		this.saveFileName = saveFileName;
		verInfo = new VersionInfo();
	}

	/**
	 * The dialog must exist before the thread starts, because the check thread's code dismisses it
	 * in the non-silent case.
	 */
	public void CheckUpdate(boolean slienceCheck) {
		this.slienceCheck = slienceCheck;
		
		if(!slienceCheck)
		{
			mCheckDialog = new ProgressDialog(_context);		
			mCheckDialog.setTitle("检测更新");
			mCheckDialog.setMessage("正在检测更新");
			mCheckDialog.setCancelable(true);
			mCheckDialog.show();
		}
		
		new Thread(checkUpdateRunnable).start();
	}
	
	
	/**
	 * Created during field initialization, so it is bound to the looper of the thread that builds
	 * this object; the parsing and the dialogs run there.
	 */
	private Handler checkHandler = new Handler();

	private Runnable checkUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// The network fetch blocks, so it runs on this worker thread; parsing and UI work
				// are posted to checkHandler.
				final String verContent = HttpHelper.getContent(verUrl);
				checkHandler.post(new Runnable() {
					
					@Override
					public void run() {
						StringReader sr = new StringReader(verContent);
						InputSource is = new InputSource(sr);

						SAXParserFactory factory = SAXParserFactory.newInstance();
						try {
							SAXParser parser = factory.newSAXParser();
							XMLReader reader = parser.getXMLReader();
							// never resolve external entities from the downloaded document
							reader.setEntityResolver(new EntityResolver() {
								@Override
								public InputSource resolveEntity(String publicId, String systemId) {
									return new InputSource(new StringReader(""));
								}
							});
							reader.setContentHandler(getRootElement()
									.getContentHandler());

							reader.parse(is);

							// verInfo is reused between checks, so a missing verCode element
							// leaves the previous value (0 for a new manager). Example: server 12
							// and installed 11 opens the dialog, while 11 against 11 shows the
							// no-update notice unless silent.
							if (verInfo.get_verCode() > Config
									.getVerCode(_context)) {
								ShowUpdateDialog();
							} else
							{
								if(!slienceCheck)
								{
									ActivityBase.showInfo(_context, "您的版本不需要升级");
								}
							}
						} catch (Exception e) {
							if (!slienceCheck) {
								ActivityBase.showInfo(_context, e.toString());
							}
						}

						if (!slienceCheck) {
							mCheckDialog.dismiss();
						}						
					}
				});
				
				
			} catch (Exception e) {
				if (!slienceCheck) {
					mCheckDialog.dismiss();
				}
			}

		}
	};

	/**
	 * Maps the text of verCode, forceUpdate and verName under a root "ver" element into verInfo.
	 * verCode must parse as an int, and forceUpdate is true only for the text "true" in any letter
	 * case.
	 */
	private RootElement getRootElement() {
		// verCode.
		RootElement rootElement = new RootElement("ver");
		Element verElement = rootElement.getChild("verCode");

		verElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String verCode) {
				verInfo.set_verCode(Integer.parseInt(verCode));
			}
		});

		// forceUpdate
		Element forceUpdateElement = rootElement.getChild("forceUpdate");
		forceUpdateElement
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String forceUpdate) {
						verInfo.set_forceUpdate(Boolean
								.parseBoolean(forceUpdate));
					}
				});

		// verName
		Element nameElement = rootElement.getChild("verName");
		nameElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String verName) {
				verInfo.set_verName(verName);
			}
		});

		return rootElement;
	}

	/**
	 * A forced update replaces the cancel button with an exit button that shuts the app down. In
	 * both cases the upgrade button starts the download, and an exception from it is only printed.
	 */
	private void ShowUpdateDialog() {
		boolean forceUpdate = verInfo.get_forceUpdate();
		String msg = "发现新版本\n";
		if (forceUpdate) {
			msg += "您必须升级才能够继续使用此应用。\n给您带来不便，我们深感歉意！";
		} else {
			msg += "旧版本能够继续使用，您可以选择立刻升级或稍后手动升级。";
		}

		View v = LayoutInflater.from(_context).inflate(R.layout.progress, null);
		mProgress = v.findViewById(R.id.progress);
		mProgress.setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setView(v);
		builder.setTitle("升级提示");
		builder.setMessage(msg);
		builder.setPositiveButton("升级", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					DownloadApk();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		if (!forceUpdate) {
			builder.setNegativeButton("取消", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					interceptFlag = true;
				}
			});
		} else {
			builder.setNeutralButton("退出", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					interceptFlag = true;
					
					ActivityBase act = (ActivityBase)_context;
					act.shutDown();
				}
			});
		}

		builder.show();
	}

	/**
	 * Resets interceptFlag so an earlier cancel does not stop this download; the dialog cannot be
	 * dismissed by back, so only its cancel button stops the loop.
	 */
	private void DownloadApk() {
		interceptFlag = false;
		mDownloading = new ProgressDialog(_context);
		mDownloading.setCancelable(false);
		mDownloading.setTitle("更新包下载中...");
		mDownloading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloading.setButton("取消", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				interceptFlag = true;
				dialog.dismiss();
			}
		});
		mDownloading.show();

		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Thread downLoadThread;

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(apkUrl);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestProperty("User-Agent", "ZyAndroid");
				conn.connect();
				// The length can be -1 when the server sends none; progress then stays at 0.
				int length = conn.getContentLength();
				is = conn.getInputStream();

				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				fos = new FileOutputStream(new File(saveFileName));

				int count = 0;
				byte[] buf = new byte[1024];

				// Each pass reads up to 1024 bytes and recomputes the percentage: 51200 of 102400
				// bytes gives 50. The update is sent before the end check, so the final value
				// reaches the dialog. A cancel ends the loop without DOWN_OVER, so no install
				// starts.
				do {
					int numread = is.read(buf);
					// read returns -1 at end of stream; clamping to 0 keeps that from lowering the
					// count.
					count += Math.max(numread, 0);
					progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						mDownloading.dismiss();
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);
			} catch (Exception ex) {
				// Any URL, connection or I/O error sends DOWN_FAILED, which closes the dialog and
				// shows a failure notice.
				mHandler.sendEmptyMessage(DOWN_FAILED);
			} finally {
				// Streams are closed on every path, and errors while closing are ignored.
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (Exception ex) {
				}
			}
		}
	};

	/**
	 * Bound to the constructing thread's looper like checkHandler, so the download thread's
	 * messages are handled there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UpdateManager.DOWN_UPDATE:
				mDownloading.setProgress(progress);
				break;
			case UpdateManager.DOWN_OVER:
				installApk();
				break;
			case UpdateManager.DOWN_FAILED:
				mDownloading.dismiss();
				ActivityBase.showInfo(_context, "更新包下载失败");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Does nothing if the file is missing; otherwise it opens the package installer with a file
	 * URI and the Android package-archive MIME type.
	 */
	protected void installApk() {
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		_context.startActivity(i);
	}
}
