/*
 * Signs in to each selected game area in a ListView on a worker thread and returns per-area
 * results on the calling thread. For each position flagged true in GameAreaAdapter.isSelected, it
 * reads the area's name and site from the item's map. It then posts the stored password with the
 * login cookie and pulls Result, CODE and MESSAGE from the reply. Results sit in an array indexed
 * by list position, with unselected positions left null. The array is delivered to
 * OnSigninCompleted through a Handler message.
 */
package Signin;

import Common.GameAreaAdapter;
import Common.HttpHelper;
import Common.Shared;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsyncSignin {

	private ListView _list;
	public AsyncSignin(ListView list) {
		super();
		_list=list;
	}
	public static final int ResultCode_Success = 1;
	public static final int ResultCode_Failed = 0;
	public void Signin(final OnSigninCompleted signinCompleted) {
		// Bound to the caller's looper, so Signin must be called from a thread with a Looper; the
		// callback runs on that thread.
		final Handler handler=new Handler()
		{
			@Override
			public void handleMessage(Message msg){
				SigninResult[] results=(SigninResult[])msg.obj;
				signinCompleted.onSigninCompleted(results);
			}
		};
		Thread t = new Thread() {

			@Override
			public void run() {
				String loginName = Shared.getLogininfo().getLoginName();
				String pwd = Shared.getLogininfo().getPassword();
				// For a reply "Result=ok&CODE=0&MESSAGE=done", these patterns give "ok", "0" and
				// "done". Result and CODE need a following '&', while MESSAGE takes the rest of
				// the string.
				Pattern regResult=Pattern.compile("(?<=Result=).*?(?=&)", Pattern.CASE_INSENSITIVE);
				Pattern regCode=Pattern.compile("(?<=CODE=).*?(?=&)", Pattern.CASE_INSENSITIVE);
				Pattern regMessage =Pattern.compile("(?<=MESSAGE=).*", Pattern.CASE_INSENSITIVE);
				// Sized to the item count so that index i always matches list position i.
				SigninResult[] results=new SigninResult[_list.getCount()];
				for (int i = 0; i < _list.getCount(); i++) {
					//获得选中的项的index
					if (GameAreaAdapter.isSelected.get(i)) {
						// 按列表位置取游戏区数据，而不是取可见的行
						Map<?, ?> gameArea = (Map<?, ?>) _list.getItemAtPosition(i);
						try {
							String gameAreaName=gameArea.get("gameAreaName")
									.toString();
							Log.i("GameAreaList", "--onClick --" +gameAreaName);
							String site= gameArea.get("site")
									.toString();
							SigninResult siResult=new SigninResult(site);
							siResult.setGameArea(gameAreaName);
							// Starts at -1 so an area whose request throws or returns an empty
							// body is reported as a failure.
							siResult.setCode(-1);
							results[i]=siResult;
							HttpURLConnection conn= HttpHelper.getConn("https://m.gamesite.example/qqsm/QQSMApp/SAuth/Sauth?username="
									+ Uri.encode(loginName) + "&game=mars&site="
									+ site+"&version=m_01_V2");
							conn.setRequestProperty("Cookie", Shared.getLogininfo().getCookie_value());
							HttpHelper.post(conn, "password=" + pwd);
							String rs = HttpHelper.getContent(conn);
							if (rs.length() > 0) {
								String result = getRegString(regResult, rs);
								String code=getRegString(regCode, rs);
								// A reply without a CODE value counts as 0, which SignInPopWindow
								// reports as success. A non-numeric code throws below, leaving -1
								// and the exception text as the message.
								if(code==null)
									code="0";
								String message =getRegString(regMessage,rs);
								siResult.setResult(result);
								siResult.setCode(Integer.parseInt(code));
								siResult.setMessage(message);
							}

						}
						catch (Exception e) {
							Log.d("签到AsyncTask", e.toString());
							// The slot is null when the failure happened before the result object
							// was created, for example on a missing map key. Such areas are
							// skipped in the report.
							if (results[i] != null)
								results[i].setMessage(e.toString());
						}
					}
				}
				Message msg=handler.obtainMessage();
				msg.obj=results;
				handler.sendMessage(msg);
			}
		};
		t.start();
	}

	/**
	 * Returns the text of the first match, or null when nothing matches.
	 */
	public String getRegString(Pattern p, String input) {
		Matcher m = p.matcher(input);
		if (m.find()) {
			return m.group();
		}
		return null;
	}
	public interface OnSigninCompleted
	{
		void onSigninCompleted(SigninResult[] result);
	}

	 public class SigninResult{
		public SigninResult(String site) {
			this.site=site;
		}
		private String site;
		private int code;
		private String message;
		private String result;
		private String gameArea;




		public String getSite() {
			return site;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public String getGameArea() {
			return gameArea;
		}

		public void setGameArea(String gameArea) {
			this.gameArea = gameArea;
		}



	}
}
