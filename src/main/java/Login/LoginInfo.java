/*
 * Carries one login's state: the captcha session value, the cookie string, the password, the
 * server's result and error text, and the user's id, name, email and nickname. isLogin is derived
 * from result alone.
 */
package Login;

/**
 * 登录信息：验证码会话、登录后的Cookie和用户资料
 */
public class LoginInfo {
	private String session_Value;
	private String cookie_value;
	private String password;
	private String result;
	private String errorMessage;
	/**
	 * Primitive, so it reads 0 until set.
	 */
	private long userID;
	private String loginName;
	private String userEmail;
	private String nickName;

	/**
	 * 登录结果为success时已登录
	 */
	public boolean isLogin() {
		// Calling equalsIgnoreCase on the literal makes a null result false, while "SUCCESS" also
		// counts as logged in.
		return "success".equalsIgnoreCase(result);
	}

	public String getSession_Value() {
		return session_Value;
	}

	public void setSession_Value(String session_Value) {
		this.session_Value = session_Value;
	}

	public String getCookie_value() {
		return cookie_value;
	}

	public void setCookie_value(String cookie_value) {
		this.cookie_value = cookie_value;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public long getUserID() {
		return userID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
