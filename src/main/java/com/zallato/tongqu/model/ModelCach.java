/*
 * Local SQLite cache for list and detail data that arrives as JSON. The helper builds and upgrades
 * its schema from SQL files under assets. Callers write batches through insertJSONOdata and read
 * pages back through fetchData. A DbFlagConstant value picks the target table on write, and on
 * read it picks both the query and its bound arguments, so getQuerySql and getQueryArgs must stay
 * in step. One writable SQLiteDatabase, opened in the constructor, is shared by every method, and
 * each write runs in its own transaction.
 */
package com.zallato.tongqu.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil.DbFlagConstant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**数据持久化：增、删、改、查*/
public class ModelCach extends SQLiteOpenHelper {
	
	private static final String TAG = ModelCach.class.getSimpleName();
	//动态load sql 的语句片段的分隔符
	private static final String SQL_DIVIDER = "@/;/@";
	/**
	 * Asset folder holding cocall_upgrad.sql, which lists the upgrade files, and the upgrade files
	 * it names.
	 */
	public static final String CREATE_SQL_UP_PATH = "sqlupgrade";
	/**
	 * Asset folder whose files are all run, one execSQL per file, when the database is first
	 * created.
	 */
	public static final String CREATE_SQL_CR_PATH = "sqlcreate";
	
	public static final String DB_NAME = "tongqu.db";
	/**
	 * Raising this makes onUpgrade run one upgrade file per version step, so cocall_upgrad.sql
	 * needs one new trailing entry for each increment.
	 */
	public static final int VERSION = 8;
	
	/**
	 * Must be the application object. The constructor casts the Context to it, and it supplies
	 * both the assets and the shared preferences.
	 */
	TongquApplication mApp;
	/**
	 * Set lazily in onCreate or onUpgrade. getSQLfromFile reads through it and expects it to be
	 * set already.
	 */
	AssetManager assetsMamager;//读取 assets 下的 sql 文件
	
	/**
	 * The single writable handle shared by every query and write method below.
	 */
	SQLiteDatabase db;// 代表查询者，可以调用 sql语句操作

	public ModelCach(Context context) {
		super(context, DB_NAME, null, VERSION);
		// This must come before getWritableDatabase, because that call can run onCreate or
		// onUpgrade, and both read mApp.
		mApp = (TongquApplication)context;
		db = getWritableDatabase();//获得了操作权限，首次创建时会执行 onCreate
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if(assetsMamager == null)
			assetsMamager = mApp.getAssets(); //默认存放路径，packageName\assets
		
		try {
			// Each file name returned for the folder is read whole and executed in the order the
			// list gives.
			String[] createSqls = assetsMamager.list(CREATE_SQL_CR_PATH);
			for(String filePath : createSqls){
				String sqlCreate = getSQLfromFile(CREATE_SQL_CR_PATH + "/" +filePath);
				Log.i(TAG, "create table :.....");
				db.execSQL(sqlCreate);
			}
		} catch (IOException e) {
			// Only a failure to list the folder is caught here. A failure to read one file comes
			// from getSQLfromFile as a RuntimeException and leaves onCreate.
			Log.e(TAG, "get createSqls file fail.... IOExc");
			return; 
		}
	}

	/**cocall_upgrad.sql 中按顺序列出各版本的升级 sql 文件名，分号分隔，新版本写在最后。
	 * 	执行最后 (newVersion - oldVersion) 个文件中的 sql，每个文件中的语句以分号分隔
	 * @param  newVersion 新的 数据库版本号*/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Downgrades and equal versions do nothing, because only a higher newVersion runs upgrade
		// files.
		if(oldVersion < newVersion){
			if(assetsMamager == null)
				assetsMamager = mApp.getAssets();
			
			// The index file names the upgrade files in version order, separated by ';'.
			String[] upgridPathIndexs = getSQLfromFile(CREATE_SQL_UP_PATH + "/" +"cocall_upgrad.sql").split(";");
			int versionOffset = newVersion - oldVersion;
			// Worked example: the index lists 7 files, oldVersion is 5 and newVersion is 8. The
			// offset is 3, so i runs over 4, 5 and 6, which runs the last three files, oldest
			// first.
			for(int i = upgridPathIndexs.length - versionOffset ; i < upgridPathIndexs.length;i++){
				String upgridPathIndex = CREATE_SQL_UP_PATH + "/" + upgridPathIndexs[i];
				
				// Each upgrade file is split on ';', and each piece is run as its own statement.
				String[] upgridSql = getSQLfromFile(upgridPathIndex).split(";");
				for(int j = 0; j < upgridSql.length; j++){
					Log.i(TAG, "db -- update:"+upgridSql[j]);
					db.execSQL(upgridSql[j]);
				}
			}

			// After any real upgrade, isFirstLogin is set to true in the application's shared
			// preferences.
			mApp.getShprf().edit().putBoolean("isFirstLogin", true).commit();
		}
		
	}
	
	/**获得sql语句，默认是utf-8，主要是存的中文 带点儿·*/
	public String getSQLfromFile(String path){
		try {
			InputStream in = assetsMamager.open(path);
			try {
				// available() is taken as the whole asset size, and one read fills the buffer, so
				// the text is assumed to arrive in a single read.
				int len = in.available();
				byte[] buffer = new byte[len];
				in.read(buffer);
				return new String(buffer,"UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "获取sql失败!" ,e);
			// Rethrown unchecked, so a missing or unreadable asset ends the caller's create or
			// upgrade.
			throw new RuntimeException(e);
		}
	}
	
	
	//查询数据
	public Cursor fetchData(DataInterctInfoUtil.DbFlagConstant whichData,Map<String, String> wheres){
		db.beginTransaction();
		Cursor c = null;
		try {
			// The SQL and its arguments come from the two helpers keyed by the same flag. For a
			// flag neither helper handles, the SQL is null and the query fails.
			c = db.rawQuery(getQuerySql(whichData, wheres), getQueryArgs(whichData, wheres));
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, whichData+", query数据失败：",e);
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		// This is null when building or running the query threw. Callers must check for null and
		// close any cursor they get.
		return c;
	}
	
	
	/**
	 * Empties TMineConsultList in one transaction. Splitting the single statement on ';' yields
	 * just that one statement.
	 */
	public void clearUserDb(){
		String sqlAll = "delete from TMineConsultList";
		
		String[] sqls = sqlAll.split(";");
		db.beginTransaction();
		try {
			for (String sql : sqls) {
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "删除数据失败：",e);
		}finally{
			db.endTransaction();
		}
	}

	
	/**
	 * Runs nothing when getModifySql gives null. Otherwise every divider-separated piece runs in
	 * one transaction, and if one throws, the pieces before it are rolled back too, because
	 * setTransactionSuccessful is skipped.
	 */
	public void modifyData(DataInterctInfoUtil.DbFlagConstant whichData,Map<String, String> wheres){
		String sqlOrg = getModifySql(whichData, wheres);
		
		if(sqlOrg != null){
			String[] sqls = sqlOrg.split(SQL_DIVIDER);
			db.beginTransaction();
			try {
				for (String sql : sqls) {
					db.execSQL(sql);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG,whichData+"--数据库增删改查报错！！！：",e);
			}finally{
				db.endTransaction();
			}
		}
	}
	
	
	/**
	 * Upserts a JSON batch into the table the flag selects. Each row is first updated by id, and
	 * only when no row changed is it inserted with the compiled statement. All rows commit
	 * together or none do. List flags expect a JSONArray, and activityDetail expects one
	 * JSONObject.
	 */
	public void insertJSONOdata(DataInterctInfoUtil.DbFlagConstant whichData,Object data){
		try {
			// One transaction covers every branch. It is ended in finally, and only a branch that
			// reaches setTransactionSuccessful commits.
			db.beginTransaction();
			if( whichData == DbFlagConstant.saleRefreshList
					|| whichData == DbFlagConstant.saleMoreList){
				String sql = "insert into TSaleList "
						+ "(id, title, ability, adress, status, price, startTime, enrolled, coverPicFileId, updateTime) "
						+ "values"
						+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				// Compiled once per batch and rebound for every row that needs inserting.
				SQLiteStatement sqState = db.compileStatement(sql);
				
				JSONArray dataList = (JSONArray)data;
				int len = dataList.length();
				// A refresh batch whose length equals CommonUtil.UNIT_DATA_SIZE first clears the
				// whole table, so only this batch remains. A shorter refresh batch merges into the
				// existing rows.
				if(len == CommonUtil.UNIT_DATA_SIZE && whichData == DbFlagConstant.saleRefreshList)
					db.execSQL("delete from TSaleList");
				for(int i=0; i<len; i++){
					JSONObject dataOne = dataList.getJSONObject(i);
					ContentValues values = new ContentValues();

					String id = dataOne.getString("id");
					values.put("id", id);
					values.put("title", dataOne.getString("title"));
					values.put("ability", dataOne.getString("ability"));
					values.put("adress", dataOne.getString("adress"));
					values.put("status", dataOne.getInt("status"));
					values.put("price", dataOne.getInt("price"));
					values.put("startTime", dataOne.getLong("startTime"));
					values.put("enrolled", dataOne.getInt("enrolled"));
					values.put("coverPicFileId", dataOne.getString("coverPicFileId"));
					values.put("updateTime", dataOne.getLong("updateTime"));
					
					// update returns the number of rows changed. Zero means this id is not stored
					// yet, so the row falls through to the insert below.
					boolean isSucess =  db.update("TSaleList", values, "id = ?", new String[]{id}) != 0;
					if(!isSucess){
						sqState.bindString(1,id);
						sqState.bindString(2,dataOne.getString("title"));
						sqState.bindString(3,dataOne.getString("ability"));
						sqState.bindString(4,dataOne.getString("adress"));
						sqState.bindLong(5,dataOne.getInt("status"));
						sqState.bindLong(6,dataOne.getInt("price"));
						sqState.bindLong(7,dataOne.getLong("startTime"));
						sqState.bindLong(8,dataOne.getInt("enrolled"));
						sqState.bindString(9,dataOne.getString("coverPicFileId"));
						sqState.bindLong(10,dataOne.getLong("updateTime"));
						
						// executeInsert gives -1 on failure. Throwing here sends control to the
						// catch, which skips the commit and rolls back the whole batch.
						if(sqState.executeInsert() < 0)
							throw new Exception("插入-->TSaleList 失败...");
					}
				}
				// Closed before committing. An exception earlier in the loop skips this close.
				sqState.close();
				db.setTransactionSuccessful();
			}
			else if(whichData == DbFlagConstant.huiguRefreshList
					|| whichData == DbFlagConstant.huiguMoreList){
				
				String sql = "insert into THuiguList (id, actyId, title, ability, adress, startTime, enrolled, reviewPicFileIds, comments, updateTime)"
						+ " values "
						+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				SQLiteStatement sqState = db.compileStatement(sql);
				
				JSONArray dataList = (JSONArray)data;
				int len = dataList.length();
				for(int i=0; i<len; i++){
					JSONObject dataOne = dataList.getJSONObject(i);
					ContentValues values = new ContentValues();
					
					String id = dataOne.getString("id");
					values.put("id", id);
					values.put("actyId", dataOne.getString("actyId"));
					values.put("title", dataOne.getString("title"));
					values.put("ability", dataOne.getString("ability"));
					values.put("adress", dataOne.getString("adress"));
					values.put("startTime", dataOne.getLong("startTime"));
					values.put("enrolled", dataOne.getInt("enrolled"));
					values.put("reviewPicFileIds", dataOne.getString("reviewPicFileIds"));
					values.put("comments", dataOne.getString("comments"));
					values.put("updateTime", dataOne.getLong("updateTime"));
					
					boolean isSucess =  db.update("THuiguList", values, "id = ?", new String[]{id}) != 0;
					if(!isSucess){
						sqState.bindString(1,id);
						sqState.bindString(2,dataOne.getString("actyId"));
						sqState.bindString(3,dataOne.getString("title"));
						sqState.bindString(4,dataOne.getString("ability"));
						sqState.bindString(5,dataOne.getString("adress"));
						sqState.bindLong(6,dataOne.getLong("startTime"));
						sqState.bindLong(7,dataOne.getInt("enrolled"));
						sqState.bindString(8,dataOne.getString("reviewPicFileIds"));
						sqState.bindString(9,dataOne.getString("comments"));
						sqState.bindLong(10,dataOne.getLong("updateTime"));
						
						if(sqState.executeInsert() < 0)
							throw new Exception("插入-->THuiguList 失败...");
					}
				}
				sqState.close();
				db.setTransactionSuccessful();
			}
			else if(whichData == DbFlagConstant.consultRefreshList
					|| whichData == DbFlagConstant.consultMoreList){
				
				String sql = "insert into TConsultList (id, actId, nickname, nickPicId, content, consultTime, updateTime, reply, replyTime)"
						+ " values "
						+ "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
				SQLiteStatement sqState = db.compileStatement(sql);
				
				JSONArray dataList = (JSONArray)data;
				int len = dataList.length();
				for(int i=0; i<len; i++){
					JSONObject dataOne = dataList.getJSONObject(i);
					ContentValues values = new ContentValues();
					
					String id = dataOne.getString("id");
					values.put("id", id);
					values.put("actId", dataOne.getString("actId"));
					values.put("nickname", dataOne.getString("nickname"));
					// nickPicId may be absent from the JSON, and it is stored as an empty string
					// when it is. Every other field is required, and a missing one throws and
					// aborts the batch.
					String nickPicId = "";
					if(dataOne.has("nickPicId"))
						nickPicId = dataOne.getString("nickPicId");
					
					values.put("nickPicId", nickPicId);
					values.put("content", dataOne.getString("content"));
					values.put("consultTime", dataOne.getLong("consultTime"));
					values.put("updateTime", dataOne.getLong("updateTime"));
					values.put("reply", dataOne.getString("reply"));
					values.put("replyTime", dataOne.getLong("replyTime"));
					
					boolean isSucess =  db.update("TConsultList", values, "id = ?", new String[]{id}) != 0;
					if(!isSucess){
						sqState.bindString(1,id);
						sqState.bindString(2,dataOne.getString("actId"));
						sqState.bindString(3,dataOne.getString("nickname"));
						// This repeats the same empty-string default, so the update path and the
						// insert path store the same value.
						sqState.bindString(4, !dataOne.has("nickPicId") ? "" : dataOne.getString("nickPicId"));
						sqState.bindString(5,dataOne.getString("content"));
						sqState.bindLong(6,dataOne.getLong("consultTime"));
						sqState.bindLong(7,dataOne.getLong("updateTime"));
						sqState.bindString(8,dataOne.getString("reply"));
						sqState.bindLong(9,dataOne.getLong("replyTime"));
						
						if(sqState.executeInsert() < 0)
							throw new Exception("插入-->TConsultList 失败...");
					}
				}
				sqState.close();
				db.setTransactionSuccessful();
			}
			else if(whichData == DbFlagConstant.mineConsultRefreshList
					|| whichData == DbFlagConstant.mineConsultMoreList){
				
				String sql = "insert into TMineConsultList (id, actId, actTitle, content, consultTime, updateTime, reply, replyTime)"
						+ " values "
						+ "(?, ?, ?, ?, ?, ?, ?, ?)";
				SQLiteStatement sqState = db.compileStatement(sql);
				
				JSONArray dataList = (JSONArray)data;
				int len = dataList.length();
				for(int i=0; i<len; i++){
					JSONObject dataOne = dataList.getJSONObject(i);
					ContentValues values = new ContentValues();
					
					String id = dataOne.getString("id");
					values.put("id", id);
					values.put("actId", dataOne.getString("actId"));
					values.put("actTitle", dataOne.getString("actTitle"));
					values.put("content", dataOne.getString("content"));
					values.put("consultTime", dataOne.getLong("consultTime"));
					values.put("updateTime", dataOne.getLong("updateTime"));
					// reply and replyTime are optional here and default to "" and 0. The insert
					// below reuses these locals so both paths agree.
					String reply = "";
					if(dataOne.has("reply"))
						reply = dataOne.getString("reply");
					values.put("reply", reply);
					long replyTime = 0;
					if(dataOne.has("replyTime"))
						replyTime = dataOne.getLong("replyTime");
					values.put("replyTime", replyTime);
					
					boolean isSucess =  db.update("TMineConsultList", values, "id = ?", new String[]{id}) != 0;
					if(!isSucess){
						sqState.bindString(1,id);
						sqState.bindString(2,dataOne.getString("actId"));
						sqState.bindString(3,dataOne.getString("actTitle"));
						sqState.bindString(4,dataOne.getString("content"));
						sqState.bindLong(5,dataOne.getLong("consultTime"));
						sqState.bindLong(6,dataOne.getLong("updateTime"));
						sqState.bindString(7,reply);
						sqState.bindLong(8, replyTime);
						
						if(sqState.executeInsert() < 0)
							throw new Exception("插入-->TMineConsultList 失败...");
					}
				}
				sqState.close();
				db.setTransactionSuccessful();
			}
			//只保存 最后一次 活动详情的 信息
			else if(whichData == DbFlagConstant.activityDetail){
				JSONObject jsonData = (JSONObject)data;
				// Without a timestamp key nothing is written and the transaction ends without
				// being marked successful.
				if(jsonData.has("timestamp")){
					ContentValues values = new ContentValues();
					
					String id = jsonData.getString("id");
					values.put("id", id);
					values.put("title", jsonData.getString("title"));
					values.put("ability", jsonData.getString("ability"));
					values.put("adress", jsonData.getString("adress"));
					values.put("status", jsonData.getInt("status"));
					values.put("price", jsonData.getInt("price"));
					// The JSON field "time" is stored in the startTime column.
					values.put("startTime", jsonData.getLong("time"));
					
					values.put("actyAffiliated", jsonData.getString("actyAffiliated"));
					values.put("enrolled", jsonData.getInt("enrolled"));
					values.put("coverPicFileId", jsonData.getString("coverPicFileId"));
					values.put("content", jsonData.getString("content"));
					values.put("picFiles", jsonData.getString("picFiles"));
					values.put("updateTime", jsonData.getLong("updateTime"));
					values.put("timestamp", jsonData.getLong("timestamp"));
					
					boolean isSuccess = db.update("TActyDetail", values, 
							"id = ?", new String[]{id}) != 0;
					// If this insert fails, the result is not checked, and the transaction still
					// commits.
					if(!isSuccess)
						db.insert("TActyDetail", null, values);
					
					db.setTransactionSuccessful();
				}
			}
		} catch (Exception e) {
			// Any JSON key that is missing, or a value that cannot be cast, lands here, and the
			// whole batch is rolled back.
			Log.e(TAG,whichData+",insertJSONArry 数据库增删改查报错！！！：");
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	
	/**查询操作*/
	private String getQuerySql(DbFlagConstant whichData,Map<String, String> wheres){
		String sql = null;
		
		if(whichData == DbFlagConstant.saleRefreshList){
			// Each list query returns a page of the 3 newest rows by updateTime.
			sql = "select * from TSaleList order by updateTime DESC limit 3";
		}
		else if( whichData == DbFlagConstant.saleMoreList){
			// The "More" queries fetch the next page, older than the given updateTime. The string
			// argument is cast to NUMERIC so it compares as a number and not as text.
			sql = "select * from TSaleList where updateTime < CAST(? AS NUMERIC) order by updateTime DESC limit 3";
		}
		else if(whichData == DbFlagConstant.huiguRefreshList){
			sql = "select * from THuiguList order by updateTime DESC limit 3";
		}
		else if(whichData == DbFlagConstant.huiguMoreList){
			sql = "select * from THuiguList where updateTime < CAST(? AS NUMERIC) order by updateTime DESC limit 3";
		}
		else if(whichData == DbFlagConstant.consultRefreshList){
			// Consult lists are also filtered by the activity id, which comes from the huodongId
			// entry in wheres.
			sql = "select * from TConsultList where actId = ? order by updateTime DESC limit 3";
		}
		else if(whichData == DbFlagConstant.consultMoreList){
			sql = "select * from TConsultList where actId = ? and updateTime < CAST(? AS NUMERIC) order by updateTime DESC limit 3";
		}
		else if(whichData == DbFlagConstant.mineConsultRefreshList){
			sql = "select * from TMineConsultList order by updateTime DESC limit 3";
		}
		else if(whichData == DbFlagConstant.mineConsultMoreList){
			sql = "select * from TMineConsultList where updateTime < CAST(? AS NUMERIC) order by updateTime DESC limit 3";
		}else if(whichData == DbFlagConstant.activityDetail){
			sql = "select * from TActyDetail where id = ?";
		}
		
		Log.i(TAG, whichData+", sql:"+sql);
		// Stays null for any flag not listed above.
		return sql;
	}
	
	/**查询参数，与 getQuerySql 中的 ? 按顺序对应*/
	private String[] getQueryArgs(DbFlagConstant whichData,Map<String, String> wheres){
		// The array order must match the order of '?' in getQuerySql. For example, wheres
		// {"updateTime":"1500"} gives ["1500"], which selects rows with updateTime below 1500.
		if(whichData == DbFlagConstant.saleMoreList
				|| whichData == DbFlagConstant.huiguMoreList
				|| whichData == DbFlagConstant.mineConsultMoreList){
			return new String[]{wheres.get("updateTime")};
		}
		else if(whichData == DbFlagConstant.consultRefreshList
				|| whichData == DbFlagConstant.activityDetail){
			// huodongId fills actId for the consult refresh query and fills id for the activity
			// detail query.
			return new String[]{wheres.get("huodongId")};
		}
		else if(whichData == DbFlagConstant.consultMoreList){
			return new String[]{wheres.get("huodongId"), wheres.get("updateTime")};
		}
		// The refresh queries for the sale, huigu and mine-consult lists have no placeholders, so
		// null is passed as their arguments.
		return null;
	}
	
	/**增删改 sql语句*/
	private String getModifySql(DbFlagConstant whichData,Map<String, String> wheres){
		String sql = null;
		
		return sql;
	}
	
}
