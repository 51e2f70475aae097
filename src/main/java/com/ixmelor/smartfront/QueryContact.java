/*
 * Reads the contact directory from a local SQLite database and turns result rows into Employee and
 * Unit objects, or mixed lists of both, for the UI. Callers get the shared instance through
 * getInstance, whose helper's readable database backs every query. Department browsing and contact
 * search use the B_ tables, older tree queries use T_ tables, and work friends and recent contacts
 * use T_CONTACTFRIEND and T_RECENTCONTACT. The cursor-to-object helpers depend on column names and
 * aliases that must match each query's SELECT list. buildUnitList and buildUnitAndUser set a
 * static isUnit flag to true, and isUnit() exposes it.
 */
package com.ixmelor.smartfront;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.utils.Assert;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.Unit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 查询通讯录的类
 */
public class QueryContact {
	/**
	 * Database used by every query and write here. The helper constructor sets it; the Context
	 * constructor leaves it null until setDb is called.
	 */
	private SQLiteDatabase db;
	private Context context;
	/**
	 * Base SELECT over t_employee, t_unit and t_organizational with no join condition. Each caller
	 * appends a WHERE clause that joins e, u and o. Its column names and the UCNAME alias are the
	 * ones cursorToList reads.
	 */
	private  String EMPLOYEE_SQL_COLUMS = "select e._id , e.cname , e.mobile , e.telephone , e.homephone , e.shortphone , e.tname , e.email , e.officeaddress , e.dpname , e.fname , e.sname , fnum , e.snum , e.favour , e.uid , u.cname UCNAME , u.pname from t_employee e , t_unit u , t_organizational o";
	/**
	 * Same column list as EMPLOYEE_SQL_COLUMS, but over the s_employee and s_unit tables, which
	 * have no organizational table. Callers append the WHERE that joins e.dpid to u.dpid.
	 */
	private  String EMPLOYEE_SQL_COLUMS1 = "select e._id , e.cname , e.mobile , e.telephone , e.homephone , e.shortphone , e.tname , e.email , e.officeaddress , e.dpname , e.fname , e.sname , fnum , e.snum , e.favour , e.uid , u.cname UCNAME , u.pname from s_employee e , s_unit u ";
	/**
	 * Base query over the B_ tables that already ends inside an active WHERE clause. Any further
	 * filter must be appended beginning with AND.
	 */
	private String B_EMPLOYEE_ = "SELECT e.UID, e.DPID, e.CNAME, e.MOBILE, e.EMAIL, e.SHORTPHONE, e.OFFICEADDRESS,u.FNAME ,u.CNAME UCNAME, "
			+ "GROUP_CONCAT(p.POSITION_NAME) PONAME "
			+ "FROM B_ORGANIZATIONAL o INNER JOIN B_EMPLOYEE e on o.UID = e.UID INNER JOIN B_POSITION p on o.POSITION_ID = p.POSITION_ID "
			+ " INNER JOIN B_UNIT u on o.DPID = u.DPID WHERE 1 = 1 AND o.STATUS = '1' AND o.ENABLED = 1 AND e.VISIBLE = '1' AND e.ENABLED = 1 AND p.ENABLED = 1 AND u.DPID <> '9901' AND u.ENABLED = 1 ";
	/**
	 * Shared instance. getInstance creates it once.
	 */
	private static QueryContact queryContact;
	/**
	 * Set to true by buildUnitList and buildUnitAndUser; read through isUnit().
	 */
	private static boolean isUnit = true;//判断查询的列表中有无部门
	protected QueryContact(Context context) {
		this.context = context;
	}

	protected QueryContact(SQLiteOpenHelper dbHelper) {
		this.db = dbHelper.getReadableDatabase();
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	/**
	 * The instance is built from the first helper passed in. Later calls still assert that their
	 * helper is non-null but get the same instance back, and their helper is ignored.
	 */
	public static QueryContact getInstance(SQLiteOpenHelper dbHelper){
		Assert.notNull(dbHelper);
		if(queryContact==null){
			queryContact = new QueryContact(dbHelper); 
		}
		return queryContact;
	}
	
	/**
	 * 根据邮件地址查询联系人信息
	 *@param queryWord
	 *@return
	 */
	public Cursor getEmployeeCursorByEmail(String queryWord){
		// In LIKE, an underscore matches any single character, so it is escaped with a backslash
		// to be matched literally. The ESCAPE '\' clauses in the query depend on this.
		if(queryWord.contains("_")){
			queryWord = queryWord.replace("_", "\\_");
		}
		String sql = "SELECT E.CNAME,U.CNAME pname, "
				+ "u.pname tname,E.EMAIL ,e.rid _id FROM B_EMPLOYEE E,B_UNIT U WHERE E.DPID = U.DPID AND E.ENABLED = 1 AND E.VISIBLE = '1'"
				+ " AND (E.FNAME like ? ESCAPE '\\'  or E.SNAME like ? ESCAPE '\\'   or E.EMAIL like ? ESCAPE '\\' ) order by E.DPID,E.SORTNO limit 50;";	
		// The same prefix pattern (word followed by %) is bound to all three placeholders. A
		// contact matches when its full pinyin, short pinyin or email starts with the word.
		// Results are capped at 50 rows, sorted by department and then by sort number.
		return db.rawQuery(sql, new String[] { queryWord+"%",queryWord+"%",queryWord+"%"});
	}
	
	/**
	 * 拼装排序字符串
	 *@param column
	 *@return
	 */
	private  String getOrderBy(String... column){
		// Rows with NULL in the first column sort last. The loop starts at index 0, so the first
		// column appears again as an ordinary sort key. For example, ("O.SORTNO","U.FNAME") gives
		// " order by case when O.SORTNO is null then 1 else 0 end  , O.SORTNO , U.FNAME ". At
		// least one column must be passed.
		StringBuffer sb = new StringBuffer(" order by case when ");
		sb.append(column[0])
		  .append(" is null then 1 else 0 end ");
		for(int i = 0 ; i < column.length ; i++){
			sb.append(" , " + column[i]);
		}
		sb.append(" ");
		return sb.toString();
	}
	
	/**
	 * 新建分级列表,先建部门,再建联系人
	 * @return
	 */
	public List<?> buildFirstUnitList(){
		List<Object> allList  = new ArrayList<Object>();
		// Fetches the child units and employees of department 43 in T_ tables through
		// buildUnitList, which also sets isUnit to true.
		List<?> list = buildUnitList("43");
		// Also loads the local unit row with DPID 99. It is appended after the department-43
		// results and given parent id "0".
		Cursor cursor  = db.query(LocalDataMeta.Unit.getLocalName(), null, "DPID = ?", new String[]{"99"}, null, null, null);
		List<Unit> list2 = null;
		try{
			list2 = unitCursorToList(cursor,"0");
		}finally{
			cursor.close();
		}
		if(list!=null){
			for(Object object:list){
				allList.add(object);
			}
		}
		if(list2!=null){
			for(Object object:list2){
				allList.add(object);
			}
		}
		return allList;
	}
	/**
	 * 新建分级列表,先建部门,再建联系人
	 *@param deptId 根据父ID，例如查询91的子集，先把子部门查出来，再把子用户查出来
	 *@return
	 */
	public List<?> buildUnitList(String deptId){
		// Set before querying, so it is true whenever this method returns a list.
		isUnit = true;
		//查询部门
		String sql = "SELECT U.* FROM T_UNIT U , T_ORGANIZATIONAL O WHERE O.POID = ? AND O.LTYPE = 0 AND U.ENABLED = 1 AND O.ENABLED = 1 AND U.DPID = O.OID "+getOrderBy("O.SORTNO","U.FNAME");
		String[] selectionArgs = { deptId };
		Cursor c = db.rawQuery(sql, selectionArgs);
		List<Object> allList  = new ArrayList<Object>();
		// Employees are linked under the same parent with LTYPE 1. buildMyDeptList opens and
		// closes its own cursor before the unit cursor is read.
		List<Employee> employees = buildMyDeptList(deptId);
		List<Unit> unitList = null;
		try{
			unitList = unitCursorToList(c,deptId);
		}finally{
			c.close();
		}
		
		// The order of the result matters to the list UI: all units first, then all employees.
		if(unitList!=null){
			for(Unit unit:unitList){
				allList.add(unit);
			}
		}
		if(employees!=null){
			for(Employee employee:employees){
				allList.add(employee);
			}
		}
		return allList;
	}
	/**
	 * 是否有部门--true --有部门，根据是否有部门来改变拼音控件排除含有部门的list list中含有部门
	 *@return
	 */
	public static boolean isUnit(){
		return isUnit;
	}
	
	/**
	 * 构建收藏夹人员列表,查询收藏
	 *@return
	 */
	public List<Employee> getFavourEmployee(){
		Cursor c = null;
		try{
			// The three-table join can match an employee through several organizational rows.
			// Grouping by e.uid keeps one row per favourite employee.
			String sql = EMPLOYEE_SQL_COLUMS 
					+ " where e.enabled = 1 and o.enabled = 1 and u.enabled = 1 and e.uid = o.oid and u.dpid = o.poid and e.favour = 1 group by e.uid";
			c = db.rawQuery(sql, null);
			return cursorToList(c);
		}finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
		}
	}
	/**
	 * 	根据UID获取联系人信息,只查询联系人信息
	 */
	public Employee getEmployeeByUid(String uid){
		return getEmployeeByUidNoCareEnable(uid);
	}
	
	public String getEmployeePosition(String uid , String dpid){
		// A null or blank id is bound as an empty string, because Android's rawQuery rejects null
		// bind arguments. An empty id simply matches no rows.
		if(!StringUtils.hasText(uid)){
			uid = "";
		}
		if(!StringUtils.hasText(dpid)){
			dpid = "";
		}
		String position = "";
		String sql = "SELECT POSITION_NAME from B_ORGANIZATIONAL O , B_POSITION P WHERE O.UID = ? AND O.DPID = ? AND O.POSITION_ID = P.POSITION_ID";
		Cursor cursor  = null;
		try{
			cursor = db.rawQuery(sql, new String[]{uid,dpid});
			// Only the first matching position is used. If the employee has no position in that
			// department, the result stays "".
			if(cursor.moveToNext()){
				position = cursor.getString(0);
			}
		}finally{
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return position;
	}
	
	/**
	 * 	根据UID获取联系人信息,只查询联系人信息
	 *@param uid
	 *@return
	 */
	public Employee getEmployeeByUidNoCareEnable(String uid){
		// The PNAME subquery joins the distinct, non-empty names of the employee's active
		// positions in their home department with commas. It yields '' when there are none. UCNAME
		// is the unit's PNAME column, and EDPID repeats DPID, because employeeToList reads both
		// aliases.
		String sql = "SELECT e.UID,e.GENDER, e.DPID, e.CNAME, e.MOBILE, e.EMAIL, e.SHORTPHONE,e.SNAME,e.FNAME,e.HOMEPHONE ,  e.OFFICEADDRESS,e.TELEPHONE,e.DPID EDPID,  " +
				"(select ifnull(group_concat(distinct (case when length(pname)=0 then null ELSE pname end)),'') "+
				" from  (select p.POSITION_NAME pname " +
				" from b_organizational o,b_position p " +
				" where o.POSITION_ID = p.POSITION_ID  " +
				"  and o.dpid = e.dpid and o.uid = e.uid  " +
				"  and o.status = '1' " +
				"  and o.enabled = 1 order by o.sortno)) PNAME, " +
				" u.PNAME UCNAME " +
				"  from b_employee e,b_unit u " +
				"   where e.dpid = u.dpid " +
				"   and e.visible = '1' and e.enabled = 1 " +
				"   and u.enabled = 1 and e.uid = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{uid});
		List<Employee> list = employeeToList(cursor);
		cursor.close();
		// Returns the first row only, or null when the uid is unknown, hidden, disabled, or in a
		// disabled unit.
		return list!=null && list.size()>0?list.get(0):null;
	}


	/**
	 * 根据手机号码和当前用户信息查询手机号码对应的人信息
	 * @param mobileNo
	 * @param context
	 * @return
	 */
	public List<Employee> getEmployeeByNumber(String mobileNo,Context context) {
		User user = ContextLogonManager.get(context).getLoggedUser();
		user.getMobile();
		List<Employee> list = new ArrayList<Employee>();
		if (StringUtils.hasText(mobileNo)&& mobileNo.length()>0){
			// Shared head of the query; each number shape appends its own condition after the
			// trailing "and". Only assignments in the employee's own department (e.DPID = o.DPID)
			// are matched, so an employee can still appear once per position held there.
			String sql="select * from (SELECT e.UID, o.DPID, e.CNAME, u.CNAME UCNAME,u.PNAME UPNAME, p.POSITION_NAME PNAME   FROM B_ORGANIZATIONAL o INNER JOIN B_EMPLOYEE e on o.UID = e.UID   INNER JOIN B_POSITION p on o.POSITION_ID = p.POSITION_ID  INNER JOIN B_UNIT u on e.DPID = u.DPID    WHERE 1 = 1 AND e.VISIBLE = '1' AND e.ENABLED = 1  AND e.DPID = o.DPID AND o.STATUS = '1' AND o.ENABLED = 1  AND u.DPID <> '9901' AND u.ENABLED = 1  AND p.ENABLED = 1    and ";
			// Spaces and hyphens are stripped before the length checks. For example,
			// "010-6612-3456" becomes "01066123456", which has 11 digits.
			mobileNo=mobileNo.replace(" ", "").replace("-", "");
			int formatLength = mobileNo.length();
			String string1 = mobileNo.substring(0,1);
			// An 11-digit number starting with 1 is treated as a mobile number and matched
			// exactly.
			if(formatLength == 11 && "1".equals(string1)) {
				sql+=" e.mobile = ? ";
			}	
			else if (formatLength>=7) {
				sql+="e.telephone like ? ";
				if(formatLength==7|| formatLength==8){
					mobileNo="%" + mobileNo+"%";
				}else if(formatLength==10){
					mobileNo="%" + mobileNo.substring(formatLength-7,formatLength)+"%";
				}else if(formatLength==11){
					// With 11 digits starting with 010 or 02 the last 8 digits are kept, e.g.
					// "01066123456" gives "%66123456%". Any other 11-digit number keeps the last
					// 7.
					if(mobileNo.startsWith("010")||mobileNo.startsWith("02"))
						mobileNo="%" + mobileNo.substring(formatLength-8,formatLength)+"%";
					else 
						mobileNo="%" + mobileNo.substring(formatLength-7,formatLength)+"%";
				}else if(formatLength==12){
					// A 12-digit number keeps its last 8 digits. A 9-digit number, or one with 13
					// or more, falls to the next branch and keeps its last 7.
					mobileNo="%" + mobileNo.substring(formatLength-8,formatLength)+"%";
				}else{
					mobileNo="%" + mobileNo.substring(formatLength-7,formatLength)+"%";
				}
			}
			else if (formatLength<7){
				sql+="e.shortphone = ? ";
			}
			else {
				return null;
			}
			// The closing parenthesis ends the derived table opened by "select * from (".
			sql +=" ORDER BY u.SORT, o.SORTNO ) ";
			String[] selectionArgs = new String[]{mobileNo};
			// Mobile numbers also search the friends table. UNION merges the two result sets and
			// removes rows that are identical in all six columns. The same number is bound a
			// second time for the friend placeholder.
			if(formatLength == 11 && "1".equals(string1)){
				sql+= " UNION  select * from ("+
						"SELECT F.FRIENDUID UID ,F.FRIENDDEPTID DPID ,F.FRIENDNAME CNAME "+
						" , F.FRIENDDEPTNAME UCNAME , F.COMPANYNAME||'/'||F.FRIENDDEPTNAME UPNAME "+
						", F.POSIZTION PNAME  FROM  T_CONTACTFRIEND F " +
						"WHERE  F.MOBILE = ?" +") ";
				selectionArgs = new String[]{mobileNo, mobileNo};
			}
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			if(cursor.getCount()>0){
				while(cursor.moveToNext()){
					Employee employee = new Employee();
					// Both branches of the union expose UID, CNAME, UCNAME, DPID, PNAME and
					// UPNAME, so the same mapping works for staff rows and friend rows.
					employee.setUid(cursor.getString(cursor.getColumnIndex("UID")));
					employee.setName(cursor.getString(cursor.getColumnIndex("CNAME")));
					employee.setDpName(cursor.getString(cursor.getColumnIndex("UCNAME")));
					employee.setDpID(cursor.getString(cursor.getColumnIndex("DPID")));
					employee.settName(cursor.getString(cursor.getColumnIndex("PNAME")));
					employee.setpName(cursor.getString(cursor.getColumnIndex("UPNAME")));
					list.add(employee);
				}
			}
			cursor.close();
		}else{
			// A null or blank number gives null rather than an empty list, so callers must check
			// for null.
			list = null;
		}

		return list;
	}
	/**
	 * 查询联系人
	 * @param query
	 * @param pDpid
	 * @return
	 */
	public List<Employee> buildEmployeeByQuery(String query,String pDpid){

		String selections = "SELECT e.UID,e.GENDER, e.DPID, e.CNAME, e.MOBILE, e.EMAIL, e.SHORTPHONE,e.SNAME,e.FNAME,e.HOMEPHONE ,  e.OFFICEADDRESS,e.TELEPHONE,e.DPID EDPID,  " +
                        "(select ifnull(group_concat(distinct (case when length(pname)=0 then null ELSE pname end)),'') "+
                        " from  (select p.POSITION_NAME pname " +
                        " from b_organizational o,b_position p " +
                        " where o.POSITION_ID = p.POSITION_ID  " +
                        "  and o.dpid = e.dpid and o.uid = e.uid  " +
                        "  and o.status = '1' " +
                        "  and o.enabled = 1 order by o.sortno)) PNAME, " +
                        " u.PNAME UCNAME " +
                        "  from b_employee e,b_unit u " +
                        "   where e.dpid = u.dpid " +
                        "   and e.visible = '1' and e.enabled = 1 " +
                        "   and u.enabled = 1  ";
		StringBuilder sql = new StringBuilder(selections);
		String[] selectionArgs = null;
		// 根据关键字查询联系人
		if(query != null && query.length() != 0){
			//增加人员的简拼或者电话
			if(isNumeric(query)){//若为true说明是数字
				// Prefix match done with substr on the query's length. For example, "138" binds
				// substr(e.MOBILE,1,3)='138' and the same for SHORTPHONE. The telephone, with its
				// dashes removed, must match LIKE '138%'.
				sql.append(" and ( substr(e.MOBILE,1,?)=?  OR substr(e.SHORTPHONE,1,?)=? OR  replace(e.TELEPHONE,'-','') LIKE ?)");
				selectionArgs = new String[] {String.valueOf(query.length()),query,String.valueOf(query.length()),query,query+"%"};
			}else{
			    // Non-numeric text is compared as a prefix of the short pinyin, the full pinyin or
			    // the display name. The length and the text are bound once per column, six
			    // arguments in all.
			    sql.append(" and (substr(e.SNAME,1,?)=? OR substr(e.FNAME,1,?)=? OR substr(e.CNAME,1,?)=?)");
			    selectionArgs = new String[] {String.valueOf(query.length()),query,String.valueOf(query.length()),query,String.valueOf(query.length()),query};
            }
		}
		System.out.println( "sql.toString()"+sql.toString()+"===="+query);
		// With a null or empty query selectionArgs stays null, and the query returns every
		// visible, enabled employee in an enabled unit.
		Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);
		List<Employee> list = employeeToList(cursor);
		cursor.close();
		return list ;
	}
	/**
	 * 构建我的自定义部门的列表
	 */
	public List<Employee> buildSelfMyDeptList(String uid){
		// Loads the user's own custom department from the s_ tables. Both the employee rows and
		// the unit rows must belong to the given uid (owuid).
		String sql = EMPLOYEE_SQL_COLUMS1 + "where e.dpid = u.dpid and e.enabled = 1 and e.owuid = ? and u.owuid = ?";
			sql += getOrderBy("E.SORTNO","E.FNAME");
			Cursor c  = db.rawQuery(sql, new String[]{uid,uid});
			// cursorToList needs the column list of EMPLOYEE_SQL_COLUMS1, which has the same names
			// as EMPLOYEE_SQL_COLUMS.
			List<Employee> list  =cursorToList(c);
			if(c!=null && !c.isClosed()){
				c.close();
			}
			return list;
	}
	
	/**
	 * 构建我的部门列表
	 * @param deptId
	 * @return
	 */
	public List<Employee> buildMyDeptList(String deptId){
		// Employees are linked to the department by organizational rows with LTYPE 1 whose POID is
		// the department. The unit join uses the same POID, so UCNAME is the name of the
		// department being browsed.
		String sql = EMPLOYEE_SQL_COLUMS 
				+ " WHERE O.POID = ? AND O.LTYPE = 1  AND E.ENABLED = 1 AND O.ENABLED = 1 AND U.ENABLED = 1 AND E.UID = O.OID AND U.DPID = O.POID";
		sql+=getOrderBy("E.SORTNO","E.FNAME");
			Cursor c  = db.rawQuery(sql, new String[]{deptId});
			List<Employee> list  =cursorToList(c);
			if(c!=null && !c.isClosed()){
				c.close();
			}
			return list;			
	}
	/**
	 * 转化查询结果
	 * @param c
	 * @return
	 */
	private List<Employee> cursorToList(Cursor c){
		// Expects the column set of EMPLOYEE_SQL_COLUMS or EMPLOYEE_SQL_COLUMS1. A missing column
		// makes getColumnIndex return -1, and the read then fails.
		List<Employee> employees  = new ArrayList<Employee>();
		while(c.moveToNext()){
			Employee employee = new Employee();
			employee.setEmail(c.getString(c.getColumnIndex("EMAIL")));//邮箱地址
			employee.setfName(c.getString(c.getColumnIndex("FNAME")));//全拼
			employee.setfNum(c.getString(c.getColumnIndex("FNUM")));
			
			employee.setHomePhone(c.getString(c.getColumnIndex("HOMEPHONE")));//个人电话
			employee.setMobile(c.getString(c.getColumnIndex("MOBILE")));//移动号码
			employee.setDpName(c.getString(c.getColumnIndex("UCNAME")));//部门名称
			employee.setTelePhone(c.getString(c.getColumnIndex("TELEPHONE")));//办公电话
			employee.setShortPhone(c.getString(c.getColumnIndex("SHORTPHONE")));//短号
			employee.setName(c.getString(c.getColumnIndex("CNAME")));//人员名称
			employee.setOfficeAddress(c.getString(c.getColumnIndex("OFFICEADDRESS")));//办公地址
			employee.setsName(c.getString(c.getColumnIndex("SNAME")));//简拼
			employee.setsNum(c.getString(c.getColumnIndex("SNUM")));//简拼号码
			employee.settName(c.getString(c.getColumnIndex("TNAME")));//职位名称
			employee.setpName(c.getString(c.getColumnIndex("PNAME")));//单位名称
			employee.setFavour(c.getInt(c.getColumnIndex("FAVOUR")));//收藏
			employee.setUid(c.getString(c.getColumnIndex("UID")));//人员ID
			// The department-name column DPNAME is stored through setLocale, while UCNAME fills
			// dpName.
			employee.setLocale(c.getString(c.getColumnIndex("DPNAME")));
			employees.add(employee);
		}
    	
		return employees;
	}
	
	/**
	 * 把查询出来的游标放到内存的list中
	 *@param c
	 *@return
	 */
	private List<Employee> employeeToList(Cursor c){
		// Expects the columns of the B_ employee queries, including the EDPID and UCNAME aliases.
		// UCNAME is stored as pName here, and the PNAME column, which holds position names, is
		// stored as tName.
		List<Employee> employees  = new ArrayList<Employee>();
		while(c.moveToNext()){
			Employee employee = new Employee();
			employee.setName(c.getString(c.getColumnIndex("CNAME")));//人员名称
			employee.setpName(c.getString(c.getColumnIndex("UCNAME")));//部门名称
			employee.setShortPhone(c.getString(c.getColumnIndex("SHORTPHONE")));//短号
			employee.setMobile(c.getString(c.getColumnIndex("MOBILE")));//移动号码
			employee.setEmail(c.getString(c.getColumnIndex("EMAIL")));//邮箱地址
			employee.settName(c.getString(c.getColumnIndex("PNAME")));//职位名称
			employee.setfName(c.getString(c.getColumnIndex("FNAME")));//全拼
			employee.setsName(c.getString(c.getColumnIndex("SNAME")));//简拼
			employee.setShortPhone(c.getString(c.getColumnIndex("SHORTPHONE")));//短号
			employee.setOfficeAddress(c.getString(c.getColumnIndex("OFFICEADDRESS")));//办公地址
			employee.setUid(c.getString(c.getColumnIndex("UID")));//人员ID
			employee.setHomePhone(c.getString(c.getColumnIndex("HOMEPHONE")));//个人电话
			employee.setTelePhone(c.getString(c.getColumnIndex("TELEPHONE")));//办公电话
			employee.setDpID(c.getString(c.getColumnIndex("EDPID")));//所属部门
			employees.add(employee);
		}
		return employees;
	}
	
	/**
	 * 把查询出来的游标放到内存的list中
	 *@param c
	 *@return
	 */
	private List<Employee> employeeToList1(Cursor c){
		// Same mapping as employeeToList, except that the PNAME column fills both pName and tName.
		List<Employee> employees  = new ArrayList<Employee>();
		while(c.moveToNext()){
			Employee employee = new Employee();
			employee.setName(c.getString(c.getColumnIndex("CNAME")));//人员名称
			employee.setpName(c.getString(c.getColumnIndex("PNAME")));//单位名称
			employee.setShortPhone(c.getString(c.getColumnIndex("SHORTPHONE")));//短号
			employee.setMobile(c.getString(c.getColumnIndex("MOBILE")));//移动号码
			employee.setEmail(c.getString(c.getColumnIndex("EMAIL")));//邮箱地址
			employee.settName(c.getString(c.getColumnIndex("PNAME")));//职位名称
			employee.setfName(c.getString(c.getColumnIndex("FNAME")));//全拼
			employee.setsName(c.getString(c.getColumnIndex("SNAME")));//简拼
			employee.setShortPhone(c.getString(c.getColumnIndex("SHORTPHONE")));//短号
			employee.setOfficeAddress(c.getString(c.getColumnIndex("OFFICEADDRESS")));//办公地址
			employee.setUid(c.getString(c.getColumnIndex("UID")));//人员ID
			employee.setHomePhone(c.getString(c.getColumnIndex("HOMEPHONE")));//个人电话
			employee.setTelePhone(c.getString(c.getColumnIndex("TELEPHONE")));//办公电话
			employee.setDpID(c.getString(c.getColumnIndex("EDPID")));//所属部门
			employees.add(employee);
		}
		return employees;
	}
	
	/**
	 * Builds each Unit from CNAME and DPID only, and stamps every unit with the parent id it was
	 * given rather than one read from the row.
	 */
	private List<Unit> unitCursorToList(Cursor c,String pOID){
		List<Unit> unitList  = new ArrayList<Unit>();
		while(c.moveToNext()){
			String unitName = c.getString(c.getColumnIndex("CNAME"));
			String dpID = c.getString(c.getColumnIndex("DPID"));
			Unit unit = new Unit(dpID,unitName);
			unit.setParentId(pOID);
			unitList.add(unit);
		}
		return unitList;
	}
	
	public List<Unit> unitCursorToList(String uid) {
		List<Unit> unit=new ArrayList<Unit>();
		// Returns the T_UNIT row of the department the given employee belongs to. This is normally
		// one row, and an empty list for an unknown uid.
		String sql="select e.DPID, e.CNAME, e.FNAME, e.SNAME, e.PDPID, e.PNAME, e.UPSID, e.INTERNAL, e.ENABLED from t_unit e"
				+",t_employee p where p.UID=? and e.DPID = p.DPID;";
		Cursor c = db.rawQuery(sql, new String[]{uid});
		unit=unitCursorToList(c);
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return unit;
	}
	
	public Unit queryParentdp(String parentDPID) {
		Unit unit = null;
		// Department 43 is never looked up, so the result is null for it and for any id with no
		// row. A null parentDPID throws here.
		if(!parentDPID.equals("43")){
		String sql = "select * from t_unit where DPID =?";
		Cursor c = db.rawQuery(sql, new String[] {parentDPID});
		if (c != null && !c.isClosed()) {
			// If several rows match, the last one wins.
			while (c.moveToNext()) {
				String unitName = c.getString(c.getColumnIndex("CNAME"));
				String dpID = c.getString(c.getColumnIndex("DPID"));
				String fname = c.getString(c.getColumnIndex("FNAME"));
				unit = new Unit(dpID, unitName, fname);
				unit.setParentId(parentDPID);
			}
				c.close();
			}
		}
		return unit;
	}
	
	/**
	 * Builds Units from the CNAME, DPID and FNAME columns, without setting a parent id.
	 */
	private List<Unit> unitCursorToList(Cursor c){
		List<Unit> unitList  = new ArrayList<Unit>();
		while(c.moveToNext()){
			String unitName = c.getString(c.getColumnIndex("CNAME"));
			String dpID = c.getString(c.getColumnIndex("DPID"));
			String fName = c.getString(c.getColumnIndex("FNAME"));
			Unit unit = new Unit(dpID,unitName ,fName);
			unitList.add(unit);
		}
		return unitList;
	}
	
	/**
	 * 查询选择部门的人员
	 *@param DPID
	 *@return
	 */
	public List<Employee> newSearchEmp(String DPID) {
		List<Employee> unitList  = new ArrayList<Employee>();
		// The inner query returns one row per active position of each visible, enabled employee in
		// the department, with the default assignment first. The outer GROUP BY folds these into
		// one row per employee and joins the distinct, non-empty position names into PNAME. DPID
		// 9901 is excluded.
		String sql = "SELECT t.UID,t.DPID,t.CNAME,t.MOBILE,t.EMAIL,t.SHORTPHONE,t.OFFICEADDRESS,t.TELEPHONE,t.SNAME,t.FNAME,t.HOMEPHONE, "
				+ "t.EDPID, "
				+ " t.UCNAME,t.UPNAME,ifnull(GROUP_CONCAT(distinct (case when length(t.pname)=0 then null ELSE t.pname end)),'') PNAME,t.UCNAME,t.POSITION_ID " + " FROM"
				+ " (SELECT e.UID, o.DPID, e.CNAME, e.MOBILE, e.EMAIL, e.SHORTPHONE,e.SNAME,e.FNAME,e.HOMEPHONE, e.DPID EDPID, "
				+ " e.OFFICEADDRESS,e.TELEPHONE, u.CNAME UCNAME,u.PNAME UPNAME, p.POSITION_NAME PNAME,p.POSITION_ID, o.SORTNO, o.IS_DEFAULT"
				+ " FROM B_ORGANIZATIONAL o INNER JOIN B_EMPLOYEE e on o.UID = e.UID AND e.VISIBLE = '1' AND e.ENABLED = 1 "
				+ " INNER JOIN B_POSITION p on o.POSITION_ID = p.POSITION_ID AND p.ENABLED = 1 INNER JOIN B_UNIT u on o.DPID = u.DPID "
				+ "AND u.DPID <> '9901' AND u.ENABLED = 1 WHERE 1 = 1  AND o.STATUS = '1' AND o.ENABLED = 1  AND o.DPID =? "
				+ "  ORDER BY CASE WHEN o.IS_DEFAULT = 1 THEN 0 ELSE 1 END,o.SORTNO ) t "
				+ " GROUP BY t.UID, t.DPID, t.CNAME, t.MOBILE, t.EMAIL, t.SHORTPHONE, t.OFFICEADDRESS,  "
				+ " t.CNAME  "
				+ " ORDER BY t.SORTNO,t.UID";
		Cursor c = db.rawQuery(sql, new String[]{DPID});
		// The aliases EDPID, UCNAME and PNAME are the names employeeToList reads.
		unitList=employeeToList(c);
		if(c!=null && !c.isClosed()){
			c.close();
		}
		return unitList;
	}
	public List<Unit> unitToList1(String uid) {
		List<Unit> unitlist = new ArrayList<Unit>();
		// Same lookup as unitCursorToList(String): the T_UNIT row of the employee's department,
		// read into Units without a parent id.
		String sql="SELECT e.DPID, e.CNAME, e.FNAME, e.SNAME, e.PNAME, e.ENABLED"
				+ " FROM T_UNIT e,T_EMPLOYEE p"
				+ " where p.UID=? and e.DPID = p.DPID;";
		Cursor c = db.rawQuery(sql, new String[] {uid});
		while (c.moveToNext()) {
			String unitName = c.getString(c.getColumnIndex("CNAME"));
			String dpID = c.getString(c.getColumnIndex("DPID"));
			String fName = c.getString(c.getColumnIndex("FNAME"));
			Unit unit = new Unit(dpID, unitName, fName);
			unitlist.add(unit);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return unitlist;
	}

	public List<Unit> unitToList(String deptid){
		List<Unit> unitlist=new ArrayList<Unit>();
		// Reads one B_UNIT row by id, including disabled units, and keeps PARENT_DPID on the Unit.
		String sql="SELECT DPID, CNAME,PARENT_DPID, FNAME, SNAME, PNAME, ENABLED FROM B_UNIT where DPID = ? ";
		Cursor c=db.rawQuery(sql, new String[]{deptid});
		while(c.moveToNext()){
			String unitName = c.getString(c.getColumnIndex("CNAME"));
			String dpID = c.getString(c.getColumnIndex("DPID"));
			String fName = c.getString(c.getColumnIndex("FNAME"));
			String parentDpID = c.getString(c.getColumnIndex("PARENT_DPID"));
			Unit unit = new Unit(dpID,unitName ,fName);
			unit.setParent_dpid(parentDpID);
			unitlist.add(unit);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return unitlist;
	}
	
	/**
	 * 获取全量数据
	 **/
	public  List<?> buildAllUnitAllList(){
		List<Object> allList  = new ArrayList<Object>();
		List<Unit> unitList = new ArrayList<Unit>();
		// Direct children of department 43 in B_UNIT, with a null SORT last. The ENABLED flag is
		// not filtered here.
		String sql = "SELECT CNAME,DPID FROM B_UNIT WHERE PARENT_DPID=? "+ getOrderBy("SORT");
		Cursor c = db.rawQuery(sql, new String[]{"43"});
		Cursor cursor  = db.query(LocalDataMeta.Unit.getLocalName(), null, "DPID = ?", new String[]{"99"}, null, null, null);
		// This cursor is read before the try block that closes it. The local unit with DPID 99 is
		// appended after the department-43 children, with parent id "0".
		List<Unit> list2 = unitCursorToList(cursor,"0");
		try{
			while(c.moveToNext()){
				String unitName = c.getString(c.getColumnIndex("CNAME"));
				String dpID = c.getString(c.getColumnIndex("DPID"));
				Unit unit = new Unit(dpID,unitName);			  
			    allList.add(unit);
			}
		}finally{
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		 if(list2!=null){
			for(Object object:list2){
				allList.add(object);
			}
		}
		return allList;
	}
	/**
	 * 获取通讯录根节点数据
	 **/
	public  List<?> buildAllUnitList(){
		List<Object> allList  = new ArrayList<Object>();
		// Top-level units (parent "0") limited to DPID 43 and 99, so the list has at most two
		// entries, in SORT order.
		String sql = "SELECT CNAME,DPID FROM B_UNIT WHERE PARENT_DPID=? and (DPID = '43' or DPID = '99') "+ getOrderBy("SORT");
		Cursor c = db.rawQuery(sql, new String[]{"0"});
		try{
			while(c.moveToNext()){
				String unitName = c.getString(c.getColumnIndex("CNAME"));
				String dpID = c.getString(c.getColumnIndex("DPID"));
				Unit unit = new Unit(dpID,unitName);			  
			    allList.add(unit);
			}
		}finally{
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return allList;
	}
	
	/**
	 * 获取通讯录子部门数据
	 **/
	public List<Unit> searchChildep(String DPID) {
		List<Unit> unitlist = new ArrayList<Unit>();
		// Only enabled child units are returned, ordered by SORT. Here the third Unit argument is
		// the unit's PNAME column, not its pinyin.
		String sql = "SELECT U.DPID,U.CNAME,U.PARENT_DPID, U.PNAME FROM B_UNIT U WHERE U.PARENT_DPID =?  AND U.ENABLED = 1 ORDER BY U.SORT";
		Cursor c = db.rawQuery(sql, new String[] {DPID});
		while (c.moveToNext()) {
			String unitName = c.getString(c.getColumnIndex("CNAME"));
			String dpID = c.getString(c.getColumnIndex("DPID"));
			String pname = c.getString(c.getColumnIndex("PNAME"));
			Unit unit = new Unit(dpID, unitName, pname);
			unitlist.add(unit);
		}
		
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return unitlist;
	}
	
	/**
	 * 根据部门Id查询部门名称
	 * @param DPID
	 * @return
	 */
	public Unit searchUnitByDPID(String DPID){
		Unit unit = null;
		// Matches disabled units too? No: only enabled units match, so a disabled or unknown id
		// returns null. If several rows share the id, the last one read wins.
		String sql = "SELECT U.DPID,U.CNAME,U.PARENT_DPID , U.PNAME FROM B_UNIT U WHERE U.DPID =?  AND U.ENABLED = 1 ORDER BY U.SORT";
		Cursor c = db.rawQuery(sql, new String[]{DPID});
		while(c.moveToNext()){
			String unitName = c.getString(c.getColumnIndex("CNAME"));
			String dpID = c.getString(c.getColumnIndex("DPID"));
			String PARENT_DPID = c.getString(c.getColumnIndex("PARENT_DPID"));
			String pname = c.getString(c.getColumnIndex("PNAME"));
			unit=new  Unit(dpID,unitName,pname);
			unit.setParent_dpid(PARENT_DPID);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return unit;
	}

	
	public List<?> buildUnitAndUser(String DPID){
		// B_-table counterpart of buildUnitList: the enabled child units come first, then the
		// employees with positions in the department.
		isUnit = true;
		List<Object> allList  = new ArrayList<Object>();
		List<Employee> employ = newSearchEmp(DPID);
		List<Unit> unitList=searchChildep(DPID);
		if(unitList != null){
			for(Unit unit:unitList){
				allList.add(unit);
			}
		}
		if(employ!=null){
			for(Employee employee:employ){
				allList.add(employee);
			}
		}
		return allList;
	}
	/**
	 * 判断是否为数字
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		// The * quantifier also matches an empty string, so "" counts as numeric. Any non-digit,
		// including a sign or a decimal point, makes the result false.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}
/* 显示多个部门 */
	public List<Employee> searchMoredp(String UID, String DPID) {
		List<Employee> employee = new ArrayList<Employee>();
		// Returns one row per department in which the uid holds an active, enabled position, with
		// DPID 9901 excluded. Each row carries the department's PNAME as UNAME and the distinct
		// position names joined in PNAME. The DPID passed second sorts first by the -1 key; the
		// rest follow unit SORT and then assignment sort number.
		String sql = "SELECT t.DPID DPID, ifnull(GROUP_CONCAT(distinct (case when length(t.pname)=0 then null ELSE t.pname end)),'') PNAME,t.UNAME UNAME"
				+ " FROM (SELECT  o.DPID,u.PNAME UNAME, p.POSITION_NAME PNAME,o.SORTNO,u.SORT USORT"
				+ "  FROM B_ORGANIZATIONAL o "
				+ " INNER JOIN B_POSITION p on p.ENABLED = 1 AND o.POSITION_ID = p.POSITION_ID INNER JOIN B_UNIT u on u.ENABLED = 1 AND o.DPID = u.DPID AND u.DPID <> '9901' "
				+ "WHERE 1 = 1  AND o.STATUS = '1' AND o.ENABLED = 1  AND o.UID =? "
				+ "  ORDER BY u.SORT,o.SORTNO  ) t"
				+ "  GROUP BY t.DPID"
				+ "  ORDER BY (case when t.DPID=? then -1 else t.USORT end) ,t.SORTNO ";
		Cursor c = db.rawQuery(sql, new String[] {UID, DPID });
		while (c.moveToNext()) {
			String PNAME = c.getString(c.getColumnIndex("PNAME"));
			String UNAME = c.getString(c.getColumnIndex("UNAME"));
			String DPID1 = c.getString(c.getColumnIndex("DPID"));
			// The Employee objects carry only department data: DpID, DpName (the unit's PNAME) and
			// tName (the positions).
			Employee emp = new Employee();
			emp.setDpID(DPID1);
			emp.setDpName(UNAME);
			emp.settName(PNAME);
			employee.add(emp);
		}
		if (!c.isClosed()) {
			c.close();
		}
		return employee;
	}


	/**
	 * 查询所有的朋友的uid
	 *@return
	 */
	public Set<String> getFriendsUid(){
		// Only rows with RELATION = 1 are collected. The Set drops duplicate FRIENDUID values.
		Cursor cursor  =  db.query("T_CONTACTFRIEND", new String[]{"FRIENDUID"}, "RELATION = 1", null, null, null, null);
		Set<String> uidSets = new HashSet<String>();
		try {
			while(cursor.moveToNext()){
				uidSets.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return uidSets;
	}
	
	
	/**
	 * 查询朋友
	 * @param param
	 * @return
	 */
	public List<Employee> getFriends(String param){
		Cursor cursor = null;
		try {
			if(StringUtils.hasText(param)){
				// The first projection entry holds four column names joined in one string, so the
				// result columns are, in order: uid, name, department name, position, email,
				// company id and company name. The getString indexes below rely on this order.
				cursor = db.query("T_CONTACTFRIEND", new String[]{"FRIENDUID , FRIENDNAME , FRIENDDEPTNAME , POSIZTION"
						,"EMAIL" , "COMPANYID"
                        ,"COMPANYNAME"
						},
						" (SUBSTR(FRIENDNAME,1,?) = ? OR SUBSTR(FNAME,1,?) = ? OR SUBSTR(SNAME,1,?) = ?) AND RELATION = 1 ", new String[]{String.valueOf(param.length()) , param,String.valueOf(param.length()) , param,String.valueOf(param.length()) , param}, null, null, null);
			}else{
				cursor = db.query("T_CONTACTFRIEND", new String[]{"FRIENDUID , FRIENDNAME , FRIENDDEPTNAME , POSIZTION "
							,"EMAIL" , "COMPANYID"
                            ,"COMPANYNAME"
					},
					"RELATION = 1 ", null, null, null, null);
			}
			List<Employee> employees = new ArrayList<Employee>();
			while(cursor.moveToNext()){
				Employee employee = new Employee();
				// Marks the contact as coming from the friends table rather than the staff
				// directory.
				employee.isWorkFriend = false;
				employee.setUid(cursor.getString(0));
				employee.setName(cursor.getString(1));
				employee.setDpName(cursor.getString(2));
				employee.settName(cursor.getString(3));
				employee.setEmail(cursor.getString(4));
				employee.setCompanyId(cursor.getString(5));
                employee.setCompanyName(cursor.getString(6));
				employees.add(employee);
			}
			return employees;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 根据uid查询朋友
	 * @param uid
	 * @return
	 */
	public Employee getFriendByUid(String uid){
		Cursor cursor = null;
		try {
			// One projection string lists ten columns, read by index 0 to 9 below. No RELATION
			// filter is applied, so former friends are returned too, with isFriend false.
			cursor = db.query("T_CONTACTFRIEND", new String[]{"FRIENDUID , FRIENDNAME , FRIENDDEPTNAME  , RELATION , MOBILE , SHORTPHONE , TELEPHONE , OFFICEADDRESS , EMAIL , POSIZTION"},
					"FRIENDUID = ?", new String[]{uid}, null, null, null);
			Employee employee = null;
			if(cursor.moveToNext()){
				employee = new Employee();
				employee.isWorkFriend = false;
				employee.setUid(cursor.getString(0));
				employee.setName(cursor.getString(1));
				employee.setDpName(cursor.getString(2));
				int relation = cursor.getInt(3);
				// isFriend is true only when RELATION equals 1.
				employee.isFriend = relation==1?true:false;
				employee.setMobile(cursor.getString(4));
				employee.setShortPhone(cursor.getString(5));
				employee.setTelePhone(cursor.getString(6));
				employee.setOfficeAddress(cursor.getString(7));
				employee.setEmail(cursor.getString(8));
				employee.settName(cursor.getString(9));
			}
		// Returns null when no friend row has this uid. If several rows match, only the first is
		// used.
		return employee;
		} finally {
			cursor.close();
		}
	}

	/**
	 * @param uid
	 */
	public void deleteFriend(String uid) {
		// Removes every friend row with this uid, whatever its RELATION value.
		db.delete("T_CONTACTFRIEND", "FRIENDUID = ? ", new String[]{uid});
	}

	public void insertOrUpdateRecentContact(String uid){
		// Checks whether a row exists, then either updates it or inserts a new one, so each uid
		// has at most one recent-contact row when only this method writes to the table. The check
		// and the write are not done in a transaction.
		Cursor cursor = db.rawQuery("select * from t_recentcontact where uid = ?", new String[]{uid});
		ContentValues values = new ContentValues();
		values.put("UID", uid);
		// The contact time is stored as the string from DateUtils.toDateTime. getRecentContacts
		// sorts on that string.
		values.put("CONTACTTIME", DateUtils.toDateTime(new Date()));
		boolean hasData = cursor.moveToNext();
		// The cursor is closed before the write. Only the fact that a row exists is needed.
		cursor.close();
		if(hasData){
			db.update("T_RECENTCONTACT", values, "uid = ? ", new String[]{uid});
		} else {
			db.insert("T_RECENTCONTACT", null, values);
		}
	}

	/***
	 * 得到最近联系人
	 * @return
	 */
	public List<Employee> getRecentContacts() {
		// Staff branch: recent contacts who are visible, enabled employees in enabled units,
		// excluding anyone who is an active friend. POSITION is the comma-joined set of their
		// active positions in their home department.
		String emp = "(SELECT E.UID, E.CNAME NAME, E.EMAIL, u.pname DEPTNAME, "+
				 "                                                     (select ifnull(group_concat(distinct (case when length(pname)=0 then null ELSE pname end)),'') "+
				 "                    from  (select p.POSITION_NAME pname "+
							"                                                                                from b_organizational o,b_position p "+
									"                                                                               where o.POSITION_ID = p.POSITION_ID "+
										"                                                                                \tand o.dpid = e.dpid and o.uid = e.uid "+
									"                                                                             \tand o.status = '1' "+
												"                                                                                 and o.enabled = 1 )) POSITION, "+
									"                                                                    r.CONTACTTIME "+
									"                                                                                                      from T_RECENTCONTACT r "+
									"                                                                                              INNER JOIN  b_employee e  on  r.uid = e.uid "+
									"                                                                        INNER JOIN b_unit u  on e.dpid = u.dpid "+
									"                                                                         \twhere e.visible = '1' and e.enabled = 1 "+
									"                                                                           \tand u.enabled = 1 "+
									"                                                                                 \tand not EXISTs (select 1 from T_CONTACTFRIEND c where c.frienduid = e.uid and c.relation = 1) "+
									"                    UNION all "+
									"                                                                                                    select c.frienduid uid, c.friendname name, c.email, c.frienddeptname deptname, c.posiztion position, r.CONTACTTIME from T_CONTACTFRIEND c "+
									"                                                                                             INNER JOIN T_RECENTCONTACT r  on c.frienduid =  r.UID "+
									 "                                                              where c.relation = 1 )  ";
		// Sorted by the stored CONTACTTIME values in descending order. Both branches share the
		// column names UID, NAME, EMAIL, DEPTNAME, POSITION and CONTACTTIME.
		Cursor cursor = db.rawQuery("select * from " + emp + " order by contacttime desc",
				null);
		List<Employee> recentContacts = new ArrayList<Employee>();
		try {
			while(cursor.moveToNext()){
				Employee employee = new Employee();
				employee.setUid(cursor.getString(cursor.getColumnIndex("UID")));
				employee.setName(cursor.getString(cursor.getColumnIndex("NAME")));
				employee.settName(cursor.getString(cursor.getColumnIndex("POSITION")));
				employee.setDpName(cursor.getString(cursor.getColumnIndex("DEPTNAME")));
				employee.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));
				recentContacts.add(employee);
			}
		} finally {
			cursor.close();
		}

		return recentContacts;
	}

	public void deleteRencentContactById(String id){
		// Removes the recent-contact row for this uid. The friend and employee tables are not
		// changed.
		db.delete("T_RECENTCONTACT", "UID = ? ", new String[]{id});
	}
}
