/*
 * Builds and migrates one local SQLite database. A static map caches one helper per database name,
 * and get hands it out. Android's open-helper lifecycle then calls onCreate on a fresh install, or
 * onUpgrade when the stored schema version is below DB_VERSION_BETA. onCreate runs the create
 * methods in a fixed order and aborts on the first failure. onUpgrade runs, in ascending order,
 * only the steps for versions the stored one is behind. Several methods also seed rows, from a
 * parsed app-install config, the system call log or inline values. They use the static context
 * captured by the constructor, so a helper must exist before they run.
 */
package com.ixmelor.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.apps.AppInstallInfo;
import com.ixmelor.android.apps.XmlParserHelper;
import com.ixmelor.android.daemon.AbstractDataCacheSyncHelper;
import com.ixmelor.android.utils.Assert;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.LogUtils;
import com.ixmelor.android.utils.PreferenceUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AgentDataDbHelper extends CanObserveDbLifeCycleHelper {

	public static final String DB_NAME = "smartfront.db";

	public static final int DB_VERSION_BETA1 = 1;

	public static final int DB_VERSION_BETA2 = 2;

	public static final int DB_VERSION_BETA3 = 3;

	public static final int DB_VERSION_BETA4 = 4;

	public static final int DB_VERSION_BETA5 = 5;

	public static final int DB_VERSION_BETA6 = 6;

	public static final int DB_VERSION_BETA7 = 7;

	public static final int DB_VERSION_BETA8 = 8;

	public static final int DB_VERSION_BETA9 = 9;

	public static final int DB_VERSION_BETA10 = 10;

	public static final int DB_VERSION_BETA11 = 11;

	public static final int DB_VERSION_BETA12 = 12;

	public static final int DB_VERSION_BETA13 = 13;

	public static final int DB_VERSION_BETA14 = 14;

	public static final int DB_VERSION_BETA15 = 15;

	public static final int DB_VERSION_BETA16 = 16;

	/**
	 * Version handed to the framework. Pointing it at a newer constant makes existing installs run
	 * onUpgrade, which then needs a matching oldv < block below; fresh installs go straight to
	 * onCreate.
	 */
	public static final int DB_VERSION_BETA = DB_VERSION_BETA16;

	public static final int TYPE_CONTENT_BODY = 0;
	public static final int TYPE_CONTENT_ATTACHMENT = 1;
	public static final int TYPE_CONTENT_INSCRIBE = 2;
	public static final int TYPE_CONTENT_ADDITION = 3;
	/**
	 * Version of the app-install config. It is written to preferences under
	 * MAIN_APP_VERSION_STRING after a successful load, and updateMainAppInstallTable compares the
	 * stored value with this one to decide whether to reload.
	 */
	public static int MAIN_APP_VERSION = 4;
	public static String MAIN_APP_VERSION_STRING = "main_app_vesion";

	/**
	 * One helper per database name. The concurrent map lets get be called from several threads
	 * without external locking.
	 */
	private static ConcurrentHashMap<String, SQLiteOpenHelper> __INSTANCES__ = new ConcurrentHashMap<String, SQLiteOpenHelper>();

	/**
	 * Overwritten by every constructor call and read by the seeding methods and the static
	 * updateMainAppInstallTable. Those methods fail with a null context if no helper has been
	 * built yet.
	 */
	private static Context mContext;

	public AbstractDataCacheSyncHelper syshepler;

	/**
	 * Passes the application context, so the cached helper and the static context never hold on to
	 * a shorter-lived context. The cast holds because the private overload only ever stores
	 * AgentDataDbHelper instances.
	 */
	public static AgentDataDbHelper get(Context context) {

		return (AgentDataDbHelper) get(context.getApplicationContext(), DB_NAME);
	}

	/**
	 * Returns the cached helper, creating it on the first request. If two threads both miss
	 * containsKey, each builds a helper, but putIfAbsent keeps only the first. Both then read that
	 * same entry back, so every caller gets one instance per name. The extra helper is discarded;
	 * its constructor has still set mContext.
	 */
	private static SQLiteOpenHelper get(Context context, String dbname) {
		// Both checks run before anything is cached, so a null context or an empty name never
		// reaches the map.
		Assert.notNull(context);
		Assert.hasText(dbname);

		SQLiteOpenHelper tempHelper;
		if (__INSTANCES__.containsKey(dbname)) {
			tempHelper = __INSTANCES__.get(dbname);
		} else {
			__INSTANCES__.putIfAbsent(dbname, new AgentDataDbHelper(context, dbname, null));
			tempHelper = __INSTANCES__.get(dbname);
		}

		return tempHelper;
	}

	/**
	 * DB_VERSION_BETA is compared with the on-disk version when the database is first opened, and
	 * that comparison picks onCreate or onUpgrade. Building the helper also replaces the shared
	 * static context.
	 */
	protected AgentDataDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory, DB_VERSION_BETA);
		mContext = context;
	}

	/**
	 * Shortcut to the main constructor with the fixed DB_NAME.
	 */
	protected AgentDataDbHelper(Context context,
			SQLiteDatabase.CursorFactory factory) {
		this(context, DB_NAME, factory);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * The table already carries ALOC and FORCEDUP, the two columns alterAppinfoTables adds during
	 * upgrade. A fresh install and an upgraded one therefore end with the same columns.
	 */
	protected void createAppInfoTables(SQLiteDatabase db) {
		String sqlScript = "create table T_APPINFO("
				+ "_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "AID VARCHAR(64)" + "	not null," + "CNAME 	VARCHAR(128),"
				+ "SVER VARCHAR(128)," + "NVER INTEGER,"
				+ "UPTM TIMESTAMP," + "RTMF VARCHAR(64)," + "UPLOG VARCHAR(1024)," + 
				"ENABLED SMALLINT, " + "PAGEURL VARCHAR(1024), "
				+ "ALOC VARCHAR(1024) , "
				+ "FORCEDUP SMALLINT  DEFAULT 0 )";
		db.execSQL(sqlScript);
	}

	/**
	 * ALTER TABLE ADD throws if the column already exists. If the first statement throws, the
	 * second never runs. The only caller, the version-5 step of onUpgrade, catches and logs the
	 * failure.
	 */
	protected void alterAppinfoTables(SQLiteDatabase db) {
		String sqlScript = "ALTER TABLE T_APPINFO " + "ADD " + "ALOC VARCHAR(1024)";
		db.execSQL(sqlScript);

		String sqlScript1 = "ALTER TABLE T_APPINFO " + "ADD "
				+ "FORCEDUP SMALLINT  DEFAULT 0 ";
		db.execSQL(sqlScript1);

	}

	/**
	 * Creates DATA_VER and DATA_INITS, whose rows are keyed by the SID and DID codes that
	 * deleteContactData removes, and USER_REMS keyed by UID. The last five USER_REMS columns match
	 * those added by alterTableUserRem and alterTableUserRemAddStaffType.
	 */
	protected void createBaseTables(SQLiteDatabase db) {
		String[] sqlScript = {
				// 数据版本校验
				"CREATE TABLE DATA_VER("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ " SID VARCHAR(48), " + " OWUID VARCHAR(48), "
						+ " LCV INTEGER, " + " RDT INTEGER, "
						+ " UPT TIMESTAMP)",

				// 数据初始化校验
				"CREATE TABLE DATA_INITS("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ " DID VARCHAR(48), " + " OWUID VARCHAR(48), "
						+ " VS INTEGER, " + " CT INTEGER, " + " LI INTEGER, "
						+ " UPT TIMESTAMP)",

				// 用户记忆表
				"CREATE TABLE USER_REMS("
						+ "UID VARCHAR(24) PRIMARY KEY, " + " LOGGED SMALLINT, "
						+ " WPWD VARCHAR(48), " + " RPWD SMALLINT, "
						+ " UPT TIMESTAMP, " + " CNAME VARCHAR(64), "
						+ " TNAME VARCHAR(128), " + " DNAME VARCHAR(128), "
						+ " DPID VARCHAR(48) , " + " MOBILE VARCHAR(48) ,"
						+ " AUTHCODE TEXT , PHONEPLACE TEXT , CORPID TEXT , "
						+ "CORPNAME TEXT , STAFFTYPE SMALLINT DEFAULT -1)" };
		// Statements run in array order. The first failing execSQL throws and leaves the later
		// statements unrun.
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * Unlike the T_EMPLOYEE and T_UNIT tables created next, these two carry an OWUID column next
	 * to each row.
	 */
	protected void createSampleDepartmentEContactTables(SQLiteDatabase db) {
		String[] sqlScript = {
				"create table S_EMPLOYEE ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
						+ " OWUID                  VARCHAR(48), "
						+ " UID                  VARCHAR(48),  "
						+ " CNAME                VARCHAR(48),  "
						+ " FNAME                VARCHAR(128),  "
						+ " SNAME                VARCHAR(24),  "
						+ " TNAME                VARCHAR(128),  "
						+ " SNUM                VARCHAR(48),  "
						+ " FNUM                VARCHAR(128),  "
						+ " DPID                 VARCHAR(24),  "
						+ " DPNAME                 VARCHAR(128),  "
						+ " NID                  VARCHAR(2),  "
						+ " PID                  VARCHAR(2),  "
						+ " GENDER               VARCHAR(1),  "
						+ " MARRIED              VARCHAR(2),  "
						+ " PSTID                VARCHAR(12),  "
						+ " CPSID                VARCHAR(2),  "
						+ " IDCARD               VARCHAR(24),  "
						+ " BORNDAY              DATE,  "
						+ " BORNPLACE            VARCHAR(24),  "
						+ " MOBILE               VARCHAR(48),  "
						+ " TELEPHONE            VARCHAR(48),  "
						+ " FAXNUMBER            VARCHAR(48),  "
						+ " SHORTPHONE           VARCHAR(12),  "
						+ " HOMEPHONE            VARCHAR(48),  "
						+ " HOMEADDRESS          VARCHAR(128),  "
						+ " OFFICEADDRESS        VARCHAR(128),  "
						+ " HOMEPOST             VARCHAR(6),  "
						+ " EMAIL                VARCHAR(64),  "
						+ " SORTNO               INTEGER,  "
						+ " EMPNO                VARCHAR(12),  "
						+ " LOGGED				SMALLINT,  "
						+ " ENABLED              SMALLINT ,   "
						+ " FAVOUR                SMALLINT)",

				"CREATE TABLE S_UNIT("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "OWUID VARCHAR(48), DPID VARCHAR(24), CNAME VARCHAR(128) , PNAME VARCHAR(256) , FNAME VARCHAR(256),PDPID VARCHAR(256),SNAME VARCHAR(24) , UPSID VARCHAR(2) , INTERNAL SMALLINT, "
						+ "ENABLED SMALLINT)" };
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * The last two indexes in this array, on OID and POID, are the same ones
	 * addIndexOnOrganizational creates. A fresh install already has them, and onUpgrade only adds
	 * them when the old version is below 2.
	 */
	protected void createEContactTables(SQLiteDatabase db) {
		String[] sqlScript = {
				"create table T_EMPLOYEE ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
						+ " UID                  VARCHAR(48),  "
						+ " CNAME                VARCHAR(48),  "
						+ " FNAME                VARCHAR(128),  "
						+ " SNAME                VARCHAR(24),  "
						+ " TNAME                VARCHAR(128),  "
						+ " SNUM                VARCHAR(48),  "
						+ " FNUM                VARCHAR(128),  "
						+ " DPID                 VARCHAR(24),  "
						+ " DPNAME                 VARCHAR(128),  "
						+ " NID                  VARCHAR(2),  "
						+ " PID                  VARCHAR(2),  "
						+ " GENDER               VARCHAR(1),  "
						+ " MARRIED              VARCHAR(2),  "
						+ " PSTID                VARCHAR(12),  "
						+ " CPSID                VARCHAR(2),  "
						+ " IDCARD               VARCHAR(24),  "
						+ " BORNDAY              DATE,  "
						+ " BORNPLACE            VARCHAR(24),  "
						+ " MOBILE               VARCHAR(48),  "
						+ " TELEPHONE            VARCHAR(48),  "
						+ " FAXNUMBER            VARCHAR(48),  "
						+ " SHORTPHONE           VARCHAR(12),  "
						+ " HOMEPHONE            VARCHAR(48),  "
						+ " HOMEADDRESS          VARCHAR(128),  "
						+ " OFFICEADDRESS        VARCHAR(128),  "
						+ " HOMEPOST             VARCHAR(6),  "
						+ " EMAIL                VARCHAR(64),  "
						+ " SORTNO               INTEGER,  "
						+ " EMPNO                VARCHAR(12),  "
						+ " LOGGED				SMALLINT,  "
						+ " ENABLED              SMALLINT ,  "
						+ " FAVOUR               SMALLINT )",

				"CREATE TABLE T_UNIT("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "DPID VARCHAR(24), CNAME VARCHAR(128) , FNAME VARCHAR(256),PNAME VARCHAR(256),SNAME VARCHAR(24) , PDPID VARCHAR(256),UPSID VARCHAR(2) , INTERNAL SMALLINT, "
						+ "ENABLED SMALLINT)",

				"CREATE TABLE T_ORGANIZATIONAL("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "CID VARCHAR(48), OID  VARCHAR(24) , POID VARCHAR(24), SORTNO INTEGER, LEVEL INTEGER , "
						+ "LTYPE INTEGER , ENABLED  SMALLINT)",

				"CREATE INDEX INDEX_MOBILE ON T_EMPLOYEE(MOBILE)",
				"CREATE INDEX INDEX_TELEPHONE ON T_EMPLOYEE(TELEPHONE)",
				"CREATE INDEX INDEX_HOMEPHONE ON T_EMPLOYEE(HOMEPHONE)",
				"CREATE INDEX INDEX_SHORTPHONE ON T_EMPLOYEE(SHORTPHONE)",
				"CREATE INDEX INDEX_DPID ON T_UNIT(DPID)",
				"CREATE INDEX INDEX_UID ON T_EMPLOYEE(UID)",
				"CREATE INDEX INDEX_OID ON T_ORGANIZATIONAL(OID)",
				"CREATE INDEX INDEX_POID ON T_ORGANIZATIONAL(POID)" };
		// Index statements sit after the table statements in the array because each index needs
		// its table to exist.
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * 升级2的,针对T_ORGANIZATIONAL增加两个INDEX
	 * 
	 * @param db
	 */
	protected void addIndexOnOrganizational(SQLiteDatabase db) {
		// Plain CREATE INDEX without IF NOT EXISTS, so this throws when either index is present.
		// The version-2 upgrade step catches and logs that.
		String[] sqlScript = {
				"CREATE INDEX INDEX_OID ON T_ORGANIZATIONAL(OID)",
				"CREATE INDEX INDEX_POID ON T_ORGANIZATIONAL(POID)" };
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * An item table and a type table. T_NEWSTP holds TID and TNAME pairs. T_CODOCS, T_STANDARD and
	 * T_WORKNEWS below repeat the same column layout with their own type tables.
	 */
	protected void createNewsTables(SQLiteDatabase db) {
		String[] sqlScript = {
				"create table T_NEWS("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
						+ " TID                  VARCHAR(32)            not null,  "
						+ " TITL                 VARCHAR(256)           not null,  "
						+ " AUID                 VARCHAR(48),  "
						+ " CRTM                 TIMESTAMP,  "
						+ " AUTM                 TIMESTAMP,  "
						+ " TUID                 VARCHAR(48),  "
						+ " DPID                 VARCHAR(48),  "
						+ " TPID                 VARCHAR(24),  "
						+ " ATTS                 VARCHAR(256),  "
						+ " PMS                  VARCHAR(1024),  "
						+ " ENABLED              SMALLINT,  "
						+ " STATUS               INTEGER ,  "
						+ " FAVOUR               SMALLINT  , "
						+ "AUNAME     VARCHAR(48) ,  "
						+ " READ                 INTEGER , FID                  VARCHAR(10) )",

				"create table T_NEWSTP("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
						+ " TID                  VARCHAR(24)            not null,  "
						+ " TNAME                VARCHAR(128),  "
						+ " ENABLED              SMALLINT)" };
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * Differs from the news layout: TPID is an INTEGER, BGTM and EDTM time columns are added, and
	 * no companion type table is created.
	 */
	protected void createNotifyTables(SQLiteDatabase db) {
		String[] sqlScript = {
				"create table T_NOTIFY("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ " TID                  VARCHAR(32)            not null, "
						+ " TITL                 VARCHAR(256)           not null, "
						+ " CRTM                 TIMESTAMP, "
						+ " AUID                 VARCHAR(48), "
						+ " AUTM                 TIMESTAMP, "
						+ " TUID                 VARCHAR(48), "
						+ " DPID                 VARCHAR(48), "
						+ " ATTS                 VARCHAR(256), "
						+ " PMS                    VARCHAR(1024), "
						+ " ENABLED              SMALLINT, STATUS INTEGER  , "
						+ "TPID     INTEGER ,  " + " FAVOUR               SMALLINT , "
						+ "    AUNAME        VARCHAR(48) ,BGTM                "
						+ "TIMESTAMP , " + " EDTM  TIMESTAMP ,   " + " READ   INTEGER , FID "
						+ "                 VARCHAR(10) )",

		};
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * Same item and type table pair as the news tables, under the CODOCS names.
	 */
	protected void createCoDocsTables(SQLiteDatabase db) {
		String[] sqlScript = {
				"create table T_CODOCS("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
						+ " TID                  VARCHAR(32)            not null,  "
						+ " TITL                 VARCHAR(256)           not null,  "
						+ " AUID                 VARCHAR(48),  "
						+ " CRTM                 TIMESTAMP,  "
						+ " AUTM                 TIMESTAMP,  "
						+ " TUID                 VARCHAR(48),  "
						+ " DPID                 VARCHAR(48),  "
						+ " TPID                 VARCHAR(24),  "
						+ " ATTS                 VARCHAR(256),  "
						+ " PMS                  VARCHAR(1024),  "
						+ " ENABLED              SMALLINT,  "
						+ " STATUS               INTEGER ,  "
						+ " FAVOUR               SMALLINT  , "
						+ "AUNAME     VARCHAR(48) ,  "
						+ " READ                 INTEGER , FID  VARCHAR(10))",

				"create table T_CODOCSTP("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
						+ " TID                  VARCHAR(24)            not null,  "
						+ " TNAME                VARCHAR(128),  "
						+ " ENABLED              SMALLINT)" };
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * Same item and type table pair as the news tables, under the STANDARD names.
	 */
	protected void createStandardTables(SQLiteDatabase db) {
		String[] sqlScript = {
				"create table T_STANDARD("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
						+ " TID                  VARCHAR(32)            not null,  "
						+ " TITL                 VARCHAR(256)           not null,  "
						+ " AUID                 VARCHAR(48),  "
						+ " CRTM                 TIMESTAMP,  "
						+ " AUTM                 TIMESTAMP,  "
						+ " TUID                 VARCHAR(48),  "
						+ " DPID                 VARCHAR(48),  "
						+ " TPID                 VARCHAR(24),  "
						+ " ATTS                 VARCHAR(256),  "
						+ " PMS                    VARCHAR(1024),  "
						+ " ENABLED              SMALLINT,  "
						+ " STATUS               INTEGER ,  "
						+ " FAVOUR               SMALLINT  , "
						+ "AUNAME     VARCHAR(48) ,  "
						+ " READ                 INTEGER , FID VARCHAR(10))",

				"create table T_STANDARDTP("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
						+ " TID                  VARCHAR(24)            not null,  "
						+ " TNAME                VARCHAR(128),  "
						+ " ENABLED              SMALLINT)" };
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * Same item and type table pair as the news tables, under the WORKNEWS names.
	 */
	protected void createWorkNewsTables(SQLiteDatabase db) {
		String[] sqlScript = {
				"create table T_WORKNEWS("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
						+ " TID                  VARCHAR(32)            not null,  "
						+ " TITL                 VARCHAR(256)           not null,  "
						+ " AUID                 VARCHAR(48),  "
						+ " CRTM                 TIMESTAMP,  "
						+ " AUTM                 TIMESTAMP,  "
						+ " TUID                 VARCHAR(48),  "
						+ " DPID                 VARCHAR(48),  "
						+ " TPID                 VARCHAR(24),  "
						+ " ATTS                 VARCHAR(256),  "
						+ " PMS                    VARCHAR(1024),  "
						+ " ENABLED              SMALLINT,  "
						+ " STATUS               INTEGER ,  "
						+ " FAVOUR               SMALLINT  , "
						+ "AUNAME     VARCHAR(48) ,  "
						+ " READ                 INTEGER , FID VARCHAR(10))",

				"create table T_WORKNEWSTP("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
						+ " TID                  VARCHAR(24)            not null,  "
						+ " TNAME                VARCHAR(128),  "
						+ " ENABLED              SMALLINT)" };
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * 创建公文代办表
	 * 
	 * @param db
	 */
	protected void createPubDocumentTables(SQLiteDatabase db) {
		// Apart from TID, PTID is also not null, so inserts that omit it fail. No companion type
		// table is created.
		String[] sqlScript = {
				"create table T_PUBDOCS("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "TID                  VARCHAR(32)            not null,"
						+ "TITL                 VARCHAR(256)           not null,"
						+ "AUID                 VARCHAR(48)," + "LAID                 VARCHAR(48),"
						+ "CRTM                 TIMESTAMP," +

						"UPTM                 TIMESTAMP," +

						"AUTM                 TIMESTAMP," + "TUID                 VARCHAR(48),"
						+ "DPID                 VARCHAR(48)," +

						"PTID                 VARCHAR(32)            not null,"
						+ "LTID                 VARCHAR(32)," + "DTP                  INTEGER,"
						+ "PMS                  VARCHAR(1024),"
						+ "ENABLED              SMALLINT ," +

						"FID VARCHAR(10))",

		};
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * AID, UID and TFRM are not null, and HANDLE falls back to 2 when an insert leaves it out.
	 */
	protected void createRemindTables(SQLiteDatabase db) {
		String[] sqlScript = {
				"create table T_REMINDS("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "AID				   VARCHAR(32) not null,"
						+ // 任务ID
						"UID                  VARCHAR(48)            not null,"
						+ // 任务执行人
						"OWUID                  VARCHAR(48),"
						+ // 当前登陆人
						"TITL                 VARCHAR(128),"
						+ // 标题
						"TLVL                 INTEGER,"
						+ // 标题级别
						"TFRM                 VARCHAR(64)            not null,"
						+ // 任务来源
						"CLAZZ                INTEGER,"
						+ // 任务类型
						"STATUS               INTEGER,"
						+ // 事件状态
						"CRTM TIMESTAMP,"
						+ // 创建时间
						"ENABLED              SMALLINT,"
						+ // 可用
						"URL                  VARCHAR(256) , FLOWINSTANCEID VARCHAR(256),"
						+ "FNTM                 TIMESTAMP ,  HANDLE   INTEGER DEFAULT 2)", };
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * Creates four tables. CHANNELCODE in T_DOCUPDATETIME is UNIQUE, so a plain second insert for
	 * the same channel fails. Writers must update the row or insert with a conflict strategy.
	 */
	protected void createChannelTables(SQLiteDatabase db) {
		String[] sqlScript = {
				"create table T_CHANNEL("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "CURRENTID             VARCHAR(24),"
						+
						"PARENTID             VARCHAR(24),"
						+ "CODE                  VARCHAR(24)            not null,"
						+ "NAME                  VARCHAR(48),"
						+ "OWNERAPP              VARCHAR(24),"
						+ "TYPELABLE             VARCHAR(128)," +
						"LOGO                  VARCHAR(128)," +
						"FIDLIST               VARCHAR(1024)," +

						"HASSUBTYPE              SMALLINT," +
						"LOCATION                SMALLINT," + "ENABLED                 SMALLINT,"
						+ "LEVL                 SMALLINT)",

				"create table T_CHANNELTP("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "TID                  VARCHAR(24)," + "TNAME 				VARCHAR(48),"
						+ "OWNER				VARCHAR(24)," + "ENABLED 			SMALLINT)",

				// 注意，该表仅仅记录上一次更新的内容及上一次更新的时间
				"create table T_CHANNELINFO("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "CHANNELCODE         VARCHAR(24)            not null," +

						"TOTALNUM            VARCHAR(24)," + "ADDNUM            VARCHAR(24),"
						+ "MODIFYNUM            VARCHAR(24)," + "DELETENUM            VARCHAR(24),"
						+ "LATESTTIME            TIMESTAMP)",

				// 注意，该表记录每个栏目加载进的数据的最大时间
				"create table T_DOCUPDATETIME("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "CHANNELCODE         VARCHAR(24) 			not null UNIQUE,"
						+ "UPDATETIME         TIMESTAMP)",

		};
		for (String sql : sqlScript) {
			db.execSQL(sql);
		}
	}

	/**
	 * Single table with CODE required and the remaining columns optional.
	 */
	protected void createIconLocationTable(SQLiteDatabase db) {
		String sql = "create table T_ICONLOCATION("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "CODE                 VARCHAR(24)            not null," +

				"NAME 				VARCHAR(48)," + "DEPARTMENT 			VARCHAR(24),"
				+ "LOCATION                SMALLINT)";
		db.execSQL(sql);
	}

	/**
	 * Single table; CODE is the only column marked not null.
	 */
	protected void createInstalledAppTable(SQLiteDatabase db) {
		String sql = "create table T_INSTALLEDAPP("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "CODE                 VARCHAR(24)            not null," +

				"NAME 				VARCHAR(48)," + "FNAME				VARCHAR(48)," +
				"DEPARTMENT 			VARCHAR(24)," +

				"HASPMS				SMALLINT," + "ENABLED 				SMALLINT,"
				+ "PACKAGENAME 				VARCHAR(48))";
		db.execSQL(sql);
	}

	/**
	 * Single table; CODE is required, and DEFAULTED, HASPMS and ENABLED are small integer flags.
	 */
	protected void createClientAppTable(SQLiteDatabase db) {
		String sql = "create table T_CLIENTAPP("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "CODE                 VARCHAR(24)            not null,"
				+ "NAME 				VARCHAR(48)," + "DEPARTMENT 			VARCHAR(24),"
				+ "DEFAULTED 			SMALLINT," + "APPTYPE 				VARCHAR(8),"
				+ "HASPMS				SMALLINT," + "ENABLED 				SMALLINT)";
		db.execSQL(sql);
	}

	/**
	 * Creates the table and inserts one row with SERVER set to "0" and CURVER left null. Readers
	 * therefore find a row from the start. Running this twice against the same table fails at
	 * CREATE, before a second row could be inserted.
	 */
	protected void createClientAppVersionInfoTable(SQLiteDatabase db) {
		String sql = "CREATE table T_CLIAPPVERINFOR("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "CURVER					VARCHAR(24),"
				+ "SERVER					VARCHAR(24)" + ")";
		db.execSQL(sql);
		ContentValues values = new ContentValues();
		values.put("SERVER", "0");
		db.insert("T_CLIAPPVERINFOR", null, values);
	}

	/**
	 * Keyed by RID instead of the _id column used by most tables here. AID is the only not-null
	 * column.
	 */
	protected void creatDocumentsTable(SQLiteDatabase db) {
		String sql = "create table T_DOCUMENTS(RID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "AID                  VARCHAR(256)            not null,"
				+ "PAPERID 				VARCHAR(32)," +

				"CHANNELID 			VARCHAR(32)," + "TITL 				VARCHAR(256),"
				+ "TFRM                 VARCHAR(64)," + "URL 					VARCHAR(128),"
				+ "CRTM  				TIMESTAMP," + "UPTM  				TIMESTAMP,"
				+ "AUTM 				TIMESTAMP," + "BGTM 				TIMESTAMP,"
				+ "EDTM 				TIMESTAMP," + "ATTRLABLE 			VARCHAR(128),"
				+ "ADDITION 			VARCHAR(1024)," + "PMS 					VARCHAR(1024),"
				+ "ENABLED 				SMALLINT,"
				+ "STATUS 				SMALLINT)";

		db.execSQL(sql);
	}

	/**
	 * Links attachment names to a PAPERID and CONTENTID pair. After creation it writes a line to
	 * standard output, not through LogUtils.
	 */
	protected void createEcmAttrTable(SQLiteDatabase db) {
		String sql = "create table T_ATTRACH("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "PAPERID                 VARCHAR(48)," + "CONTENTID 				VARCHAR(48),"
				+ "OWNERAPP              VARCHAR(24)," + "DOCCRTM 			TIMESTAMP,"
				+ "ATTRNAME 				VARCHAR(48))";

		db.execSQL(sql);

		System.out.println("创建了T_ATTRACH表");
	}

	/**
	 * PAPERID is UNIQUE in T_DOCDETAIL, so each paper has one detail row. T_CONTENT is unique on
	 * the pair (PAPERID, CONTENTID): one paper may have many content rows, but each content id
	 * only once per paper.
	 */
	protected void createDocDetailTable(SQLiteDatabase db) {
		// 创建文档表
		String docDetailTableSql = "CREATE TABLE T_DOCDETAIL(_ID INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "PAPERID VARCHAR(48) UNIQUE, TITLE VARCHAR(64) , AUTHOR VARCHAR(12) , TIME VARCHAR(48) , CHANNELID VARCHAR(48))";
		db.execSQL(docDetailTableSql);

		// 创建正文表
		String contentTableSql = "CREATE TABLE T_CONTENT(_ID INTEGER PRIMARY KEY AUTOINCREMENT , PAPERID VARCHAR(48) , "
				+ "CONTENTID VARCHAR(48) , TYPE VARCHAR(48) , NAME VARCHAR(48) ,"
				+ "VALUE TEXT , CONTENTTYPE SMALLINT DEFAULT 0 , "
				+ "CHANNELID VARCHAR(48) , DESCRIPTION TEXT , UNIQUE(PAPERID , CONTENTID))";
		db.execSQL(contentTableSql);
	}

	/**
	 * 创建同步的版本信息表
	 * 
	 * @param db
	 */
	protected void createVersionInfoTable(SQLiteDatabase db) {
		// Each row pairs a NAME with an integer VERSION for one OWUID.
		String versionInfoTable = "create table T_VERSIONINFO(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "NAME VARCHAR(64) , VERSION  INTEGER , " + "OWUID VARCHAR(48))";
		db.execSQL(versionInfoTable);
	}

	/**
	 * Drops any existing table first, so this can run again without failing at CREATE. It then
	 * adds the NUMBER index and fills the table through syncCallLog.
	 */
	protected void createCallLog(SQLiteDatabase db) {
		String drop_syncCallLog = "drop table if exists calllog";

		String create_syncCallLog = "CREATE TABLE CALLLOG(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "NUMBER VARCHAR(48)   , DATE BIGINT  , DURATION BIGINT , TYPE SMALLINT , NAME VHARCHAR(48))";

		String index = "CREATE INDEX INDEX_NUMBER ON CALLLOG(NUMBER)";
		db.execSQL(drop_syncCallLog);
		db.execSQL(create_syncCallLog);
		db.execSQL(index);
		syncCallLog(db);
	}

	/**
	 * Copies recent entries from the system call-log provider into CALLLOG. It queries entries
	 * whose date is after the cutoff computed by DateUtils.calculateTime from now and 31. It
	 * empties CALLLOG and inserts one row per entry inside a transaction. Any exception, including
	 * a denied permission, is logged and not rethrown.
	 */
	public void syncCallLog(SQLiteDatabase db) {
		try {
			// 通话记录的所有列名
			String[] CALL_LOG_COLUMN = { "number", "date", "duration", "type",
					"name" };

			// 每一类对应的列索引
			int CallLogNumberColumnIndex = 0;
			// These indexes are positions in CALL_LOG_COLUMN. Reorder or extend the two together,
			// or the getters read the wrong column.
			int CallLogDateColumnIndex = 1;
			int CallLogDruationColumnIndex = 2;
			int CallLogTypeColumnIndex = 3;
			int CallLogNameColumnIndex = 4;
			// The cutoff is bound as an argument instead of being concatenated into the selection
			// string.
			String selection = "date > ?";
			String[] selectionArgs = { String.valueOf(DateUtils
					.calculateTime(new Date(), 31)) };

			Cursor callLogCursor = mContext.getContentResolver().query(
					CallLog.Calls.CONTENT_URI,
					CALL_LOG_COLUMN, selection, selectionArgs, null);
			// The delete runs before beginTransaction, so it is committed on its own, separately
			// from the inserts that follow.
			db.delete("CALLLOG", null, null);
			db.beginTransaction();
			// An empty cursor skips the loop, and CALLLOG is left empty after the delete.
			while (callLogCursor.moveToNext()) {

				// 获取电话号码
				String number = callLogCursor
						.getString(CallLogNumberColumnIndex);

				// 获取通话记录的时间
				long date = callLogCursor.getLong(CallLogDateColumnIndex);

				// 获取通话时长
				long druation = callLogCursor
						.getLong(CallLogDruationColumnIndex);

				// 1 呼入，2 呼出，3 未接
				int type = callLogCursor.getInt(CallLogTypeColumnIndex);

				// 获取联系人姓名
				String name = callLogCursor.getString(CallLogNameColumnIndex);
				// The keys are lower case while the columns were declared upper case. SQLite
				// matches column names without regard to case, so the inserts land in NUMBER, DATE
				// and the rest.
				ContentValues values = new ContentValues(5);
				values.put("number", number);
				values.put("date", date);
				values.put("duration", druation);
				values.put("type", type);
				values.put("name", name);

				db.insert("CALLLOG", null, values);

			}
			// Marks the transaction successful. endTransaction commits only when this has been
			// called; otherwise it rolls the inserts back.
			db.setTransactionSuccessful();
			db.endTransaction();
			callLogCursor.close();
		} catch (Exception e) {
			LogUtils.error("同步通话记录失败:" + e.getMessage(), e);
		}

	}

	/**
	 * T_MAIN_APPINSTALL holds one row per configured app. T_USER_APPINSTALL holds placement rows
	 * with OWUID and a DELETED flag that defaults to 0; the seed rows leave OWUID null. Both APPID
	 * indexes are created before initAppInstallTable fills the tables from the config.
	 */
	protected void createAppInstallTable(SQLiteDatabase db) {
		String sql = "create table T_MAIN_APPINSTALL("
				+ "_id  INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "APPID VARCHAR(48) , TITLE VARCHAR(50) , ICON VARCHAR(50) , "
				+ "INSTALL SMALLINT DEFAULT 0 , APPVERSION VARCHAR(40) , LINKSTYLE VARCHAR(10) , "
				+ "LINK VARCHAR(200) , LINKTOCONFIG VARCHAR(200))";
		db.execSQL(sql);

		String user_appsql = "create table T_USER_APPINSTALL("
				+ "_id  INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "APPID VARCHAR(48) , "
				+ "APPVERSION VARCHAR(40) , "
				+ "LOCATION SMALLINT , " + "OWUID VARCHAR(48) ," + "DELETED SMALLINT DEFAULT 0)";
		db.execSQL(user_appsql);

		String index_main_appid = "create index index_main_appid on T_MAIN_APPINSTALL(APPID)";
		String index_appid = "create index index_user_appid on T_USER_APPINSTALL(APPID)";

		db.execSQL(index_main_appid);
		db.execSQL(index_appid);
		initAppInstallTable(db);
	}

	/**
	 * Unconditional counterpart of updateMainAppInstallTable. It clears both tables, inserts one
	 * row per config entry into each, and records MAIN_APP_VERSION so a later version check skips
	 * the reload. A null list leaves the tables empty and writes no version.
	 */
	protected void initAppInstallTable(SQLiteDatabase db) {
		db.delete("T_MAIN_APPINSTALL", null, null);
		db.delete("T_USER_APPINSTALL", null, null);
		XmlParserHelper parserHelper = XmlParserHelper.get(mContext);
		List<AppInstallInfo> list = parserHelper.parserConfig();
		if (list != null) {
			// Both insert passes share one transaction, so either both tables receive their rows
			// or neither does.
			db.beginTransaction();
			for (AppInstallInfo appinstall : list) {

				ContentValues values = new ContentValues();
				values.put("APPID", appinstall.getAppid());
				values.put("TITLE", appinstall.getTitle());
				values.put("ICON", appinstall.getIcon());
				values.put("INSTALL", appinstall.getInstall());
				values.put("APPVERSION", appinstall.getAppversion());
				values.put("LINKSTYLE", appinstall.getLinkStyle());
				values.put("LINK", appinstall.getLink());
				values.put("LINKTOCONFIG", appinstall.getLinkConfig());
				db.insert("T_MAIN_APPINSTALL", null, values);
			}
			// Second pass over the same list. Row n of T_USER_APPINSTALL comes from the same
			// config entry as row n of T_MAIN_APPINSTALL and shares its APPID.
			for (AppInstallInfo appinstall : list) {

				ContentValues values = new ContentValues();
				values.put("APPID", appinstall.getAppid());
				values.put("APPVERSION", appinstall.getAppversion());
				values.put("LOCATION", appinstall.getLocation());
				db.insert("T_USER_APPINSTALL", null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			// The preference is written only after the commit, so a failed load leaves the stored
			// version as it was.
			SharedPreferences sp = PreferenceUtils
					.getPreferences(mContext.getApplicationContext());
			SharedPreferences.Editor e = sp.edit();
			e.putInt(MAIN_APP_VERSION_STRING, MAIN_APP_VERSION);
			e.commit();
		}
	}
	
	/**
	 * Static, so it depends on mContext having been set by a constructor. Example: stored value 3
	 * and MAIN_APP_VERSION 4 means the tables are reloaded and 4 is stored; the next call sees 4
	 * equal to 4 and does nothing. Preferences that hold no value read as 0, which also triggers a
	 * reload.
	 */
	public static void updateMainAppInstallTable(SQLiteDatabase db) {
		
		SharedPreferences sp = PreferenceUtils
				.getPreferences(mContext.getApplicationContext());
		
		int details = sp.getInt(MAIN_APP_VERSION_STRING, 0);
		
		// Compares with != instead of <, so a stored value above MAIN_APP_VERSION also triggers a
		// reload.
		if(details != MAIN_APP_VERSION) {
			
			// Both tables are cleared, so each reload replaces their rows instead of adding to
			// them.
			db.delete("T_MAIN_APPINSTALL", null, null);
			db.delete("T_USER_APPINSTALL", null, null);
			
			XmlParserHelper parserHelper = XmlParserHelper.get(mContext);
			List<AppInstallInfo> list = parserHelper.parserConfig();
			// When the config parses to null, the tables stay emptied and the stored version is
			// not updated, so the next call tries the reload again.
			if (list != null) {
				db.beginTransaction();
				for (AppInstallInfo appinstall : list) {

					ContentValues values = new ContentValues();
					values.put("APPID", appinstall.getAppid());
					values.put("TITLE", appinstall.getTitle());
					values.put("ICON", appinstall.getIcon());
					values.put("INSTALL", appinstall.getInstall());
					values.put("APPVERSION", appinstall.getAppversion());
					values.put("LINKSTYLE", appinstall.getLinkStyle());
					values.put("LINK", appinstall.getLink());
					values.put("LINKTOCONFIG", appinstall.getLinkConfig());
					db.insert("T_MAIN_APPINSTALL", null, values);
				}
				for (AppInstallInfo appinstall : list) {

					ContentValues values = new ContentValues();
					values.put("APPID", appinstall.getAppid());
					values.put("APPVERSION", appinstall.getAppversion());
					values.put("LOCATION", appinstall.getLocation());
					db.insert("T_USER_APPINSTALL", null, values);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				SharedPreferences sp1 = PreferenceUtils
						.getPreferences(mContext);
				SharedPreferences.Editor e = sp1.edit();
				e.putInt(MAIN_APP_VERSION_STRING, MAIN_APP_VERSION);
				e.commit();
			}
		}
		
	}

	/**
	 * Creates the phrase table and seeds it right away, so it is never empty after creation.
	 */
	protected void createIdiomTable(SQLiteDatabase db) {
		String sql = "create table T_IDIOM (" + "_id  INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "WORD VARCHAR(50) , TIMES INTEGER DEFAULT 0)";
		db.execSQL(sql);

		addData2Idiom(db);
	}

	/**
	 * One ContentValues object is reused, and each put replaces WORD. Three separate rows are
	 * inserted, each with TIMES at its default of 0.
	 */
	protected void addData2Idiom(SQLiteDatabase db) {
		ContentValues values = new ContentValues(1);
		values.put("WORD", "同意");
		db.insert("T_IDIOM", null, values);

		values.put("WORD", "已阅");
		db.insert("T_IDIOM", null, values);

		values.put("WORD", "请**审批");
		db.insert("T_IDIOM", null, values);

	}

	/**
	 * The table has only its id column.
	 */
	protected void createVersionManagerTable(SQLiteDatabase db) {
		String sql = "create table T_VERSIONMANAGER (" + "_id  INTEGER PRIMARY KEY AUTOINCREMENT)";

		db.execSQL(sql);
	}

	/**
	 * STATUS defaults to 0 for rows inserted without it.
	 */
	protected void createClientLogTable(SQLiteDatabase db) {
		String sql = "create table T_CLIENTLOG("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT , " + "TID VARCHAR(48) , " +
				// 任务id
				"UID VARCHAR(48) , " +
				// uid
				"PHONEMODEL VARCHAR(48) , " +
				// 手机型号
				"PHONEOS VARCHAR(48) , " +
				// 手机的操作系统类型
				"APPVERSION VARCHAR(12) , " +
				// app版本
				"DBVERSION VARCHAR(12) , " +
				// 数据库版本
				"NETSTATE VARCHAR(12) , " +
				// 网络状态
				"LOGLEVEL VARCHAR(12) , " +
				// 日志级别
				"LOGTYPE VARCHAR(12) , " +
				// 日志类型
				"INFORMATION TEXT , " +
				// 错误信息
				"DESCRIPTION VARCHAR(256) , " + "DATETIME TIMESTAMP , "
				+ "STATUS SMALLINT DEFAULT 0 )";
		db.execSQL(sql);
	}

	/**
	 * Two unique indexes are created. The second, on CHATTERID and CONVERSATIONTYPE alone, is the
	 * stricter one. The same chatter and type cannot appear twice, even under different
	 * CHATTERAGENT values. ENABLED defaults to 1, ISTOP to 0 and SORT to 99.
	 */
	protected void createIM_conversationTable(SQLiteDatabase db) {
		String sql = "create table T_IM_CONVERSATION("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "CHATTERID            TEXT" +
				// 群ID或用户ID
				"            not null," + "CONVERSATIONTYPE 				SMALLINT  not null," +
				// 1-单聊 2-群聊
				"CHATTERAGENT            TEXT " +
				// 会话所属账号
				"            ," + "UNREADNUM				SMALLINT," +
				// 未读消息数
				"CONTENT 				TEXT,"
				+ // 最后一条消息内容
				"CONTENTTYPE	 	 		TEXT,"
				+ // 最后一条消息内容类型 1：文件 2：文本 3：图片
				"SENDERID 				TEXT," +
				// 最后一个发送人ID
				"SENDERNAME				TEXT," +
				// 最后一个发送人姓名
				"SENDDATE 				TEXT," +
				// 发送时间
				"MAXID 				TEXT," +
				// 最大聊天消息id
				"ISNOREMIND 		    SMALLINT DEFAULT 0,ENABLED 				SMALLINT DEFAULT 1,"
				+ "ISTOP              SMALLINT DEFAULT 0,"
				+ "SORT                 INTEGER DEFAULT 99)";
		db.execSQL(sql);
		String sql1 = "CREATE UNIQUE INDEX CHATTERID_CHARTTYPE_INDEX ON T_IM_CONVERSATION(CHATTERID,CONVERSATIONTYPE,CHATTERAGENT)";
		db.execSQL(sql1);

		String sql2 = "CREATE UNIQUE INDEX CHATTERID_CHARTTYPE_INDEX1 ON T_IM_CONVERSATION(CHATTERID,CONVERSATIONTYPE)";
		db.execSQL(sql2);
	}

	/**
	 * MSGID is UNIQUE and not null, so inserting a message id that is already stored fails. The
	 * CONVERSATIONID index serves per-conversation lookups.
	 */
	protected void createIM_MessageTable(SQLiteDatabase db) {
		String sql = "create table T_IM_MESSAGE(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "MSGID            TEXT  UNIQUE not null,"
				+ "CONVERSATIONID 	 	INTEGER,"
				+ "SENDTYPE	 		INTEGER," + // 1-发送给单人 2-发送给多人
				"SENDERID 	 		    TEXT," +
				// 用户名或群ID
				"SENDERNAME             TEXT,"
				+ // sendertyep=1-用户名 2-群名
				"SENDTIME 			TEXT ,"
				+ // 消息发送时间
				"ISREAD 		 		INTEGER," +
				// 是否已经阅读
				"ISACKED 		 		INTEGER," +
				// 是否已经给实服发送了ack消息
				"DELIVERYSTATE 	 	INTEGER," + // 消息的发送状态
				"CONTENT	 	 		TEXT," + // 消息正文
				"CONTENTTYPE 		 		TEXT," + // 消息正文类型 1：文件 2：文本 3：图片
				"CONTINUOUSFLAG	 			INTEGER," + // 连续标示
				"REMARK 			TEXT)";
		db.execSQL(sql);
		String sql1 = "CREATE INDEX CONVERSATIONID_INDEX ON T_IM_MESSAGE(CONVERSATIONID)";
		db.execSQL(sql1);
	}

	/**
	 * UID is the only column marked not null.
	 */
	protected void createIM_User(SQLiteDatabase db) {
		String sql = "create table T_IM_USER(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "UID              TEXT" + "            not null," + "NAME 		TEXT,"
				+ "SIGNATURE 		TEXT," + "SS		TEXT," + "MS 		TEXT,"
				+ "AVATAR 			TEXT," + "ISME             SMALLINT," + "ENALBE 	        SMALLINT)";
		db.execSQL(sql);
	}

	/**
	 * GROUPID is the only column marked not null.
	 */
	protected void createIM_Group(SQLiteDatabase db) {
		String sql = "create table T_IM_GROUP(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "GROUPID            TEXT" + "            not null," + "GROUPTYPE 		INTEGER,"
				+ "GROUPNAME 		TEXT," + "AVATAR 			TEXT,"
				+ "ANNONCEMENT 		TEXT," + "CREATOR 			TEXT,"
				+ "CREATTIME 		TEXT," + "ISENABLE 		INTEGER)";
		db.execSQL(sql);
	}

	/**
	 * Creates four contact tables. B_EMPLOYEE is keyed by STAFF_ID and B_ORGANIZATIONAL by POID;
	 * B_POSITION and B_UNIT have no primary key, so duplicate rows are not rejected there. The
	 * statements run in order, so a failure at one CREATE leaves the later tables and indexes
	 * unbuilt.
	 */
	protected void create_NewContact(SQLiteDatabase db) {
		String sql = "CREATE TABLE B_EMPLOYEE (" + "RID	INTEGER,"
				+ " STAFF_ID	VARCHAR(64) PRIMARY KEY	,"
				+ "STAFF_CODE	VARCHAR(32), STAFF_TYPE	VARCHAR(10), "
				+ "SN_NAME	VARCHAR(64), UID	VARCHAR(64)	," + "CNAME	VARCHAR(64),"
				+ "FNAME	VARCHAR(128), SNAME	VARCHAR(48), " + "FNUM	VARCHAR(128), "
				+ "SNUM	VARCHAR(48),  " + "TNAME	VARCHAR(128), DPID	VARCHAR(128), "
				+ "NATION	VARCHAR(60), POLITICAL_STATUS	VARCHAR(32), "
				+ "GENDER	VARCHAR(1), MARRIED	VARCHAR(2), "
				+ "IDCARD	VARCHAR(48), ID_TYPE	VARCHAR(48), " + "BORNDAY	DATE, "
				+ "BORNPLACE	VARCHAR(24), MOBILE	VARCHAR(48), "
				+ "MOBILE_BAK	VARCHAR(48), TELEPHONE	VARCHAR(48), "
				+ "FAXNUMBER	VARCHAR(48), SHORTPHONE	VARCHAR(48), "
				+ "HOMEPHONE	VARCHAR(48), HOMEADDRESS	VARCHAR(128), "
				+ "OFFICEADDRESS	VARCHAR(128), "
				+ "HOMEPOST	VARCHAR(6), EMAIL	VARCHAR(64), "
				+ "EMPNO	VARCHAR(20), DPNAME	VARCHAR(48), "
				+ "WECHAT_NUMBER	VARCHAR(80), " + "SORTNO	INTEGER, STATUS	VARCHAR(2), "
				+ "PRIVACY	SMALLINT, ENABLED	SMALLINT,  "
				+ "CARLICENSE	VARCHAR(48), ROOM_NUMBER	VARCHAR(48), "
				+ "POST_ADDR	VARCHAR(128), REG_ADDR	VARCHAR(128), VISIBLE VARCHAR(4) )";
		db.execSQL(sql);
		String sql2 = "CREATE TABLE B_ORGANIZATIONAL (  "
				+ "RID	INTEGER	, POID	VARCHAR(32)	PRIMARY KEY,"
				+ "STAFF_ID	VARCHAR(32),  "
				+ "UID	VARCHAR(64), POSITION_ID	VARCHAR(32), " + "DPID	VARCHAR(128), "
				+ "STATUS	VARCHAR(2), IS_DEFAULT	SMALLINT, "
				+ "SORTNO	INTEGER, ENABLED	SMALLINT ) ";
		db.execSQL(sql2);
		String sql3 = "CREATE TABLE B_POSITION (RID INTEGER ,"
				+ "POSITION_ID	VARCHAR(64)	, POSITION_NAME	VARCHAR(512),"
				+ "DPID	VARCHAR(128)," + "STATUS	VARCHAR(2), "
				+ "SORTNO	INTEGER," + "ENABLED	SMALLINT ) ";
		db.execSQL(sql3);
		String sql4 = "CREATE TABLE B_UNIT (  RID INTEGER,"
				+ "UNIT_ID	VARCHAR(64)	NOT NULL,"
				+ "DPID	VARCHAR(128), PDPID	VARCHAR(256), CNAME	VARCHAR(256), FNAME	VARCHAR(256), "
				+ "SNAME	VARCHAR(24),  PNAME	VARCHAR(512), OWNER_UNITID	VARCHAR(64), "
				+ "PARENT_DPID	VARCHAR(128), UNIT_TYPE	VARCHAR(10), STATUS	VARCHAR(2),"
				+ "SORT	INTEGER, ENABLED	SMALLINT    ) ";
		db.execSQL(sql4);
		String dpid = "CREATE INDEX INDEX_EMPDPID ON B_EMPLOYEE(DPID)";
		String mobile = "CREATE INDEX INDEX_EMPMOBILE ON B_EMPLOYEE(MOBILE)";
		String uid = "CREATE INDEX INDEX_EMPUID ON B_EMPLOYEE(UID)";
		String tele = "CREATE INDEX INDEX_EMPTELEPHONE ON B_EMPLOYEE(TELEPHONE)";
		String shortphone = "CREATE INDEX INDEX_EMPSHORTPHONE ON B_EMPLOYEE(SHORTPHONE)";
		String snmae = "CREATE INDEX INDEX_EMPSNAME ON B_EMPLOYEE(SNAME)";
		String fname = "CREATE INDEX INDEX_EMPFNAME ON B_EMPLOYEE(FNAME)";
		String cname = "CREATE INDEX INDEX_EMPCNAME ON B_EMPLOYEE(CNAME)";

		String unitdpid = "CREATE INDEX INDEX_UNITDPID ON B_UNIT(DPID)";
		String unitparent = "CREATE INDEX INDEX_UNITPARENT ON B_UNIT(PARENT_DPID)";

		String orguid = "CREATE INDEX INDEX_ORGUID ON B_ORGANIZATIONAL(UID)";
		String orgposid = "CREATE INDEX INDEX_ORGPOSID ON B_ORGANIZATIONAL(POSITION_ID)";
		String orgdpid = "CREATE INDEX INDEX_ORGDPID ON B_ORGANIZATIONAL(DPID)";

		String posdpid = "CREATE INDEX INDEX_POSDPID ON B_POSITION(DPID)";
		String posid = "CREATE INDEX INDEX_POSID ON B_POSITION(POSITION_ID)";

		String dpiduid = "CREATE INDEX INDEX_DPIDandUid ON B_ORGANIZATIONAL (DPID,uid)";

		// The indexes run after all four tables exist, since each one names a column of an already
		// created table.
		db.execSQL(dpid);
		db.execSQL(mobile);
		db.execSQL(uid);
		db.execSQL(tele);
		db.execSQL(shortphone);
		db.execSQL(snmae);
		db.execSQL(fname);
		db.execSQL(cname);
		db.execSQL(unitdpid);
		db.execSQL(unitparent);
		db.execSQL(orguid);
		db.execSQL(orgposid);
		db.execSQL(orgdpid);
		db.execSQL(posdpid);
		db.execSQL(posid);
		db.execSQL(dpiduid);

	}

	/**
	 * Adds four columns one ALTER at a time. The first ALTER that hits an existing column throws
	 * and skips the rest, including the index. The version-10 caller catches that silently.
	 */
	protected void alterConversationTable(SQLiteDatabase db) {
		String sql = "ALTER TABLE T_IM_CONVERSATION " + "ADD " + "ISSTICK SMALLINT DEFAULT 0";
		db.execSQL(sql);
		String sql2 = "ALTER TABLE T_IM_CONVERSATION " + "ADD " + "STICKTIME TEXT DEFAULT '' ";
		db.execSQL(sql2);
		String sql3 = "ALTER TABLE T_IM_CONVERSATION " + "ADD " + "CONTENTTYPE TEXT ";
		db.execSQL(sql3);
		String sql4 = "ALTER TABLE T_IM_CONVERSATION " + "ADD " + "SORT INTEGER DEFAULT 99 ";
		db.execSQL(sql4);
		String sql5 = "CREATE UNIQUE INDEX CHATTERID_CHARTTYPE_INDEX ON T_IM_CONVERSATION(CHATTERID,ISGROUP)";
		db.execSQL(sql5);
	}

	/**
	 * Every column is TEXT, ORDER_NUM included, so sorting by it compares strings: "10" sorts
	 * before "9".
	 */
	protected void createPublicNumberTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE T_THIRDAPP("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT , " + "APP_ID       TEXT , " + ""
				+ " APP_NAME     TEXT , " + ""
				+ " LOGO         TEXT , " + ""
				+ " KEY          TEXT , " + ""
				+ " RECEIVE_URL  TEXT , " + ""
				+ " BELONG       TEXT , " + ""
				+ " DESCRIPTION  TEXT , " // 简介

				+ " BELONG_DEPT  TEXT , " +

				" ORDER_NUM    TEXT , " + " ACCESS_MODE  TEXT , " + " VISIBLE      TEXT , "
				+ " APPNAME_QP   TEXT , " + " ENABLED      TEXT " + ")";
		db.execSQL(sql);
	}

	/**
	 * Menu rows point to their app through APP_ID and to a parent menu through PARENT_MENU_ID; all
	 * values are TEXT.
	 */
	protected void createPublicNumberMenuTable(SQLiteDatabase db) {
		String sql2 = "CREATE TABLE T_APPMENU(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "MENU_ID             TEXT , " + " PARENT_MENU_ID      TEXT , "
				+ " APP_ID              TEXT , " + " MENU_NAME           TEXT , "
				+ " MENU_TYPE           TEXT , " + " MENU_VALUE          TEXT , "
				+ " MENU_LEVEL          TEXT , " + " ORDER_NUM           TEXT , " +

				" ENABLED             TEXT" + ")";
		db.execSQL(sql2);
	}

	/**
	 * FILEID is a text primary key, so storing the same file id twice fails.
	 */
	protected void createIMClubFileTable(SQLiteDatabase db) {
		String sql2 = "CREATE TABLE T_IM_FILE("
				+ "FILEID text PRIMARY KEY NOT NULL, " + "FILEUID               TEXT , "
				+ " FILENAME              TEXT , " + " FILESIZE              TEXT , "
				+ " SENDUID               TEXT , " + " SENDDATE              TEXT , "
				+ " REMARK                TEXT  " + ")";
		db.execSQL(sql2);
	}

	/**
	 * MID is the primary key. ENABLED defaults to 1 and STATUS to 0.
	 */
	protected void createIMFavoriteTable(SQLiteDatabase db) {
		String sql2 = " CREATE TABLE T_IM_FAVORITE("
				+ "MID TEXT PRIMARY KEY NOT NULL, "
				+ "MESSAGE       TEXT , "
				+ " MESSAGETYPE   TEXT , " // 1:文字，2：语音，3：图片，4：视频
				+ " SENDER        TEXT , " + "SENDERTYPE    SMALLINT , "
				+ " CTIME         TEXT , " + " ENABLED       SMALLINT DEFAULT 1 , "
				+ "STATUS        SMALLINT DEFAULT 0 " + ")";
		db.execSQL(sql2);
	}

	/**
	 * ID is a required text primary key, so each event id is stored once.
	 */
	protected void createContactFriendEventTable(SQLiteDatabase db) {
		String sql2 = " CREATE TABLE T_CONTACTFRIENDEVENT("
				+ "ID TEXT PRIMARY KEY NOT NULL , "
				+ " USERID                        TEXT , "
				+ " NAME                          TEXT , "
				+ " RESULT                        TEXT , "
				+ " ICON                          TEXT , "
				+ " CDATE                         TEXT , "
				+ " STATE                         TEXT , "
				+ " OPERID                        TEXT , "
				+ " INFO                          TEXT " + ")";
		db.execSQL(sql2);
	}

	/**
	 * FRIENDUID is the primary key, and RELATION defaults to 1.
	 */
	protected void createContactFriendTable(SQLiteDatabase db) {
		String sql2 = " CREATE TABLE T_CONTACTFRIEND("
				+ "  FRIENDUID                     TEXT PRIMARY KEY NOT NULL , "
				+ " FRIENDNAME                    TEXT , "
				+ " FNAME                         TEXT , "
				+ " SNAME                         TEXT , "
				+ " FRIENDDEPTID                  TEXT , "
				+ " FRIENDDEPTNAME                TEXT , "
				+ " POSIZTION                     TEXT , "
				+ " ICON                          TEXT , "
				+ " MOBILE                        TEXT , "
				+ " SHORTPHONE                    TEXT , "
				+ " TELEPHONE                     TEXT , "
				+ " OFFICEADDRESS                 TEXT , "
				+ " EMAIL                         TEXT , "
				+ " COMPANYID                     TEXT , "
				+ " COMPANYNAME                   TEXT , "
				+ " SHOW                          TEXT , " // 好友显示 0:hide 1:show
				+ " RELATION                      SMALLINT DEFAULT 1 , "
				+ " CDATE                         TEXT " + ")";
		db.execSQL(sql2);
	}

	/**
	 * Empties the four B_ contact tables and removes their DATA_VER and DATA_INITS rows, matched
	 * by the data codes from LocalDataMeta, so none of the four keeps a stored version or init
	 * record. Public; the version-14 upgrade step calls it too.
	 */
	public void deleteContactData(SQLiteDatabase db) {
		db.delete("B_EMPLOYEE", null, null);
		db.delete("B_UNIT", null, null);
		db.delete("B_ORGANIZATIONAL", null, null);
		db.delete("B_POSITION", null, null);

		// Each delete binds its code as an argument. A code with no matching row deletes nothing
		// and raises no error.
		db.delete("DATA_VER", "SID = ? ", new String[] {LocalDataMeta.B_Position.getDataCode()});
		db.delete("DATA_VER", "SID = ? ", new String[] {LocalDataMeta.Unit.getDataCode()});
		db.delete("DATA_VER", "SID = ? ", new String[] {LocalDataMeta.Employee.getDataCode()});
		db.delete("DATA_VER", "SID = ? ", new String[] {LocalDataMeta.Organizational.getDataCode()});

		db.delete("DATA_INITS", "DID = ? ", new String[] {LocalDataMeta.B_Position.getDataCode()});
		db.delete("DATA_INITS", "DID = ? ", new String[] {LocalDataMeta.Unit.getDataCode()});
		db.delete("DATA_INITS", "DID = ? ", new String[] {LocalDataMeta.Employee.getDataCode()});
		db.delete("DATA_INITS", "DID = ? ", new String[] {LocalDataMeta.Organizational.getDataCode()});

	}

	/**
	 * Adds four columns with no try. Within onUpgrade, a failure here reaches the outer catch and
	 * aborts the whole upgrade.
	 */
	protected void alterTableUserRem(SQLiteDatabase db) {
		String sql = "ALTER TABLE USER_REMS ADD AUTHCODE TEXT ";
		db.execSQL(sql);

		String sql1 = "ALTER TABLE USER_REMS ADD PHONEPLACE TEXT ";
		db.execSQL(sql1);

		String sql2 = "ALTER TABLE USER_REMS ADD CORPID TEXT ";
		db.execSQL(sql2);

		String sql3 = "ALTER TABLE USER_REMS ADD CORPNAME TEXT ";
		db.execSQL(sql3);

	}

	/**
	 * SQLite rejects adding a column that already exists. The exception is logged here, so the
	 * rest of the upgrade goes on.
	 */
	protected void alterTableIMUser(SQLiteDatabase db) {
		String sql = "ALTER TABLE T_IM_USER ADD NAME TEXT ";
		try {
			db.execSQL(sql);
		} catch (SQLiteException e) {
			LogUtils.error("更新失败：15", e);
		}
	}

	/**
	 * UID is the primary key, so each contact keeps one CONTACTTIME row.
	 */
	protected void createRecentContactTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE T_RECENTCONTACT(UID TEXT PRIMARY KEY NOT NULL , CONTACTTIME TEXT)";
		db.execSQL(sql);
	}

	/**
	 * Drops and recreates both IM tables, so all stored messages and conversations are discarded.
	 * Each drop comes before its create, so the table and its index names are free again.
	 */
	protected void alterTableIMMessageAndConversation(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS T_IM_MESSAGE";
		db.execSQL(sql);
		createIM_MessageTable(db);

		String sql2 = "DROP TABLE IF EXISTS T_IM_CONVERSATION";
		db.execSQL(sql2);
		createIM_conversationTable(db);
	}
	
	/**
	 * Both tables are dropped before they are created, so calling this again rebuilds them empty
	 * without failing.
	 */
	protected void createServiceNumberTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS T_SERVICE_NUMBER";//公众号信息表
		db.execSQL(sql);
		String sql2 = "CREATE TABLE T_SERVICE_NUMBER(_id INTEGER PRIMARY KEY AUTOINCREMENT , " 
			    + "ID           TEXT , " 
			    + " NAME         TEXT , " 
			    + " NAME_QP      TEXT , " 
			    + " NAME_JP      TEXT , " 
			    + " LOGO         TEXT , " 
			    + " KEY          TEXT , " 
			    + " ACCESS_MODE  TEXT , " 
			    + " RECEIVE_URL  TEXT , " 
			    + " BELONGORG       TEXT , " 
			    + " TELEPHONE    TEXT , " 
			    + " DESCRIPTION  TEXT , "  
			    + " ORDER_NUM    TEXT , " 
			    + " VISIBLE      TEXT , " 
			    + " ISADMIN    TEXT " 
				+ ")";
		db.execSQL(sql2);
		
		String sql3 = "DROP TABLE IF EXISTS T_SERVICE_NUMBER_MENU";//公众号菜单表
		db.execSQL(sql3);
		String sql4 = "CREATE TABLE T_SERVICE_NUMBER_MENU(_id INTEGER PRIMARY KEY AUTOINCREMENT , " 
				+ "MENU_ID                  TEXT , " 
				+ " PARENT_MENU_ID           TEXT , " 
				+ " SERVICE_ID          TEXT , " 
				+ " MENU_NAME           TEXT , " 
				+ " MENU_TYPE           TEXT , " 
				+ " MENU_VALUE          TEXT , " 
				+ " MENU_LEVEL          TEXT , " 
				+ " ORDER_NUM           TEXT , " 
				+ " USE_SCOPE           TEXT , " 
				+ " ENABLED             TEXT" 
				+ ")";
		db.execSQL(sql4);
	}
	
	/**
	 * Rows already in USER_REMS receive -1 for the new column.
	 */
	protected void alterTableUserRemAddStaffType(SQLiteDatabase db) {
		String sql = "ALTER TABLE USER_REMS ADD STAFFTYPE SMALLINT DEFAULT -1 ";
		db.execSQL(sql);
	}
	
	/**
	 * The framework calls this only when no schema version is stored. Each step throws on failure;
	 * the Throwable is logged and rethrown as IllegalStateException, so opening the database fails
	 * and no version is recorded.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		LogUtils.info("准备创建本地数据库(版本[" + DB_VERSION_BETA + "])...");
		try {
			createBaseTables(db);
			createSampleDepartmentEContactTables(db);
			createEContactTables(db);
			createAppInfoTables(db);
			createNewsTables(db);
			createNotifyTables(db);
			createPubDocumentTables(db);
			createRemindTables(db);

			createVersionInfoTable(db);
			// Seeds the app-install tables from the parsed config. It reads the static context
			// that this helper's constructor has already set.
			createAppInstallTable(db);

			createCoDocsTables(db);

			// 创建常用语表
			createIdiomTable(db);

			// 创建显示标准数据的表
			createStandardTables(db);

			createWorkNewsTables(db);

			// 创建客户端日志表
			createClientLogTable(db);

			createChannelTables(db);

			// 创建客户端app个数临时表
			createClientAppTable(db);
			// 创建客户端app版本信息表
			createClientAppVersionInfoTable(db);

			creatDocumentsTable(db);

			// 创建文档正文显示的表
			createDocDetailTable(db);

			createEcmAttrTable(db);

			// 公共表
			createIconLocationTable(db);

			// 创建客户端app个数表
			createInstalledAppTable(db);
			// 创建消息中心的表
			createIM_conversationTable(db);
			createIM_MessageTable(db);
			createIM_User(db);
			createIM_Group(db);
		
			// The contact tables and their indexes are created together here, where onUpgrade adds
			// them at version 9.
			create_NewContact(db);

			// 创建公共账号的表
			createPublicNumberTable(db);
			createPublicNumberMenuTable(db);
			
			createIMClubFileTable(db); 
			
			createIMFavoriteTable(db);
		
			createContactFriendEventTable(db);
			createContactFriendTable(db);
			createRecentContactTable(db);

			// Last step. The service-number tables are dropped if present and then created.
			createServiceNumberTable(db);
			LogUtils.info("成功创建本地数据库");
		} catch (Throwable e) {
			LogUtils.error("创建本地数据库，错误信息:" + e.getMessage(), e);
			throw new IllegalStateException(e);
		}

		// Reached only after every table was created, since any failure has already been rethrown.
		super.onCreate(db);
	}

	/**
	 * Each block runs when oldv is below its version. Upgrading from 4 to 16 runs the blocks for 5
	 * through 16 in order, skipping 2 to 4. Up to version 10, steps catch and log their own
	 * failures and the upgrade goes on. From 11 on, a failure reaches the outer catch and is
	 * rethrown, and opening the database fails.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {

		LogUtils.info("本地数据库版本准备从版本[" + oldv + "]更新至版本[" + newv + "]...");
		try {

			if (oldv < AgentDataDbHelper.DB_VERSION_BETA2) {

				try {
					addIndexOnOrganizational(db);
				} catch (Exception e) {
					LogUtils.error("更新失败：2");
				}
			}

			if (oldv < AgentDataDbHelper.DB_VERSION_BETA3) {

				try {
					createVersionManagerTable(db);
				} catch (Exception e) {
					LogUtils.error("更新失败：3");
				}
			}

			if (oldv < AgentDataDbHelper.DB_VERSION_BETA4) {

				try {
					// 创建客户端日志表
					createClientLogTable(db);
				} catch (Exception e) {
					LogUtils.error("更新失败：4");
				}
			}

			// Both version-5 steps have their own try, so a failed config reload does not prevent
			// the ALTER, and the reverse.
			if (oldv < AgentDataDbHelper.DB_VERSION_BETA5) {

				try {
					// 按照main_app_version的版本号更新main_appinstall
					updateMainAppInstallTable(db);
					
				} catch (Exception e) {
					LogUtils.error("更新失败：5");
				}
				
				try {
					
					alterAppinfoTables(db);
				} catch (Exception e) {
					LogUtils.error("更新失败：5");
				}

			}
			
			// All version-6 tables share one try, so the first failing CREATE skips every table
			// after it in this group.
			if (oldv < AgentDataDbHelper.DB_VERSION_BETA6) {

				try {
					// 公共表
					createChannelTables(db);

					// 创建客户端app个数临时表
					createClientAppTable(db);
					// 创建客户端app版本信息表
					createClientAppVersionInfoTable(db);

					creatDocumentsTable(db);

					// 创建文档正文显示的表
					createDocDetailTable(db);

					createEcmAttrTable(db);

					// 公共表
					createIconLocationTable(db);

					// 创建客户端app个数表
					createInstalledAppTable(db);
				} catch (Exception e) {
					LogUtils.error("更新失败：6");
				}
			}

			if (oldv < AgentDataDbHelper.DB_VERSION_BETA7) {

				try {
					// 创建消息中心的表
					createIM_conversationTable(db);
					createIM_MessageTable(db);
					createIM_User(db);
					createIM_Group(db);
				} catch (Exception e) {
					LogUtils.error("更新失败：7");
				}
			}
			
			// No block is guarded by version 8; its changes sit inside the version-9 block. When
			// oldv is exactly 8, the B_ tables are emptied and their base sync markers removed.
			// The deletes prove the tables exist, so create_NewContact then fails on its first
			// CREATE, and that failure is logged.
			if (oldv < AgentDataDbHelper.DB_VERSION_BETA9) {
				if (oldv == AgentDataDbHelper.DB_VERSION_BETA8){
					db.delete("B_ORGANIZATIONAL", null, null);
					db.delete("B_POSITION", null, null);
					db.delete("B_UNIT", null, null);
					db.delete("B_EMPLOYEE", null, null);
					db.execSQL("delete from "+"data_ver "+" where sid='baseunit' or sid='baseposition' or sid='baseorganizational' or sid='baseemployee'");
				}
				try {
					create_NewContact(db);
				} catch (Exception e) {
					LogUtils.error("更新失败：9");
				}
			}
			// Failures in alterConversationTable are dropped without logging. Only the
			// public-number tables log an error.
			if (oldv < AgentDataDbHelper.DB_VERSION_BETA10) {
				try {
					alterConversationTable(db);
				} catch (Exception e) {
				}
				try {
					createPublicNumberTable(db);
					createPublicNumberMenuTable(db);
				} catch (Exception e) {
					LogUtils.error("更新失败：10");
				}
			}
			
			// No try here or in the later blocks, so a failure aborts the whole upgrade.
			if (oldv < AgentDataDbHelper.DB_VERSION_BETA11) {
				createIMClubFileTable(db); 
			}
			
			if (oldv < AgentDataDbHelper.DB_VERSION_BETA12) {
				createIMFavoriteTable(db);
			}
			
			if (oldv < AgentDataDbHelper.DB_VERSION_BETA13) {
				createContactFriendEventTable(db);
				createContactFriendTable(db);
				createRecentContactTable(db);
			}
			
			// Wipes the B_ contact data and its sync markers for any install older than version
			// 14.
			if (oldv < AgentDataDbHelper.DB_VERSION_BETA14) {
				deleteContactData(db);
			}
			
			if(oldv < AgentDataDbHelper.DB_VERSION_BETA15) {
				alterTableUserRem(db);
				alterTableIMUser(db);
			}
			
			// Drops and recreates the IM message and conversation tables, which removes the
			// columns added at version 10, rebuilds the service-number tables and adds STAFFTYPE.
			if(oldv < AgentDataDbHelper.DB_VERSION_BETA16) {
				alterTableIMMessageAndConversation(db);
				createServiceNumberTable(db);
				alterTableUserRemAddStaffType(db);
				
			}
			

			LogUtils.info("成功完成本地数据库版本从版本[" + oldv + "]更新至版本[" + newv + "]");
		} catch (Throwable e) {
			LogUtils.error(
					"本地数据库版本从版本[" + oldv + "]更新至版本[" + newv + "]失败,错误信息:"
							+ e.getMessage(), e);
			throw new IllegalStateException(e);
		}

		// Reached only when every step either succeeded or had its failure caught inside its own
		// block.
		super.onUpgrade(db, oldv, newv);
	}

}
