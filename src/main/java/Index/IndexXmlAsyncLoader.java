/*
 * Builds an AdXml from the first URL argument on AsyncTask's worker thread.
 */
package Index;

import android.os.AsyncTask;

public class IndexXmlAsyncLoader extends AsyncTask<String, Integer, AdXml> {

	@Override
	protected AdXml doInBackground(String... path) {
		return new AdXml(path[0]);
	}

}
