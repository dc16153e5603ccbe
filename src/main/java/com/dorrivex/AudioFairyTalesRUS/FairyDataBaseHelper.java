/*
 * Keeps a prepackaged SQLite database, shipped as a raw resource, in the app's cache folder and
 * hands out one shared connection to it. openDataBase calls createDataBase, which finds the folder
 * with getDBPath and tests the file with checkDataBase. Only when the file can't be opened does it
 * delete matching files with eraseFiles and copy the resource in.
 */
package com.dorrivex.AudioFairyTalesRUS;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FairyDataBaseHelper extends SQLiteOpenHelper {
	private final Context myContext;
	/**
	 * Filled lazily by getDBPath on first use; it ends in a slash, so the file name is appended
	 * directly.
	 */
	private String DB_PATH = "";
	private static final String FAIRY_DBNAME = "fairytales.db110"; 
	private SQLiteDatabase myDataBase; 

	public FairyDataBaseHelper(Context context) {
		super(context, FAIRY_DBNAME, null, 1);
		this.myContext = context;
	}

@Override 
	public void onCreate(SQLiteDatabase db)
	{
  }

  @Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
  
  public void createDataBase() {
	  if(DB_PATH.equals("")) DB_PATH = getDBPath();
	  boolean dbExist = checkDataBase();
	  if(!dbExist) {
		  eraseFiles(new File(DB_PATH));
		  this.getReadableDatabase();
		  this.close();
		  try {
			copyFromRawResource();
		} catch (IOException e) {
			// A failed copy is logged and its partial file deleted, so that the next start copies
			// again. openDataBase then returns null because the file can't be opened.
			Log.w("CopyDB","Error copying database!");
			new File(DB_PATH, FAIRY_DBNAME).delete();
		}
	  }
}
  
public String getDBPath(){
	  String databasePath="";
	  // Prefers the external cache folder and falls back to the internal one when that is null;
	  // mkdirs makes sure the databases subfolder exists.
	  File externalCacheDir = myContext.getExternalCacheDir();
	  if(externalCacheDir == null) {
		databasePath = myContext.getCacheDir().toString() + "/databases/";
	  } else {
		databasePath = externalCacheDir + "/databases/";
	  }
	  (new File(databasePath)).mkdirs();
	  return databasePath;
  }
  
  public boolean checkDataBase() {
	  if(DB_PATH.equals("")) DB_PATH = getDBPath();
  	  SQLiteDatabase checkDB = null;

  	  try{
  		  // Opening read-only succeeds only if the file exists and is a readable database, so a
  		  // missing or corrupt copy both count as absent.
  		  checkDB = SQLiteDatabase.openDatabase(DB_PATH + FAIRY_DBNAME,
  				null,
    			SQLiteDatabase.OPEN_READONLY);
    	  } catch(SQLiteException e){
    		   Log.w("CheckDB","Check DB Failed!");
    	}

  	  if(checkDB != null){
    		  checkDB.close();
   	  }
  	  return checkDB != null;
    }

  private void copyFromRawResource() throws IOException {
  	InputStream myInputStream = myContext.getResources().openRawResource(R.raw.fairytales);
	  File dbFile = new File(DB_PATH, FAIRY_DBNAME);
	  FileOutputStream myOutput;
	  try {
		myOutput = new FileOutputStream(dbFile.getAbsolutePath());
	} catch (IOException e) {
		// The input stream is closed here because the finally below is not reached when the output
		// can't be created.
		myInputStream.close();
		throw e;
	}
	  byte[] buffer = new byte[1024];
	  int length;
	  try {
		// Copies in 1024-byte chunks until read returns no more bytes.
		while ((length = myInputStream.read(buffer)) > 0)
		{
			myOutput.write(buffer, 0, length);
		}
	} finally {
		myInputStream.close();
		myOutput.close();
	}
  }

  public SQLiteDatabase openDataBase() throws SQLException {
	  // The connection is opened once and cached; later calls return the same object without
	  // checking the file again.
	  if(myDataBase == null){ 
		  createDataBase(); 
		  try { 
			  myDataBase = SQLiteDatabase.openDatabase(DB_PATH + FAIRY_DBNAME, 
					  null,
					  SQLiteDatabase.OPEN_READWRITE);
		  } catch(SQLiteException ignore) {
			  Log.w("my_debug","OpenDB Filed!");
		  } 
	  } 
	  return myDataBase; 
  }
  
  /**
   * Recurses only into entries whose name contains "fairytales.db", so other files in the folder
   * stay; a plain file passed in is deleted directly.
   */
  void eraseFiles(File file) {
	    if (file.isDirectory()) {
	      String[] names = file.list();
	      if (names != null)
	        for (String fi : names)
	          if(fi.contains("fairytales.db")) eraseFiles(new File(file, fi));
	    }
	    if (!file.isDirectory()) file.delete();
	}

  @Override
public synchronized void close() 
  {
  	    if(myDataBase != null) myDataBase.close();
  	    super.close();
  }
}
