/*
 * Keeps camera records, parameter rows and setting-sort records in a local SQLite database. Each
 * call chooses one of two table sets with identical columns: the ...Dev tables when
 * wiflyhome.buildType equals 1, otherwise TabCameras, TabPara and TabSettingSortEZ. CameraDbHelper
 * creates the chosen set when the database is first opened and drops and recreates it on any
 * version change. Static methods each open their own writable connection through a new helper and
 * close it in finally, while instance methods share the one connection opened by the constructor
 * until close() is called. Device-id lookups pass the caller's plain id through encodeDevId and
 * match it against dev_id1, so rows must hold that encoded form to be found.
 */
package net.cytania.smarthome;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

//
// TabCameras contains the info of camera.
//
public class CameraDatabase {

	/**
	 * Source of temporary ids, starting at -1 and only moving downward, so it never overlaps the
	 * positive _id values that AUTOINCREMENT assigns.
	 */
	private static int tempId = -1;

	/**
	 * Opens the "CameraDB1" file and builds or rebuilds only the table set selected by
	 * wiflyhome.buildType at the moment the database is created or upgraded.
	 */
	static class CameraDbHelper extends SQLiteOpenHelper {

		private Context context = null;
		public CameraDbHelper(Context context) {

			// Schema version 4: when the number passed here differs from the one stored in the
			// file, Android calls onUpgrade on the next open.
			super(context, "CameraDB1", null, 4);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// Errors from these statements are printed and not rethrown, so opening the
				// database does not fail here even if a table could not be created.
				if (wiflyhome.buildType != 1) {
					db.execSQL(createCamerasSql);
					db.execSQL(createParaSql);
					db.execSQL(createSettingSortEzSql);
				} else {
					db.execSQL(createCamerasDevSql);
					db.execSQL(createParaDevSql);
					db.execSQL(createSettingSortDevSql);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// oldVersion and newVersion are not consulted: every version change drops the current
			// set's tables, and any rows stored in them are lost before onCreate makes them again,
			// empty.
			if (wiflyhome.buildType != 1) {
				db.execSQL(dropCamerasSql);
				db.execSQL(dropParaSql);
				db.execSQL(dropSettingSortEzSql);
			} else {
				db.execSQL(dropCamerasDevSql);
				db.execSQL(dropParaDevSql);
				db.execSQL(dropSettingSortDevSql);
			}
			// Recreation must follow the drops; without it the database would open with no tables
			// at all.
			onCreate(db);
		}
	}

	/**
	 * Camera row layout: snapshot holds binary image data, and isverify and reserv4 default to 0
	 * when an insert leaves them out.
	 */
	public static String createCamerasSql =
			"create table if not exists TabCameras(" +
					"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"cam_name\tVARCHAR(30) NULL, " +
					"dev_id1\tVARCHAR(30) NULL, " +
					"dev_id2\tVARCHAR(10) NULL, " +
					"dev_id3  \tVARCHAR(10) NULL, " +
					"view_pwd \tVARCHAR(30) NULL, " +
					"dev_id\t\tVARCHAR(30) NULL, " +
					"snapshot\tBLOB, " +
					"reserv1\tVARCHAR(30) NULL, " +
					"reserv2 \tVARCHAR(50) NULL, " +
					"isverify \tNUMERIC DEFAULT 0," +
					"reserv4 \tNUMERIC DEFAULT 0" +
					");";

	/**
	 * Adds a row whose cam_name is the empty string, with every other column NULL or at its
	 * default.
	 */
	public static String insertCameraSql =
		"insert into TabCameras(cam_name) values('');";

	public static String dropCamerasSql =
		"drop table if EXISTS TabCameras;";



	//
	// TabPara
	//
	// pin_code: character string
	//
	public static String createParaSql =
		"create table if not exists TabPara(" +
					"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"pin_code\tVARCHAR(30) NULL, " +
					"reserv1\tVARCHAR(30) NULL, " +
					"reserv2 \tVARCHAR(50) NULL, " +
					"first_time NUMERIC DEFAULT 0," +
					"reserv4 \tNUMERIC DEFAULT 0" +
					");";

	public static String insertParaSql =
		"insert into TabPara(pin_code) values('');";

	public static String dropParaSql =
		"drop table if EXISTS TabPara;";


	/**
	 * Same columns as TabCameras, so the rest of the class can use one column list for both table
	 * sets.
	 */
	public static String createCamerasDevSql =
			"create table if not exists TabCamerasDev(" +
					"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"cam_name\tVARCHAR(30) NULL, " +
					"dev_id1\tVARCHAR(30) NULL, " +
					"dev_id2\tVARCHAR(10) NULL, " +
					"dev_id3  \tVARCHAR(10) NULL, " +
					"view_pwd \tVARCHAR(30) NULL, " +
					"dev_id\t\tVARCHAR(30) NULL, " +
					"snapshot\tBLOB, " +
					"reserv1\tVARCHAR(30) NULL, " +
					"reserv2 \tVARCHAR(50) NULL, " +
					"isverify \tNUMERIC DEFAULT 0," +
					"reserv4 \tNUMERIC DEFAULT 0" +
					");";

	public static String insertCamerasDevSql =
			"insert into TabCamerasDev(cam_name) values('');";

	public static String dropCamerasDevSql =
			"drop table if EXISTS TabCamerasDev;";



	//
	// TabParaDev
	//
	// pin_code: character string
	//
	public static String createParaDevSql =
			"create table if not exists TabParaDev(" +
					"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"pin_code\tVARCHAR(30) NULL, " +
					"reserv1\tVARCHAR(30) NULL, " +
					"reserv2 \tVARCHAR(50) NULL, " +
					"first_time NUMERIC DEFAULT 0," +
					"reserv4 \tNUMERIC DEFAULT 0" +
					");";

	public static String insertParaDevSql =
			"insert into TabParaDev(pin_code) values('');";

	public static String dropParaDevSql =
			"drop table if EXISTS TabParaDev;";


	///////////////////////////////////////////////////////////////////////////////
	public static String createSettingSortEzSql =
		"create table if not exists TabSettingSortEZ(" +
		 		"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
		 		"dev_id VARCHAR(32) NULL, " +
		 		"set_id\tNUMERIC DEFAULT 0, " +
		 		"data BLOB, "+
		 		"reserve NUMERIC DEFAULT 0, "+
		 		"reserve1 NUMERIC DEFAULT 0" +
		 ");";

	public static String dropSettingSortEzSql =
		"drop table if EXISTS TabSettingSortEZ;";

		public static String createSettingSortDevSql =
				"create table if not exists TabSettingSortDev(" +
						"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
						"dev_id VARCHAR(32) NULL, " +
						"set_id\tNUMERIC DEFAULT 0, " +
						"data BLOB, "+
						"reserve NUMERIC DEFAULT 0, "+
						"reserve1 NUMERIC DEFAULT 0" +
						");";

		public static String dropSettingSortDevSql =
				"drop table if EXISTS TabSettingSortDev;";

    ///////////////////////////////////////////////////////////////////////////////


	public static int nextTempId() {
		// Returns the current value, then moves the counter down: the first call yields -1 and
		// leaves -2, the next yields -2 and leaves -3.
		int v = tempId;
		tempId--;
		return v;
	}

	private Context context = null;
	
	public SQLiteDatabase database = null;
	public CameraDatabase(Context context) {
		this.context = context;
		// getWritableDatabase runs onCreate or onUpgrade when needed, so the tables for the
		// current build type exist once the constructor returns.
		this.database = new CameraDbHelper(context).getWritableDatabase();
	}


	//
	// insert new camera info.
	//
	public static long insertCameraIfNotExists(Context context, String strDevId1, ContentValues values) throws Exception {

		long rt = -1;
		SQLiteDatabase db = null;
		Cursor cr = null;

		try {
			db = (new CameraDbHelper(context)).getWritableDatabase();
			
			// A null id throws NullPointerException inside encodeDevId, and an empty id encodes to
			// "" and matches only rows whose dev_id1 is the empty string.
			String id1 = encodeDevId(strDevId1);
			
			String[] params = new String[1];
			params[0] = id1;
			if (wiflyhome.buildType != 1) {
				// Any existing row with the same encoded dev_id1 counts as a duplicate, and -1 is
				// returned without inserting.
				cr = db.query("TabCameras", new String[] {"_id", "cam_name"}, " dev_id1 = ?", params, null, null, "_id ASC");
				if (cr != null) {
					if (cr.moveToFirst()) {
						// same device id
						return -1;
					}
				}
			} else {
				cr = db.query("TabCamerasDev", new String[] {"_id", "cam_name"}, " dev_id1 = ?", params, null, null, "_id ASC");
				if (cr != null) {
					if (cr.moveToFirst()) {
						// same device id
						return -1;
					}
				}
			}

			// The values are inserted as given; this method does not write dev_id1 itself, so the
			// caller must put the encoded id there for later duplicate checks to match.
			// SQLiteDatabase.insert also returns -1 on failure, so -1 here means either a
			// duplicate or a failed insert.
			rt = db.insert((wiflyhome.buildType != 1)?"TabCameras":"TabCamerasDev",
					null,
					values);

		} catch (Exception e) {
			throw e;
		} finally {
			// The finally block runs on the early duplicate return too, so the connection is
			// closed on every path.
			if (db != null){
				db.close();
			}
		}
		
		return rt;
	}



	//
	// insert new parameter
	//
	public static long insertParaIfNotExists(Context context, ContentValues values) throws Exception {
		long rt = -1;
		SQLiteDatabase db = null;

		try {
			db = (new CameraDbHelper(context)).getWritableDatabase();
			// No existence check is made, whatever the method name says: each call adds a new row
			// and returns its row id, or -1 if insert fails.
			rt = db.insert((wiflyhome.buildType != 1)?"TabPara":"TabParaDev",
					null,
					values);

		} catch (Exception e) {
			throw e;
		} finally {
			if (db != null){
				db.close();
			}
		}
		
		return rt;
	}



	//
	// update camera
	//
	public static long updateCamera(Context context, ContentValues values, int _id) throws Exception {
	
		long rt = -1;
		SQLiteDatabase db = null;
		
		try {
			db = (new CameraDbHelper(context)).getWritableDatabase();
			 
			String[] params = new String[1];
			params[0] = String.valueOf(_id);
			
			// update
			Log.v("db", "update keys:" + values.keySet());
			// Returns the number of rows changed, which is 0 when no row has that _id and at most
			// 1 because _id is the primary key. Every key in values must be a column of the chosen
			// table, or update throws.
			rt = db.update((wiflyhome.buildType != 1)?"TabCameras":"TabCamerasDev",
					values,
					" _id = ?",
					params);
			return rt;
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (db != null){
				db.close();
			}
		}
	}

	public static long insertSettingSort(Context context, ContentValues values) throws Exception {
		
		long rt = -1;
		SQLiteDatabase db = null;
		
		try {
			db = (new CameraDbHelper(context)).getWritableDatabase();

			// Unconditional insert; the new row id is returned, or -1 if insert fails.
			rt = db.insert((wiflyhome.buildType != 1)?"TabSettingSortEZ":"TabSettingSortDev",
					null,
					values);
			return rt;
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (db != null){
				db.close();
			}
		}
	}

	public static long updateSettingSort(Context context, ContentValues values, int _id) throws Exception {
		
		long rt = -1;
		SQLiteDatabase db = null;
		
		try {
			db = (new CameraDbHelper(context)).getWritableDatabase();
			 
			String[] params = new String[1];
			params[0] = String.valueOf(_id);
			
			// update
			Log.v("db", "update val:" + values);
			// Same pattern as updateCamera but on the setting-sort table, logging the whole
			// ContentValues rather than just its keys.
			rt = db.update((wiflyhome.buildType != 1)?"TabSettingSortEZ":"TabSettingSortDev",
					values,
					" _id = ?",
					params);
			return rt;
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (db != null){
				db.close();
			}
		}
	}

	public static long updatePara(Context context, ContentValues values, int _id) throws Exception {
		
		long rt = -1;

		SQLiteDatabase db = null;
		
		try {
			db = (new CameraDbHelper(context)).getWritableDatabase();
			 
			String[] params = new String[1];
			params[0] = String.valueOf(_id);
			
			// update
			Log.v("db", "update keys:" + values.keySet());
			// Targets the parameter table; the result is the count of changed rows, 0 if _id is
			// absent.
			rt = db.update((wiflyhome.buildType != 1)?"TabPara":"TabParaDev",
					values,
					" _id = ?",
					params);
			return rt;
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (db != null){
				db.close();
			}
		}
	}




	//
	// delete camera
	//
	public static void deleteCamera(Context context, int _id) throws Exception {
	
		SQLiteDatabase db = null;
		
		try {
			// Deleting an _id that does not exist is a no-op and raises no error.
			db = (new CameraDbHelper(context)).getWritableDatabase();

			if (wiflyhome.buildType != 1) {
				String[] params = new String[1];
				params[0] = String.valueOf(_id);

				db.delete("TabCameras", " _id = ?", params);
			} else {
				String[] params = new String[1];
				params[0] = String.valueOf(_id);

				db.delete("TabCamerasDev", " _id = ?", params);
			}

			
		} catch (Exception e) {
			throw e;
		} finally {
			if (db != null){
				db.close();
			}
		}
	}

	
	//
	// delete cameras whose reserv4 differs from the given value.
	//
	public static void deleteCamerasExceptReserv4(Context context, int reserv4) throws Exception {
		
		SQLiteDatabase db = null;
		
		try {
			db = (new CameraDbHelper(context)).getWritableDatabase();
			
			if (wiflyhome.buildType != 1) {
				String[] params = new String[1];
				params[0] = String.valueOf(reserv4);

				// The argument is bound as text, but the NUMERIC column affinity makes the
				// comparison numeric. With stored reserv4 values 1, 2, 2 and an argument of 2,
				// only the row holding 1 is deleted. Rows with NULL reserv4 are kept, because NULL
				// != 2 is not true.
				db.delete("TabCameras", " reserv4 != ? ", params);
			} else {
				String[] params = new String[1];
				params[0] = String.valueOf(reserv4);

				db.delete("TabCamerasDev", " reserv4 != ? ", params);
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (db != null){
				db.close();
			}
		}
	}
	
	
	//
	// update reserv4
	//
	public static long updateReserv4(Context context, int _id, int reserv4) throws Exception {
		long rt = -1;
		
		ContentValues values = new ContentValues();
		values.put("reserv4", reserv4);
		
		// Negative ids skip the update and return -1, so ids from nextTempId, all of which are
		// negative, never reach the table.
		if (_id >= 0) {
			rt = updateCamera(context, values, _id);
		}
		
		return rt;
	}


	public static String encodeDevId(String strDevId) {
		
		// An empty id returns "" without calling the encoder; a null id throws
		// NullPointerException at length().
		if (strDevId.length() == 0) {
			return "";
		}
		
		String strEncode = "";

		// The encoder's output is stored reversed, so an encoding "wxyz" becomes "zyxw". getBytes
		// uses the platform default charset, matched by new String in decodeDevId.
		strEncode = Base64.encode(strDevId.getBytes());
		StringBuffer strTemp = new StringBuffer(strEncode);
		strTemp.reverse();

		return strTemp.toString();
	}
	
	
	public static String decodeDevId(String strDevId) {
		
		if (strDevId.length() == 0) {
			return "";
		}

		StringBuffer strTemp = new StringBuffer(strDevId);		
		// Undoes encodeDevId in reverse order: it first restores the character order and only then
		// hands the bytes to Base64.decode.
		byte[] btTemp = strTemp.reverse().toString().getBytes();
		byte[] btBytesDecode = Base64.decode(btTemp, 0, btTemp.length);
		
		return new String(btBytesDecode);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	
	//
	// update reserv4
	//
	public long updateReserv4Row(int _id, int reserv4) throws Exception {
		// Instance twin of updateReserv4: it applies the same negative-id rule but uses the shared
		// connection.
		long rt = -1;
		
		ContentValues values = new ContentValues();
		values.put("reserv4", reserv4);
		
		if (_id >= 0) {
			rt = updateCameraRow(values, _id);
		}
		
		return rt;
	}
	
	
	//
	// update camera
	//
	public long updateCameraRow(ContentValues values, int _id) throws Exception {
	
		long rt = -1;
		
		try {
			String[] params = new String[1];
			params[0] = String.valueOf(_id);
			Log.v("db", "update keys:" + values.keySet());
			// Uses the shared connection and leaves it open, unlike the static updateCamera.
			rt = database.update((wiflyhome.buildType != 1)?"TabCameras":"TabCamerasDev",
					values,
					" _id = ?",
					params);

			return rt;
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	//
	// insert new camera info.
	//
	public long insertCameraIfAbsent(String strDevId1, ContentValues values) throws Exception {
	
		// Same duplicate check and return values as insertCameraIfNotExists, run on the shared
		// connection instead of a fresh one.
		long rt = -1;
		Cursor cr = null;
		
		try {
			String id1 = encodeDevId(strDevId1);
			
			String[] params = new String[1];
			params[0] = id1;
			if (wiflyhome.buildType != 1) {
				cr = database.query("TabCameras", new String[] {"_id", "cam_name"}, " dev_id1 = ?", params, null, null, "_id ASC");
				if (cr != null) {
					if (cr.moveToFirst()) {
						// same device id
						return -1;
					}
				}
			} else {
				cr = database.query("TabCamerasDev", new String[] {"_id", "cam_name"}, " dev_id1 = ?", params, null, null, "_id ASC");
				if (cr != null) {
					if (cr.moveToFirst()) {
						// same device id
						return -1;
					}
				}
			}

			rt = database.insert((wiflyhome.buildType != 1)?"TabCameras":"TabCamerasDev",
					null,
					values);

		} catch (Exception e) {
			throw e;
		}
		
		return rt;
	}	
	
	
	//
	// query reserv4 info from TabCameras.
	//
	public Cursor queryCameraReserv4(String strDevId1) throws Exception {
		
		Cursor cr = null;
		
		try {
			String id1 = encodeDevId(strDevId1);

			String[] params = new String[1];
			params[0] = id1;
			if (wiflyhome.buildType != 1) {
				cr = database.query("TabCameras",
						new String[] {"_id", "reserv4"}, 
						" dev_id1 = ?", params, null, null, "_id ASC");
				// The returned cursor is already on its first row, the lowest _id among matches,
				// so the caller can read _id and reserv4 at once and must close it.
				if (cr != null) {
					if (cr.moveToFirst()) {
						return cr;
					}
				}
			} else {
				cr = database.query("TabCamerasDev",
						new String[] {"_id", "reserv4"},
						" dev_id1 = ?", params, null, null, "_id ASC");
				if (cr != null) {
					if (cr.moveToFirst()) {
						return cr;
					}
				}
			}
			// null means no camera has that device id, so callers must check for null before
			// reading.
			return null;
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	//
	// delete camera
	//
	public void deleteCameraById(int _id) throws Exception {
	
		try {
			if (wiflyhome.buildType != 1) {
				String[] params = new String[1];
				params[0] = String.valueOf(_id);

				database.delete("TabCameras", " _id = ?", params);
			} else {
				String[] params = new String[1];
				params[0] = String.valueOf(_id);

				database.delete("TabCamerasDev", " _id = ?", params);
			}

		} catch (Exception e) {
			throw e;
		}
	}

	//
	// query camera's view pwd from TabCameras.
	//
	public Cursor queryCameraViewPwd(String strDevId1) throws Exception {

		// Works like queryCameraReserv4 but returns the view_pwd column.
		Cursor cr = null;

		try {
			String id1 = encodeDevId(strDevId1);

			String[] params = new String[1];
			params[0] = id1;
			if (wiflyhome.buildType != 1) {
				cr = database.query("TabCameras",
						new String[] {"_id", "view_pwd"},
						" dev_id1 = ?", params, null, null, "_id ASC");
				if (cr != null) {
					if (cr.moveToFirst()) {
						return cr;
					}
				}
			} else {
				cr = database.query("TabCamerasDev",
						new String[] {"_id", "view_pwd"},
						" dev_id1 = ?", params, null, null, "_id ASC");
				if (cr != null) {
					if (cr.moveToFirst()) {
						return cr;
					}
				}
			}
			return null;

		} catch (Exception e) {
			throw e;
		}
	}

	public void createSettingSortTable() {
		try {
			if (wiflyhome.buildType != 1) {
				// Because of "if not exists", calling this when the table is already there changes
				// nothing.
				database.execSQL(createSettingSortEzSql);
			} else {
				database.execSQL(createSettingSortDevSql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//
	// clear all data.
	//
	public void clearAllTables() throws Exception {
		
		try {
			if (wiflyhome.buildType != 1) {
				// DELETE removes the rows but leaves the AUTOINCREMENT counters in place, so the
				// next inserted row gets an _id above the highest one used before.
				database.execSQL("DELETE FROM TabCameras");
				database.execSQL("DELETE FROM TabPara");
				database.execSQL("DELETE FROM TabSettingSortEZ");
			} else {
				database.execSQL("DELETE FROM TabCamerasDev");
				database.execSQL("DELETE FROM TabParaDev");
				database.execSQL("DELETE FROM TabSettingSortDev");
			}

		} catch (Exception e) {
			throw e;
		}
	}
	
	
	public int countCameras() throws Exception {
		
		Cursor cr = null;
		try {
			
			int count = 0;
			if (wiflyhome.buildType != 1) {
				// The count comes from getCount on a full-table cursor, which is closed before
				// returning.
				cr = database.query("TabCameras", new String[] {"_id", "cam_name"}, null, null, null, null, null);
				if (cr != null) {
					count = cr.getCount();
					cr.close();
				}
			} else {
				cr = database.query("TabCamerasDev", new String[] {"_id", "cam_name"}, null, null, null, null, null);
				if (cr != null) {
					count = cr.getCount();
					cr.close();
				}
			}
			
			return count;
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	//
	// query TabCameras.
	//
	public Cursor queryCameras() throws Exception {
		
		Cursor cr = null;
		try {

			if (wiflyhome.buildType != 1) {
				// Rows sort by dev_id2 descending, then by _id. For example, dev_id2 values "B"
				// (_id 5), "A" (_id 2) and "B" (_id 3) come back as 3, 5, 2. NULL dev_id2 rows
				// sort last.
				cr = database.query("TabCameras", new String[] {"_id", "cam_name", "dev_id1","dev_id2", "dev_id3", "view_pwd", "snapshot", "reserv1", "reserv2", "isverify", "reserv4"}, null, null, null, null, "dev_id2 DESC, _id ASC");
			} else {
				cr = database.query("TabCamerasDev", new String[] {"_id", "cam_name", "dev_id1","dev_id2", "dev_id3", "view_pwd", "snapshot", "reserv1", "reserv2", "isverify", "reserv4"},  null, null, null, null, "dev_id2 DESC, _id ASC");
			}

			// The cursor is returned unpositioned, and the caller owns it and must close it.
			return cr;
			
		} catch (Exception e) {
			throw e;
		}
	}

	public Cursor querySettingSort() throws Exception {
		
		Cursor cr = null;
		try {

			if (wiflyhome.buildType != 1) {
				// Rows come back in insertion order of _id, which is the order insertSettingSort
				// added them.
				cr = database.query("TabSettingSortEZ", new String[] {"_id", "dev_id", "set_id", "data"}, null, null, null, null, "_id ASC");
			} else {
				cr = database.query("TabSettingSortDev", new String[] {"_id", "dev_id", "set_id", "data"},  null, null, null, null, "_id ASC");
			}

			return cr;
			
		} catch (Exception e) {
			throw e;
		}
	}

	
	public int countSettingSort() throws Exception {
		
		Cursor cr = null;
		try {
			
			int count = 0;
			if (wiflyhome.buildType != 1) {
				// Counts every setting-sort row, closing the cursor before it returns.
				cr = database.query("TabSettingSortEZ", new String[] {"_id", "set_id"}, null, null, null, null, null);
				if (cr != null) {
					count = cr.getCount();
					cr.close();
				}
			} else {
				cr = database.query("TabSettingSortDev", new String[] {"_id", "set_id"},  null, null, null, null, null);
				if (cr != null) {
					count = cr.getCount();
					cr.close();
				}
			}
			
			return count;
			
		} catch (Exception e) {
			throw e;
		}
	}

	
	
	
	//
	// query TabPara.
	//
	public Cursor queryParas() throws Exception {
		
		Cursor cr = null;
		try {

			if (wiflyhome.buildType != 1) {
				// Only _id and pin_code are read, oldest row first.
				cr = database.query("TabPara", new String[] {"_id", "pin_code"}, null, null, null, null, "_id ASC");
			} else {
				cr = database.query("TabParaDev", new String[] {"_id", "pin_code"},  null, null, null, null, "_id ASC");
			}

			return cr;
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	public int countParas() throws Exception {
		
		Cursor cr = null;
		try {
			
			int count = 0;
			if (wiflyhome.buildType != 1) {
				// Counts every row in the parameter table for the current build type.
				cr = database.query("TabPara", new String[] {"_id", "pin_code"},  null, null, null, null, null);
				if (cr != null) {
					count = cr.getCount();
					cr.close();
				}
			} else {
				cr = database.query("TabParaDev", new String[] {"_id", "pin_code"},  null, null, null, null, null);
				if (cr != null) {
					count = cr.getCount();
					cr.close();
				}

			}

			return count;
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Closes only the shared connection. Instance methods cannot run after this, but the static
	 * methods still work because they open their own.
	 */
	public void close() {
		
		if (database != null) {
			database.close();
		}
	}

    
}
