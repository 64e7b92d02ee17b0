/*
 * Downloads an XML document in the constructor and turns each item element under a pics root into
 * an AdXmlItem. The fetch and parse run synchronously, so construction blocks the calling thread;
 * the async loaders build it off the main thread.
 */
package Index;

import Common.HttpHelper;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AdXml {
	private List<AdXmlItem> items;

	public AdXml(String xmlUrl) {
		items = new ArrayList<AdXmlItem>();
		// Any fetch or parse failure is logged and swallowed. Items then holds whatever was read
		// before the error, which may be empty but is never null.
		try {
			String xmlContent = HttpHelper.getContent(xmlUrl);
			StringReader sr = new StringReader(xmlContent);
			InputSource is = new InputSource(sr);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();

			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(getRootElement().getContentHandler());
			reader.parse(is);
			Log.v("indexXml Items Count", Integer.toString(items.size()));
		} catch (Exception e) {
			Log.d("Index Load xml", e.toString());
		}
	}

	private RootElement getRootElement() {
		RootElement root = new RootElement("pics");
		Element item = root.getChild("item");
		
		// Only item elements directly under pics match. Their attributes path, url and alt become
		// the image URL, link and description, and an absent attribute gives null.
		item.setStartElementListener(new StartElementListener() {
			public void start(Attributes attr) {
				AdXmlItem pic = new AdXmlItem();
				pic.setImgUrl(attr.getValue("path"));
				pic.setLinkTo(attr.getValue("url"));
				pic.setDescription(attr.getValue("alt"));				
				getItems().add(pic);
			}
		});
		return root;
	}

	public List<AdXmlItem> getItems() {
		return items;
	}
}
