/*
 * Holds the three values that UpdateManager parses from the version XML: the version code compared
 * with the installed one, the display name, and whether the update is forced.
 */
package com.lanlavo.m.android.Update;

public class VersionInfo {
	private int _verCode;
	

	private String _verName;
	private boolean _forceUpdate;
	

	public int get_verCode() {
		return _verCode;
	}

	public void set_verCode(int _verCode) {
		this._verCode = _verCode;
	}

	public String get_verName() {
		return _verName;
	}

	public void set_verName(String _verName) {
		this._verName = _verName;
	}

	public boolean get_forceUpdate() {
		return _forceUpdate;
	}

	public void set_forceUpdate(boolean _forceUpdate) {
		this._forceUpdate = _forceUpdate;
	}
}
