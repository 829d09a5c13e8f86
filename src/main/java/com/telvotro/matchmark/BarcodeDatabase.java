/*
 * Stores scanned mark records, barcode pairs (cuts), asset-to-cut links, per-barcode title/value
 * notes and per-barcode elevation data in one SQLite database, one table each. Single-row methods
 * fetch a database handle from the helper on each call and build SQL by concatenation, putting
 * integers in directly and passing text through quoteSql. The bulk importers drop a table's index,
 * load rows in one transaction through InsertHelper, and three of the four then recreate a unique
 * index. Scan rows move through a status cycle: getNewScans reads status 1, markNewAsSent turns 1
 * into 2, resetScanStatus turns matching 2 rows back into 1, and countPending counts both. Cut
 * pairs travel as "first_second" strings between insertCuts and getAllCuts.
 */
package com.telvotro.matchmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/*
 * Class to handle all barcode related database management
 */

public class BarcodeDatabase extends SQLiteOpenHelper 
{
	// Constructor
	public BarcodeDatabase(Context context) {
        // Opens or creates the database file "Barcodes" at schema version 1; raising that number
        // makes the framework call onUpgrade, which drops every table along with its rows.
        super(context, "Barcodes", null, 1);
    }
	
	/**
	 * Cached handle that only getAssetForCut assigns; every other method fetches its own handle
	 * from the helper.
	 */
	SQLiteDatabase database;
	
	// Quote a value as an SQL string literal, escaping embedded quotes
	private static String quoteSql(String value)
	{
		// String.valueOf turns a null argument into the text "null", so a null title or value is
		// stored and matched as that word rather than as SQL NULL; embedded single quotes are
		// doubled inside the surrounding quotes.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	// Function to remove asset / cut relationship
	public void removeAssetCut(int asset, int cut)
	{
		this.getCutsForAsset(asset);
    	
		SQLiteDatabase db = this.getWritableDatabase();
    	// Removes every link row with this exact asset and cut; both are ints, so they go into the
    	// SQL unquoted.
    	db.execSQL("DELETE FROM " + TABLE_ASSET_CUTS + " WHERE " + KEY_ASSET + " = " + asset + " " +
    			   "AND " + KEY_CUT + " = " + cut);
    	
    	this.getCutsForAsset(asset);
	}	
	
	// Function to save, or update if existing, elevation / calliper data
	public long saveElevation(int barcode, String plotid, int x, int y)
	{
		// See if exists first
		if (!getElevation(barcode).equals("")) return this.updateElevation(barcode, plotid, x, y);
		
		// Reached only when getElevation found no row for the barcode; otherwise the method
		// returns updateElevation's changed-row count, so callers get a row count on update and
		// the new row id, or -1, on insert.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(e_KEY_BARCODE, barcode); 
		values.put(e_KEY_PLOTID, plotid); 
		values.put(e_KEY_X, x); 
		values.put(e_KEY_Y, y); 
		
		long id = db.insert(ELEVATION_TABLE, null, values);
		
		if (id == -1) return id;
		else return id;
		
	}
	
	// Function to update an existing mark's scan data
	public int updateScanData(int atnid, MarkRecord mark)
	{
		// Overwrites every stored field except ATNID on all rows whose ATNID equals atnid, and
		// returns how many rows changed; zero means no such mark, and nothing is inserted in that
		// case.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, mark.getStatus());
		values.put(KEY_X, mark.getPixelX());
		values.put(KEY_Y, mark.getPixelY());
		values.put(KEY_TYPE, mark.getTypeId());
		values.put(KEY_USER, mark.getUserId());
		values.put(KEY_SERIAL, mark.getSerialNo());
		values.put(KEY_SEAL, mark.getSealNo());
		values.put(KEY_CREATOR, mark.getCreatorId());
		values.put(KEY_PLOT, mark.getPlotId());
		values.put(KEY_TIME, mark.getTimestamp());
		values.put(KEY_TIME_W, mark.getTimestampW());
		values.put(KEY_WEIGHT, mark.getWeight());
		
		 return db.update(TABLE_SCANDATA, values, KEY_ATNID + " = ?", new String[] { String.valueOf(atnid) });
	}
	
	// Function to update the pairing barcode for a cut
	public boolean updateCutBarcode(int origin, int paired)
	{
		SQLiteDatabase db;
		
		boolean found = false;
		
		// -1 is treated as no barcode, so no query runs.
		if (origin == -1) return false;
		
		db = this.getReadableDatabase();
		
		
		// Example: with stored pair (100, 200), a call with (200, 300) finds nothing in Barcode1,
		// then matches Barcode2 = 200, and the row becomes (300, 200); a call with (100, 300)
		// instead makes it (100, 300).
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CUTS +
                " WHERE " + KEY_BARCODE_1 + "=" + origin, null);
		
		if (cursor != null && cursor.getCount() >= 1) 
		{
			// Rewrites every row whose first column matches, not just the first one found.
			db.execSQL("UPDATE " + TABLE_CUTS + " SET " + KEY_BARCODE_2 + " = " + paired + " WHERE " + KEY_BARCODE_1 + " = " + origin);
			found = true;
		}
		else {
			cursor.close();
			cursor = db.rawQuery("SELECT * FROM " + TABLE_CUTS +
	                " WHERE " + KEY_BARCODE_2 + "=" + origin, null);
			if (cursor != null && cursor.getCount() >= 1) {
				db.execSQL("UPDATE " + TABLE_CUTS + " SET " + KEY_BARCODE_1 + " = " + paired + " WHERE " + KEY_BARCODE_2 + " = " + origin);
				found = true;
			}
		}
		
		cursor.close();
		// True when either column matched and its partner was rewritten.
		if (found) return true;
		else return false;
	}
	
	// Function to update an existing barcode elevation/calliper record
	public int updateElevation(int barcode, String plotid, int x, int y)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(e_KEY_PLOTID, plotid); 
		values.put(e_KEY_X, x); 
		values.put(e_KEY_Y, y); 
		
		 return db.update(ELEVATION_TABLE, values, e_KEY_BARCODE + " = ?", new String[] { String.valueOf(barcode) });
	}
	
	/**
	 * True only for a row that matches barcode, title and value all at once; SQLite's default text
	 * comparison is case-sensitive, so "a" and "A" count as different.
	 */
	public boolean hasAdditionalInfo(int barcode, String title, String value)
	{
		SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_ADDITIONAL_INFO + " WHERE " + KEY_AI_BARCODE + " = " + barcode + " AND " +
        		KEY_AI_TITLE + " = " + quoteSql(title) + " AND " + KEY_AI_VALUE + " = " + quoteSql(value);
 
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor != null && cursor.getCount() >= 1) 
        {
        	cursor.close();
        	return true;
        }
        cursor.close();
        return false;
	}
	
	public boolean hasAssetCut(int asset, int cut)
	{
		// Matching cut ids are collected only to test whether the list is non-empty; any matching
		// row makes the method return true.
		ArrayList<Integer> cuts = new ArrayList<Integer>();
		
		SQLiteDatabase db = this.getReadableDatabase();
		
        String selectQuery = "SELECT " + KEY_CUT + 
        		" FROM " + TABLE_ASSET_CUTS + " WHERE " + KEY_ASSET + " = " + asset
        		+ " AND " + KEY_CUT + " = " + cut;
 
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor != null && cursor.getCount() >= 1) 
        {
            while (cursor.moveToNext()) 
            {
            	cuts.add(cursor.getInt(0));
            }
        }
 
        cursor.close();
		
        if (cuts.size() > 0) return true;
		else return false;
	}
	
	public boolean addAdditionalInfo(int barcode, String title, String value)
	{
		// A triple that is already present returns false, the same result as a failed insert, so a
		// caller cannot tell a duplicate from a write error.
		if (hasAdditionalInfo(barcode, title, value)) return false;
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(KEY_AI_BARCODE, barcode); 
		values.put(KEY_AI_TITLE, title); 
		values.put(KEY_AI_VALUE, value);
		
		long id = db.insert(TABLE_ADDITIONAL_INFO, null, values);
		
		if (id == -1) return false;
		return true;
	}
	
	public boolean addAssetCut(int asset, int cut)
	{
		// An existing link returns true, unlike addAdditionalInfo, so asking twice for the same
		// link succeeds without adding a second row.
		if(hasAssetCut(asset, cut)) return true;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(KEY_ASSET, asset); 
		values.put(KEY_CUT, cut); 
		
		long id = db.insert(TABLE_ASSET_CUTS, null, values);
		
		if (id == -1) return false;
		return true;
	}
	
	public boolean addCut(int origin, int paired)
	{
		// Nothing checks for an existing pair: the same pair passed twice is stored twice, and
		// getPairedBarcode then reads whichever row its query returns first.
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(KEY_BARCODE_1, origin); 
		values.put(KEY_BARCODE_2, paired); 
		
		long id = db.insert(TABLE_CUTS, null, values);
		
		if (id == -1) return false;
		return true;
	}
	
	// Function to save, or update if existing, elevation / calliper data
	public boolean saveElevationLogged(int barcode, String plotid, int x, int y)
	{
		// See if exists first
		String dt = getElevation(barcode);
		// Logs at error level on every call, including the empty result when no elevation row
		// exists yet.
		Log.e("GET ELEVATION DATA:",dt);
		if (!dt.equals("")) 
		{
			Log.e("UPDATING ELEVATION:",dt);
			// The update's changed-row count is ignored, so this path reports true even when no
			// row changed.
			this.updateElevation(barcode, plotid, x, y);
			return true;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(e_KEY_BARCODE, barcode); 
		values.put(e_KEY_PLOTID, plotid); 
		values.put(e_KEY_X, x); 
		values.put(e_KEY_Y, y); 
		
		Log.e("INSERTING ELEVATION:",dt);
		
		long id = db.insert(ELEVATION_TABLE, null, values);
		
		
		// False only when the insert itself failed.
		if (id == -1) return false;
		else return true;
		
	}
	
	// Fast bulk asset cut import
    public void insertAssetCuts(ArrayList<String> cuts)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	try
    	{
    		// onCreate creates no indexes, so on a fresh database this drop throws, and the empty
    		// catch lets the import continue.
    		db.execSQL("DROP INDEX " + "Barcode_index2");
    	}
    	catch(Exception e)
    	{}
    	
    	db.beginTransaction();
    	// InsertHelper column indexes count from 1 in table order with Id at 1, so 2 is Asset and
    	// 3 is Cut.
    	InsertHelper ih = new InsertHelper(db, TABLE_ASSET_CUTS);
    	try {
    		for(String line : cuts)
    		{
    			// Each line is expected as "asset_cut", e.g. "12_34" binds Asset 12 and Cut 34; a
    			// line without an underscore makes bcrds[1] throw, and the finally block then ends
    			// the transaction without marking it successful, which rolls back the whole batch.
    			String[] bcrds = line.split("_");
    			ih.prepareForInsert();
    		
    			ih.bind(2, bcrds[0]);
    			ih.bind(3, bcrds[1]);
    		
    			if (line.equals("68570_68431")) 
    			{
    			}
    		
    			ih.execute();
    		
    		}
    	
    		// Reached only when every line inserted without throwing; endTransaction in the
    		// finally block commits only after this call.
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    		ih.close();
    	}
	}
	
	// Fast bulk cut import
    public void insertCuts(ArrayList<String> cuts)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	try
    	{
    		// Dropping the unique index first lets the batch load without per-row index upkeep and
    		// without a uniqueness check on Barcode1.
    		db.execSQL("DROP INDEX " + "Barcode_index3");
    	}
    	catch(Exception e)
    	{}
    	
    	db.beginTransaction();
    	InsertHelper ih = new InsertHelper(db, TABLE_CUTS);
    	try {
    		for(String line : cuts)
    		{
    			// "100_200" binds Barcode1 100 and Barcode2 200, the same shape that getAllCuts
    			// produces.
    			String[] bcrds = line.split("_");
    			ih.prepareForInsert();
    		
    			ih.bind(2, bcrds[0]);
    			ih.bind(3, bcrds[1]);
    		
    			ih.execute();
    		}
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    		ih.close();
    	}
    	
    	try
    	{
    		// Rebuilds the index as unique on Barcode1; if the loaded rows repeat a Barcode1
    		// value, the statement throws, the catch swallows the error, and the table is left
    		// without this index.
    		db.execSQL("CREATE UNIQUE INDEX Barcode_index3 ON " + TABLE_CUTS +"(" + KEY_BARCODE_1 + ")");
    	}
    	catch(Exception e)
    	{}
    }
    
	// Fast bulk mark insert
    public void insertScanData(ArrayList<MarkRecord> marks)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	try
    	{
    		db.execSQL("DROP INDEX " + "Barcode_index");
    	}
    	catch(Exception e)
    	{}
    	
    	db.beginTransaction();
    	InsertHelper ih = new InsertHelper(db, TABLE_SCANDATA);
    	for(MarkRecord mark : marks)
    	{
    		ih.prepareForInsert();
    		
    		// Indexes 2 to 14 follow the ScanData column order in onCreate, ATNID through Weight,
    		// with Id at 1 left to AUTOINCREMENT.
    		ih.bind(2, mark.getMarkId());
    		ih.bind(3, mark.getStatus());
    		ih.bind(4, mark.getPixelX());
    		ih.bind(5, mark.getPixelY());
    		ih.bind(6, mark.getTypeId());
    		ih.bind(7, mark.getUserId());
    		ih.bind(8, mark.getSerialNo());
    		ih.bind(9, mark.getSealNo());
    		ih.bind(10, mark.getCreatorId());
    		ih.bind(11, mark.getPlotId());
    		ih.bind(12, mark.getTimestamp());
    		ih.bind(13, mark.getTimestampW());
    		ih.bind(14, mark.getWeight());
    		
    		ih.execute();
    	}
    	db.setTransactionSuccessful();
    	db.endTransaction();
    	
    	try
    	{
    		// Unique on ATNID, so a batch that holds the same mark id twice leaves the table
    		// without this index once the exception is swallowed.
    		db.execSQL("CREATE UNIQUE INDEX Barcode_index ON " + TABLE_SCANDATA +"(" + KEY_ATNID + ")");
    	}
    	catch(Exception e)
    	{}
    	
    	ih.close();
    }
    
    // Fast bulk mark elevation import
    public void insertElevations(ArrayList<MarkRecord> marks)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	try
    	{
    		db.execSQL("DROP INDEX " + "Elevation_index");
    	}
    	catch(Exception e)
    	{}
    	
    	db.beginTransaction();
    	InsertHelper ih = new InsertHelper(db, ELEVATION_TABLE);
    	for(MarkRecord mark : marks)
    	{
    		ih.prepareForInsert();
    		
    		// Binds the mark id into Barcode and the elevation id into PLOTID, the column that
    		// loadElevation reads back into setElevationId.
    		ih.bind(2, mark.getMarkId());
    		ih.bind(3, mark.getElevationId());
    		ih.bind(4, mark.getElevationX());
    		ih.bind(5, mark.getElevationY());
    		
    		ih.execute();
    	}
    	db.setTransactionSuccessful();
    	db.endTransaction();

    	try
    	{
    		// Unique on Barcode, matching the one-row-per-barcode rule that saveElevation keeps
    		// through its update path.
    		db.execSQL("CREATE UNIQUE INDEX Elevation_index ON " + ELEVATION_TABLE +"(" + e_KEY_BARCODE + ")");
    	}
    	catch(Exception e)
    	{}
    	
    	ih.close();
    }
    
    
    
	// Function to reset scans to ready
	public String resetScanStatus(int userid, String timestamp, String plot)
	{	
		// Example: userid 3, plot "A" and timestamp "T" build "PlotID = 'A' AND UserID = '3' AND
		// Status = 2 AND Timestamp > 'T'"; a plot of "None" or empty drops the plot filter, and a
		// negative userid drops the user filter.
		String whereClause = "";
		
		if (!plot.equals("None") && !plot.equals("")) whereClause += KEY_PLOT + " = " + quoteSql(plot) + " AND ";
		if (userid > -1) whereClause += KEY_USER + " = '" + userid + "' AND ";
		// Timestamp is a TEXT column compared with a quoted string, so "later" means later in
		// string order.
		whereClause += " " + KEY_STATUS + " = 2 AND " + KEY_TIME + " > " + quoteSql(timestamp);
		
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, 1); 
		
		// Turns matching sent rows back into new ones (status 1) so that getNewScans returns them
		// again; the method returns the where clause, not a row count.
		db.update(TABLE_SCANDATA, values, whereClause, null);
		
		return whereClause;
	}
	
	public int countPending()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Pending covers both new (1) and sent (2) rows.
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_SCANDATA + " WHERE " + KEY_STATUS + " = 1 OR " + KEY_STATUS + " = 2";
        
        Cursor cursor = db.rawQuery(countQuery, null);
        // COUNT(*) always yields exactly one row, so moveToFirst always lands on a value, which is
        // zero when nothing matches.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
	
	public int countNew()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_SCANDATA + " WHERE " + KEY_STATUS + " = 1";
        
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
    
	// Function to wipe tables
	public void clearAll()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Each table is emptied in its own try block, so a failure on one table still lets the
		// later ones be cleared; the tables and their schema remain.
		try
		{
			db.delete(TABLE_SCANDATA, null, null);
		}
		catch(Exception e)
		{}

		try
		{
			db.delete(TABLE_CUTS, null, null);
		}
		catch(Exception e)
		{}
		
		try
		{
			db.delete(TABLE_ASSET_CUTS, null, null);
		}
		catch(Exception e)
		{}
		
		try
		{
			db.delete(TABLE_ADDITIONAL_INFO, null, null);
		}
		catch(Exception e)
		{}
		
		try
		{
			db.delete(ELEVATION_TABLE, null, null);
		}
		catch(Exception e)
		{}
	}
    

	//  Define additional data fields
	private static final String TABLE_ADDITIONAL_INFO = "AdditionalInfo";

    /**
     * "Id" is the first column of every table in onCreate, which is why cursor reads elsewhere
     * start their data at index 1.
     */
    private static final String KEY_ID = "Id";	
    private static final String KEY_AI_BARCODE = "Barcode";
    private static final String KEY_AI_TITLE = "DataTitle";
    private static final String KEY_AI_VALUE = "DataValue";

    
	//  Define scan fields
	final String TABLE_SCANDATA = "ScanData";

    public static final String KEY_ATNID = "ATNID";
    private static final String KEY_STATUS = "Status";
    private static final String KEY_X = "X";
    private static final String KEY_Y = "Y";
    private static final String KEY_TYPE = "TypeID";
    private static final String KEY_USER = "UserID";
    private static final String KEY_SERIAL = "SerialNo";
    private static final String KEY_SEAL = "SealNo";
    private static final String KEY_CREATOR = "CreatorID";
    private static final String KEY_PLOT = "PlotID";
    private static final String KEY_TIME = "Timestamp";
    private static final String KEY_TIME_W = "Timestamp_W";
    private static final String KEY_WEIGHT = "Weight";
    
    // Cut barcode fields
    private static final String TABLE_CUTS = "Cuts_Table";
    
    private static final String KEY_BARCODE_1 = "Barcode1";
    private static final String KEY_BARCODE_2 = "Barcode2";
    
    // asset cut relationshop fields
    private static final String  TABLE_ASSET_CUTS = "AssetCutTable";
    private static final String KEY_ASSET = "Asset";
    private static final String KEY_CUT = "Cut";
    
	// elevation table
    private static final String ELEVATION_TABLE = "ATN_Elevation";
    
    /**
     * Elevation rows are keyed by the same integer mark id that ScanData keeps in ATNID; PLOTID
     * holds what MarkRecord calls the elevation id.
     */
    private static final String e_KEY_BARCODE = "Barcode";
    private static final String e_KEY_PLOTID = "PLOTID";
    private static final String e_KEY_X = "X";
    private static final String e_KEY_Y = "Y";
    
    
    
    
    

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        // This column order fixes the cursor indexes in getScanData and getNewScans and the
        // InsertHelper indexes in insertScanData; adding or moving a column shifts all of them.
        String CREATE_BARCODE_TABLE = "CREATE TABLE " + TABLE_SCANDATA + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + KEY_ATNID + " INTEGER,"
                + KEY_STATUS + " INTEGER,"+ KEY_X + " INTEGER," + KEY_Y + " INTEGER," + KEY_TYPE + " INTEGER,"
                + KEY_USER + " INTEGER," + KEY_SERIAL + " TEXT," + KEY_SEAL + " TEXT," + KEY_CREATOR + " INTEGER," + KEY_PLOT + " TEXT,"
                + KEY_TIME + " TEXT," + KEY_TIME_W + " TEXT," + KEY_WEIGHT + " REAL)";
        db.execSQL(CREATE_BARCODE_TABLE);
        
        String CREATE_CUTS_TABLE = "CREATE TABLE " + TABLE_CUTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + KEY_BARCODE_1 + " INTEGER,"
                + KEY_BARCODE_2 + " INTEGER " +")";
        db.execSQL(CREATE_CUTS_TABLE);
	
        String CREATE_ASSETCUTS_TABLE = "CREATE TABLE " + TABLE_ASSET_CUTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"  + KEY_ASSET + " INTEGER,"
                + KEY_CUT + " INTEGER)";
        db.execSQL(CREATE_ASSETCUTS_TABLE);
        
        String CREATE_AI_TABLE = "CREATE TABLE " + TABLE_ADDITIONAL_INFO + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"  + KEY_AI_BARCODE + " INTEGER,"
                + KEY_AI_TITLE + " TEXT," + KEY_AI_VALUE + " TEXT)";
        db.execSQL(CREATE_AI_TABLE);
        
        String CREATE_ELEVATION_TABLE = "CREATE TABLE " + ELEVATION_TABLE + "("+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"  + e_KEY_BARCODE + " INTEGER,"
                								  + e_KEY_PLOTID + " TEXT," + e_KEY_X + " INTEGER," +  e_KEY_Y + " INTEGER)";
        db.execSQL(CREATE_ELEVATION_TABLE);
    }
    
	// Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Any version change discards every stored scan, cut, link, note and elevation before the
        // tables are recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCANDATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CUTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSET_CUTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDITIONAL_INFO);
        db.execSQL("DROP TABLE IF EXISTS " + ELEVATION_TABLE);
        onCreate(db);
    }

   
    

    // Get all cut pairs
    public ArrayList<String> getAllCuts() 
    {
    	ArrayList<String> cuts = new ArrayList<String>();
    	
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_CUTS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() >= 1) 
        {
            while (cursor.moveToNext()) 
            {
                // Example: row (100, 200) becomes "100_200"; a row whose Barcode2 is above 9999999
                // or below -1 is skipped, while -1 itself passes.
                int b = cursor.getInt(2);
                
                // if barcodes are valid add to list
                if(b <= 9999999 && b >= -1) cuts.add(cursor.getInt(1)+"_"+cursor.getInt(2));
            }
        }
        cursor.close();
        return cuts;
    }
    
    // Count cut relationship records
    public int countAssetCuts()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts by loading every row and reading the cursor's size rather than by asking for
        // COUNT(*).
        String countQuery = "SELECT  * FROM " + TABLE_ASSET_CUTS;
        
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    
    
    // Get all cuts linked to an asset
    public ArrayList<Integer> getCutsForAsset(int asset)
    {
    	ArrayList<Integer> cuts = new ArrayList<Integer>();
    	
    	SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + KEY_CUT + 
        		" FROM " + TABLE_ASSET_CUTS + " WHERE " + KEY_ASSET + " = " + asset;
        // An asset with no links gives an empty list; ids come back in whatever order SQLite
        // returns them.
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() >= 1) 
        {
            while (cursor.moveToNext()) 
            {
            	cuts.add(cursor.getInt(0));
            }
        }
        cursor.close();
        return cuts;
    }
    
    
    // Mark data functions
    
    // Get a recorded mark's record
    public MarkRecord getScanData(int barcode)
    {
    	// With no matching row, this default-constructed record is what gets returned, still
    	// passed through loadElevation, so callers get an object rather than null.
    	MarkRecord barcodeData = new MarkRecord();
        SQLiteDatabase db = this.getReadableDatabase();
        
        String selectQuery = "SELECT * FROM " + TABLE_SCANDATA + " WHERE " + KEY_ATNID + " = " + barcode;
        
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() >= 1) 
        {
        	cursor.moveToFirst();
        	// Cursor indexes 1 to 13 are ATNID through Weight in onCreate order, and the
        	// constructor arguments follow that same order.
        	barcodeData = new MarkRecord(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
        							     cursor.getInt(4), cursor.getInt(5), cursor.getInt(6),
        							     cursor.getString(7), cursor.getString(8), cursor.getInt(9),
        							     cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getFloat(13));
        }
        cursor.close();
        
        barcodeData = loadElevation(barcodeData);
        
        return barcodeData;
    }
    
    // Function to get the corresponding asset barcode for a cut (if any)
    public int getAssetForCut(int cut)
    {
    	// -2 means no link; when several rows hold this cut, the first row the query returns wins.
    	int asset = -2;
    	
    	database = this.getReadableDatabase();
    	Cursor cursor = database.rawQuery("SELECT "+KEY_ASSET+" FROM " + TABLE_ASSET_CUTS + " WHERE " + KEY_CUT + " = " + cut, null);
        if (cursor != null && cursor.getCount() >= 1) 
        {
        	cursor.moveToFirst();
        	asset = cursor.getInt(0);
        }
        cursor.close();
        return asset;
    }
    
    public String getElevation(int barcode)
    {
    	String result = "";
    	
    	SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + ELEVATION_TABLE +
                " WHERE " + e_KEY_BARCODE + " = " + barcode;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() >= 1) 
        {
            while (cursor.moveToNext()) 
            {
                // Example: PLOTID "P1", X 10 and Y 20 give "P1_&_&_&_10_20"; when several rows
                // match, each one overwrites the last, so the final row wins.
                result = cursor.getString(2) + "_&_&_&_" + cursor.getString(3) + "_" + cursor.getString(4);
            }
        }
        cursor.close();
        return result;
    }
    
    public int getPairedBarcode(int barcode)
    {
    	// -2 means no partner. Example: with stored pair (100, 200), a query for 100 returns 200
    	// and a query for 200 returns 100; only the first matching row is read.
    	int paired = -2;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_CUTS +
                " WHERE " + KEY_BARCODE_1 + "=" + barcode + " OR " + KEY_BARCODE_2 + "=" + barcode ;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() >= 1) 
        {
        	cursor.moveToFirst();
        	int a = cursor.getInt(1);
        	int b = cursor.getInt(2);
        	if (a == barcode)
        	{
        		// A pair whose two members are equal is treated as having no partner.
        		if (b != barcode) paired = b;
        		else paired = -2;
        	}
        	else paired = a;
        }
        cursor.close();
        return paired;
    }
    
    // Get all data for marks not yet exported
    public ArrayList<MarkRecord> getNewScans()
    {
    	ArrayList<MarkRecord> scans = new ArrayList<MarkRecord>();
        SQLiteDatabase db = this.getReadableDatabase();
        
        String selectQuery = "SELECT * FROM " + TABLE_SCANDATA + " WHERE " + KEY_STATUS + " = 1";
        
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() >= 1) 
        {
        	cursor.moveToFirst();
        	// The loop adds every row except the last, and the add after the loop covers the last
        	// one. Example: with 3 rows, rows 1 and 2 are added here and row 3 below; with 1 row
        	// the loop body never runs.
        	while(!cursor.isLast())
        	{
        		scans.add(new MarkRecord(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
					     cursor.getInt(4), cursor.getInt(5), cursor.getInt(6),
					     cursor.getString(7), cursor.getString(8), cursor.getInt(9),
					     cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getFloat(13)));
        		cursor.moveToNext();
        	}
        	scans.add(new MarkRecord(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
				     cursor.getInt(4), cursor.getInt(5), cursor.getInt(6),
				     cursor.getString(7), cursor.getString(8), cursor.getInt(9),
				     cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getFloat(13)));
        }
        cursor.close();
        return scans;
    }
    
    
    // Function to set marks from new to queued as they are exported
    public int markNewAsSent()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(KEY_STATUS, 2); 
        // Returns how many rows moved from new to sent.
        return db.update(TABLE_SCANDATA, values, KEY_STATUS + " = 1", null);
    }
    
    
    
    // Function to load elevation data for a specific mark record from the database 
    public MarkRecord loadElevation(MarkRecord mark)
    {
    	SQLiteDatabase db = this.getReadableDatabase();
        
        String selectQuery = "SELECT * FROM " + ELEVATION_TABLE + " WHERE " + e_KEY_BARCODE + " = " + mark.getMarkId();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor != null && cursor.getCount() >= 1) 
        {
        	cursor.moveToFirst();
        	// Only the first matching row is read; with no row, the record's elevation fields keep
        	// whatever values they already had.
        	mark.setElevationId(cursor.getString(2));
        	mark.setElevationX(cursor.getInt(3));
        	mark.setElevationY(cursor.getInt(4));
        }
        cursor.close();
        
        return mark;
    }

    public void removeAdditionalInfo(int barcode, String title,
			String value) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	// Deletes every row that matches all three values exactly, the same match
    	// hasAdditionalInfo uses, so it undoes addAdditionalInfo.
    	db.execSQL("DELETE FROM " + TABLE_ADDITIONAL_INFO + " WHERE " + KEY_AI_BARCODE + " = " + barcode + " AND " +
    			KEY_AI_TITLE + " = " + quoteSql(title) + " AND " + KEY_AI_VALUE + " = " + quoteSql(value));
	}

    // Get additional info for certain barcodes
    public ArrayList<String> getAdditionalInfo(int barcode) 
    {
    	ArrayList<String> customData = new ArrayList<String>();
    	
        SQLiteDatabase db = this.getReadableDatabase();
        
        String selectQuery = "SELECT * FROM " + TABLE_ADDITIONAL_INFO + " WHERE " + KEY_AI_BARCODE + " = " + barcode;
        
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor != null && cursor.getCount() >= 1) 
        {
            while (cursor.moveToNext()) 
            {
                // Example: title "Grade" and value "A" give "Grade_&_&_&_A", the same separator
                // getElevation uses.
                customData.add(cursor.getString(2) + "_&_&_&_" + cursor.getString(3));
            }
        }
        cursor.close();
        return customData;
    }
}
