package com.ixmelor.android.apps;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.ixmelor.android.utils.LogUtils;
import com.ixmelor.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the applications of the main page from the application's res/xml/main_config.xml:
 * 
 * <pre>
 * &lt;apps&gt;
 *     &lt;app appid="..." title="..." icon="drawable name" install="1" appversion="1"
 *         linkStyle="activity" link="activity class" linkConfig="" location="0" /&gt;
 * &lt;/apps&gt;
 * </pre>
 * 
 * It touches no database, because the database helper calls it while the database is being
 * created.
 */
public class XmlParserHelper {

	public static final String CONFIG_NAME = "main_config";

	private static XmlParserHelper __INSTANCE__;

	private final Context context;

	private XmlParserHelper(Context context) {
		this.context = context;
	}

	public static XmlParserHelper get(Context context) {
		synchronized (XmlParserHelper.class) {
			if (__INSTANCE__ == null) {
				__INSTANCE__ = new XmlParserHelper(context.getApplicationContext());
			}
			return __INSTANCE__;
		}
	}

	/**
	 * The applications in document order; a missing location is the entry's position.
	 * 
	 * @return the list, or null when the file is missing or does not parse
	 */
	public List<AppInstallInfo> parserConfig() {
		int configId = context.getResources().getIdentifier(CONFIG_NAME, "xml", context.getPackageName());
		if (configId == 0) {
			LogUtils.error("No res/xml/" + CONFIG_NAME + " in " + context.getPackageName());
			return null;
		}
		XmlResourceParser parser = context.getResources().getXml(configId);
		try {
			List<AppInstallInfo> apps = new ArrayList<AppInstallInfo>();
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && "app".equals(parser.getName())) {
					AppInstallInfo app = new AppInstallInfo();
					app.setAppid(parser.getAttributeValue(null, "appid"));
					app.setTitle(parser.getAttributeValue(null, "title"));
					app.setIcon(parser.getAttributeValue(null, "icon"));
					app.setInstall(toInt(parser.getAttributeValue(null, "install"), 0));
					app.setAppversion(parser.getAttributeValue(null, "appversion"));
					app.setLinkStyle(parser.getAttributeValue(null, "linkStyle"));
					app.setLink(parser.getAttributeValue(null, "link"));
					app.setLinkConfig(parser.getAttributeValue(null, "linkConfig"));
					app.setLocation(toInt(parser.getAttributeValue(null, "location"), apps.size()));
					apps.add(app);
				}
				eventType = parser.next();
			}
			return apps;
		} catch (Exception e) {
			LogUtils.error("Error parsing res/xml/" + CONFIG_NAME, e);
			return null;
		} finally {
			parser.close();
		}
	}

	private static int toInt(String value, int defaultValue) {
		return StringUtils.hasText(value) ? Integer.parseInt(value.trim()) : defaultValue;
	}

}
