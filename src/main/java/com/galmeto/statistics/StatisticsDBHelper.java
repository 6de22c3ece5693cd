/*
 * Records usage events (page, action, session, user, device, active flag, remark, time) as rows of
 * one SQLite table and reads them back. A single shared helper lazily opens one writable database
 * and keeps it in a field that every query and insert reuses until cleanup closes it. Callers set
 * the device id once, then call insertStatistics for each event. Stored rows can later be dumped
 * as one delimited string, counted, or pruned by time.
 */
package com.galmeto.statistics;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticsDBHelper extends SQLiteOpenHelper {
	
	public static final String DB_NAME = "user_statistics.db";
	
	protected static final String DB_KEY_USER = "userid"; //int
	protected static final String DB_KEY_DEVICE = "deviceid"; //string
	public static final String TIMER_DATA_TABLE_NAME = "statistics_new";
	protected static final String DB_KEY_PAGE = "page"; //string
	protected static final String DB_KEY_TIME = "issuetime";//string
	protected static final String DB_KEY_ACTION = "action";//string
	protected static final String DB_KEY_SESSION_ID = "sessionId";//string
	protected static final String DB_KEY_IS_ACTIVE = "isActive";//int
	protected static final String DB_KEY_REMARK = "remark";//string
	
	/**
	 * Created on the first getInstance call; every later call returns this same object and ignores
	 * its context argument.
	 */
	private static StatisticsDBHelper uniqueInstance = null;
	/**
	 * Opened lazily by the first read or write and reused after that; cleanup sets it back to null
	 * so the next call reopens it.
	 */
	private SQLiteDatabase db;

	/**
	 * Written into every inserted row; stays null, and is stored as null, until setDeviceId is
	 * called.
	 */
	private String deviceId;
	
	public static StatisticsDBHelper getInstance(Context context) {
		if (uniqueInstance == null) {
			uniqueInstance = new StatisticsDBHelper(context);
		}
		return uniqueInstance;
	}

	public StatisticsDBHelper(Context context) {
		super(context, DB_NAME, null, Constants.DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Any failure is only printed, so the table can be missing afterwards without the caller
		// being told.
		try{
		      String sql = "create table if not exists "+TIMER_DATA_TABLE_NAME
		    +"(id INTEGER primary key autoincrement,"
		    +DB_KEY_PAGE+" TEXT,"
		    +DB_KEY_ACTION+" TEXT,"
		    +DB_KEY_DEVICE+" TEXT,"
		    +DB_KEY_USER+" INTEGER,"
		    +DB_KEY_SESSION_ID+" TEXT,"
		    +DB_KEY_IS_ACTIVE+" INTEGER,"
		    +DB_KEY_REMARK+" TEXT,"
		    +DB_KEY_TIME+" TEXT"
		    +");";
			db.execSQL(sql);

		}catch(Exception e){
			
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("onUpgrade", "===============>>newVersion"+newVersion+"|oldVersion"+oldVersion);
	
	// Only a move from version 1 to 2 changes the schema; any other pair of versions leaves the
	// table as it is.
	switch (oldVersion) {
	case 1:
		if (newVersion == 2) {
			db.beginTransaction();
			try {
				String sqlString = "ALTER TABLE " + TIMER_DATA_TABLE_NAME + " ADD COLUMN DB_KEY_REMARK TEXT";
				db.execSQL(sqlString);
				// Without this call, endTransaction rolls the column change back.
				db.setTransactionSuccessful();
			}catch (Throwable e) {
				e.printStackTrace();
			}finally {
				db.endTransaction();
			}
		}
		
		break;
	}
	}

	@SuppressLint("NewApi")
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper's default downgrade throws SQLiteException, so opening with a lower
		// version fails.
		super.onDowngrade(db, oldVersion, newVersion);
	
	}
	
	/***
	  * 向statistics_new表中添加一条数据
	  * @param values
	  * @return
	  */
		public long insertStatisticsTable(ContentValues values){
		 if(db == null){ db = getWritableDatabase(); }
		 // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		 long err = db.insert(TIMER_DATA_TABLE_NAME, null, values);
		 Log.d("insert", "===============>>insert number"+err);
		 return err;
		}
		
		@SuppressLint("SimpleDateFormat")
		public boolean insertStatistics(String page,String action,String sessionId,
				int isActive,long userId,String dateTime,String remark) {
			
			try{
				
				ContentValues values = new ContentValues();
				
				// A null or empty page or action is stored as "0" and a missing remark as "", so
				// these columns never hold null from this path.
				if (page != null && !page.equalsIgnoreCase("")){
					values.put(DB_KEY_PAGE, page);
				}else{
					values.put(DB_KEY_PAGE, "0");
				}
	
				if (action != null && !action.equalsIgnoreCase("")){
					values.put(DB_KEY_ACTION, action);
				}else{
					values.put(DB_KEY_ACTION, "0");
				}
				values.put(DB_KEY_DEVICE, deviceId);
				values.put(DB_KEY_USER, userId);
				values.put(DB_KEY_SESSION_ID, sessionId);
				values.put(DB_KEY_IS_ACTIVE, isActive);
				if (remark != null && !remark.equalsIgnoreCase("")){
					values.put(DB_KEY_REMARK, remark);
				}else {
					values.put(DB_KEY_REMARK, "");
				}
				values.put(DB_KEY_TIME, dateTime);
			
				// Both a failed insert and any thrown exception make this method return false.
				long res = insertStatisticsTable(values);
				if (res == -1) {
					Log.i("Error from insertURL:",""+res+"");
					return false;
				} 
				Log.i("insertURL successful! ", "");
				
				return true;
				
			}catch(Exception e){
				Log.e("Error from insertURL:", e.toString());
				return false;
			}
		
		}

		/***
		 * 查询数据表内的全部数据
		 * @return  String
		 */
		public String queryStatisticsAll() {
			if(db == null){ db = getWritableDatabase(); }
			StringBuffer buffer = new StringBuffer();
			try {
				String sql = " SELECT * FROM "+TIMER_DATA_TABLE_NAME+" order by "+DB_KEY_TIME +" desc";
				Cursor c = db.rawQuery(sql, null);
				if (c != null && c.getCount() > 0) {
					boolean bSucceeded = c.moveToFirst();
					
					// Each row is written as user|device|session|active|page||action|remark|time;
					// and then the next row follows. For example, user 5, device "d1", session
					// "s", active 1, page "home", action "click", empty remark and time "t" give
					// "5|d1|s|1|home||click||t;". A null column is written as the text "null".
					while (bSucceeded) {
						buffer.append(""+getIntFromCursor(c, DB_KEY_USER)+"|");
						buffer.append(""+getStringFromCursor(c, DB_KEY_DEVICE)+"|");
						buffer.append(""+getStringFromCursor(c, DB_KEY_SESSION_ID)+"|");
						buffer.append(""+getIntFromCursor(c, DB_KEY_IS_ACTIVE)+"|");
						buffer.append(""+getStringFromCursor(c, DB_KEY_PAGE)+"||");
						buffer.append(""+getStringFromCursor(c, DB_KEY_ACTION)+"|");
						buffer.append(""+getStringFromCursor(c, DB_KEY_REMARK)+"|");
						buffer.append(""+getStringFromCursor(c, DB_KEY_TIME)+";");
						bSucceeded = c.moveToNext();
					}
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns an empty string when the table has no rows or the query fails.
			return buffer.toString();
		}
		
		/**
		 *get the num of the table
		**/
		public int getSqlCount(){
			if(db == null){ db = getWritableDatabase(); }
			int sqlCount = 0;
			try {
				String sql = " SELECT * FROM "+TIMER_DATA_TABLE_NAME+" order by "+DB_KEY_TIME +" desc";
				Cursor c = db.rawQuery(sql, null);
				// Reads the whole sorted result just to count it; an exception leaves the count at
				// 0.
				sqlCount = c.getCount();
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sqlCount;
		}
		
		/***
		 * 根据时间删除表中的数据
		 * @param time
		 * @return
		 */
		public int deleteStatisticsByTime(String time){
			if(db == null){ db = getWritableDatabase(); }
			// issuetime is a TEXT column, so "<" compares strings: times sort by date only when
			// they all share one fixed-width format.
			int res = db.delete(TIMER_DATA_TABLE_NAME, ""+DB_KEY_TIME+"< ?", new String[] { time });
			Log.i( "affect +"+res+" row data， delete table = ", ""+TIMER_DATA_TABLE_NAME+" successfully!");
			
			return res;
		}
		
		/***
		 * 关闭数据库，释放资源
		 */
		public void cleanup(){
			if(db!=null){
				db.close();
				db = null;	
			}

		}
		
		/***
		 * 从结果集中读取一个int的值， 当键值超过结果值范围或者当前位置结果没有，或者获取失败时返回-1，否则返回相应int值
		 * @param cursor	目标结果集
		 * @param key			键值
		 * @return
		 */
		protected int getIntFromCursor(Cursor cursor, String key) {
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				// A stored value of -1 looks the same as a missing column.
				return cursor.getInt(index);
			}
			return -1;
		}

		/***
		 * 从结果集中读取一个long的值， 当键值超过结果值范围或者当前位置结果没有，或者获取失败时返回-1，否则返回相应long值
		 * @param cursor	目标结果集
		 * @param key			键值
		 * @return
		 */
		protected long getLongFromCursor(Cursor cursor, String key) {
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				return cursor.getLong(index);
			}
			return -1;
		}
		
		/***
		 * 从结果集中读取一个string的值， 当键值超过结果值范围或者当前位置结果没有，或者获取失败时返回null，否则返回相应string值
		 * @param cursor	目标结果集
		 * @param key			键值
		 * @return
		 */
			protected String getStringFromCursor(Cursor cursor, String key) {
				int index = cursor.getColumnIndex(key);
				if (index >= 0) {
				return cursor.getString(index);
			}
				// Null means the column is not in the result; a SQL NULL value in the column can
				// also come back as null.
				return null;
		}

			public void setDeviceId(String deviceId) {
				this.deviceId = deviceId;
			}

}
