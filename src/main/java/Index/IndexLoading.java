/*
 * Shows the splash_screen layout in a PopupWindow centered on the given view as soon as the task
 * is constructed. The background step does no work.
 */
package Index;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.lanlavo.m.android.R;

public class IndexLoading extends AsyncTask<Void, Void, Void> {

	private PopupWindow pDialog;

	public IndexLoading(Context context, View v){
		pDialog = new PopupWindow(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.splash_screen, null, true);
		pDialog.setContentView(view);
		// The view v supplies the window token, so it must already be attached to a window.
		pDialog.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	@Override
	protected Void doInBackground(Void... params) {

		return null;
	}

}
