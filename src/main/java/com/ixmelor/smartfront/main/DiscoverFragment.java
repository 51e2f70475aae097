/*
 * Builds the discover tab: three buttons open the scanner, service-number and document-centre
 * screens, and a grid shows the main-screen apps read from the local agent database. onCreateView
 * fills a MainPageAdapter through loadApps, and a tap on a grid cell hands that row to openApp.
 * refreshApps reloads the rows into the same adapter. mActivity, set in onCreate, is the context
 * for the database, the adapter and every launch, so it must be set before onCreateView runs.
 */
package com.ixmelor.smartfront.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.ixmelor.android.apps.AppInstallInfo;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.cms.CMSWordCenter;
import com.ixmelor.smartfront.main.adapter.MainPageAdapter;
import com.ixmelor.smartfront.qrcodescan.CaptureActivity;
import com.ixmelor.smartfront.servicenumber.ServiceNumberActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The "discover" tab: scanning a QR code, the service numbers, the document centre and the grid of
 * apps configured for the main screen.
 */
public class DiscoverFragment extends Fragment implements View.OnClickListener {
	/**
	 * The main-screen apps in the user's order.
	 */
	private static final String SQL_APPS = "SELECT m.APPID, m.TITLE, m.ICON, m.INSTALL, m.APPVERSION,"
			+ " m.LINKSTYLE, m.LINK, m.LINKTOCONFIG, MIN(u.LOCATION) AS LOCATION"
			+ " FROM T_MAIN_APPINSTALL m JOIN T_USER_APPINSTALL u ON u.APPID = m.APPID"
			+ " WHERE IFNULL(u.DELETED, 0) = CAST(? AS INTEGER) GROUP BY m.APPID ORDER BY LOCATION";

	private Activity mActivity;
	private GridView mGridView;
	private MainPageAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);
		view.findViewById(R.id.qrcode_scan).setOnClickListener(this);
		view.findViewById(R.id.service_number).setOnClickListener(this);
		view.findViewById(R.id.datacenter_content).setOnClickListener(this);
		mGridView = (GridView) view.findViewById(R.id.gridView1);
		mAdapter = new MainPageAdapter(mActivity, loadApps());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openApp(mAdapter.getItem(position));
			}
		});
		return view;
	}

	/**
	 * Reads the app grid again, e.g. after new version information arrived.
	 */
	public void refreshApps() {
		// mAdapter stays null until onCreateView has run, so a refresh that comes before the view
		// exists does nothing.
		if (mAdapter != null) {
			mAdapter.updateInfos(loadApps());
		}
	}

	private List<AppInstallInfo> loadApps() {
		List<AppInstallInfo> infos = new ArrayList<AppInstallInfo>();
		SQLiteDatabase db = AgentDataDbHelper.get(mActivity).getReadableDatabase();
		// The bound "0" is cast to an integer and compared with IFNULL(u.DELETED, 0), so rows
		// whose DELETED is null or 0 are listed. GROUP BY with MIN(LOCATION) shows an app found in
		// several user rows only once, at its lowest position.
		Cursor cursor = db.rawQuery(SQL_APPS, new String[] { "0" });
		try {
			while (cursor.moveToNext()) {
				AppInstallInfo info = new AppInstallInfo();
				// The column indexes follow the order of the SELECT list in SQL_APPS, so a change
				// there must be made here too.
				info.setAppid(cursor.getString(0));
				info.setTitle(cursor.getString(1));
				info.setIcon(cursor.getString(2));
				info.setInstall(cursor.getInt(3));
				info.setAppversion(cursor.getString(4));
				info.setLinkStyle(cursor.getString(5));
				info.setLink(cursor.getString(6));
				info.setLinkConfig(cursor.getString(7));
				info.setLocation(cursor.getInt(8));
				infos.add(info);
			}
		} finally {
			// The finally block closes the cursor even when a getter throws partway through the
			// rows.
			cursor.close();
		}
		return infos;
	}

	/**
	 * An app's link is either a web address, opened in WebActivity, or the name of a screen of this
	 * app (".oa.OARemind" or a full class name).
	 */
	private void openApp(AppInstallInfo info) {
		String link = info.getLink();
		if (!StringUtils.hasText(link)) {
			return;
		}
		if (link.startsWith("http://") || link.startsWith("https://")) {
			WebActivity.handAction(mActivity, link, WebActivity.FROM_URL);
			return;
		}
		// A leading dot is resolved against this app's package name, so ".oa.OARemind" becomes
		// that package name followed by ".oa.OARemind". Any other text is taken as a full class
		// name.
		String className = link.startsWith(".") ? mActivity.getPackageName() + link : link;
		Intent intent = new Intent();
		intent.setClassName(mActivity, className);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, "应用不可用：" + info.getTitle(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks from any other view id fall through all three branches and do nothing.
		if (id == R.id.qrcode_scan) {
			CaptureActivity.handAction(mActivity);
		} else if (id == R.id.service_number) {
			ServiceNumberActivity.handAction(mActivity);
		} else if (id == R.id.datacenter_content) {
			CMSWordCenter.handAction(mActivity);
		}
	}
}
