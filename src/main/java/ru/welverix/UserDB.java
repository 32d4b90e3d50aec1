/*
 * Stores nicks keyed by a long hash and comments keyed by an integer number in a local SQLite
 * database, creating both tables through the upgrade path. Each query is a lazily compiled
 * statement reused across calls. Bind values are set on that shared statement just before it runs,
 * so calls on one instance must not overlap. Nick methods first run a count query to choose
 * between update and insert, or between a value and null. close releases the compiled statements
 * before closing the database.
 */
package ru.welverix;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * Helper over welverix.db with two tables: tango holds nicks keyed by Hash, kanji holds comments
 * keyed by Nomer.
 */
public class UserDB extends SQLiteOpenHelper {
	/**
	 * Bumping this runs onUpgrade from the stored version; version 1 created only tango, version 2
	 * adds kanji.
	 */
	private final static int SCHEMA_VER = 2; 
	
	private static class CursorFactory implements SQLiteDatabase.CursorFactory {
		public Cursor newCursor(SQLiteDatabase db,
                SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
			return new SQLiteCursor(db, masterQuery, editTable, query);
		}
	}
	
	/**
	 * Every statement compiled by CStmt is added here so close can release it.
	 */
	private ArrayList<SQLiteStatement> m_StmtCache = new ArrayList<SQLiteStatement>();
	
	private CStmt m_CheckNick = new CStmt("select count(*) from tango where Hash=?");
	private CStmt m_SaveNick = new CStmt("update tango set Nick=? where Hash=?");
	private CStmt m_AddNick = new CStmt("insert into tango(Nick, Hash) values(?, ?)");
	private CStmt m_GetNick = new CStmt("select Nick from tango where Hash=?");
	private CStmt m_GetNickCount = new CStmt("select count(*) from tango");

	private CStmt m_CheckComment = new CStmt("select count(*) from kanji where Nomer=?");
	private CStmt m_SaveComment = new CStmt("update kanji set Comment=? where Nomer=?");
	private CStmt m_AddComment = new CStmt("insert into kanji(Comment, Nomer) values(?, ?)");
	private CStmt m_GetComment = new CStmt("select Comment from kanji where Nomer=?");
	private CStmt m_DeleteComment = new CStmt("delete from kanji where Nomer=?");
	
	public UserDB(Context context) {
		super(context, "welverix.db", new CursorFactory(), SCHEMA_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh database is treated as an upgrade from version 0, so every CREATE step in
		// onUpgrade runs once.
		onUpgrade(db, 0, SCHEMA_VER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int prevVer, int newVer) {
		// Each step checks the old version, so upgrading from 1 to 2 only creates kanji.
		if(prevVer < 1) {
			db.execSQL("CREATE TABLE tango(Hash INT(8) PRIMARY KEY, Nick VARCHAR)");
		}
		if(prevVer < 2) {
			db.execSQL("CREATE TABLE kanji(Nomer INT(2) PRIMARY KEY, Comment VARCHAR)");
		}
	}
	
	SQLiteDatabase DB() {
		return this.getWritableDatabase();
	}

	// Statement compiled lazily on first use and closed together with the helper
	private class CStmt {
		private String m_SQL;
		private SQLiteStatement m_Stmt = null;
		
		public CStmt(String SQL) {
			m_SQL = SQL;
		}

		/**
		 * Compiles against the writable database on first call; the SQL text is then dropped
		 * because the compiled statement is kept for reuse.
		 */
		private SQLiteStatement getStatement() {
			if(m_Stmt == null) {
				m_Stmt = DB().compileStatement(m_SQL);
				m_SQL = null;
				m_StmtCache.add(m_Stmt);
			}
			return m_Stmt;
		}
		
		public void execute() {
			getStatement().execute();
		}
		
		public void bindString(int pos, String s) {
			getStatement().bindString(pos, s);
		}
		
		public void bindLong(int pos, long l) {
			getStatement().bindLong(pos, l);
		}
		
		public long simpleQueryForLong() {
			return getStatement().simpleQueryForLong();
		}
		
		public int simpleQueryForInt() {
			return (int)getStatement().simpleQueryForLong();
		}
		
		public String simpleQueryForString() {
			return getStatement().simpleQueryForString();
		}
	}
	
	@Override
	public void close() {
		for(SQLiteStatement s : m_StmtCache)
			s.close();
		super.close();
	}
	
	public void SetNick(long hash, String nick) {
		m_CheckNick.bindLong(1, hash);
		CStmt stmt;
		// A positive count means the hash already has a row, so the update is used; both
		// statements bind nick first and hash second, so one binding sequence serves either.
		if(m_CheckNick.simpleQueryForLong() > 0)
			stmt = m_SaveNick; else
			stmt = m_AddNick;
		
		stmt.bindString(1, nick);
		stmt.bindLong(2, hash);
		stmt.execute();
	}
	
	public String GetNick(long hash) {
		m_CheckNick.bindLong(1, hash);
		if(m_CheckNick.simpleQueryForLong() > 0) {
			m_GetNick.bindLong(1, hash);
			return m_GetNick.simpleQueryForString();
		}
		
		return null;
	}
	
	public GroupFile.HashNick[] GetAllNicks() {
		// The array size comes from a separate count query taken before the cursor is opened.
		GroupFile.HashNick[] res = new GroupFile.HashNick[m_GetNickCount.simpleQueryForInt()];
		
		Cursor cr = DB().query("tango", new String[]{"Hash", "Nick"}, null, null, null, null, null);
		// On an empty table the cursor is already after the last row, so the loop never runs and
		// an empty array is returned.
		cr.moveToFirst();
		int i = 0;
		while(!cr.isAfterLast()) {
			res[i++] = new GroupFile.HashNick(cr.getLong(0), cr.getString(1));
			cr.moveToNext();
		}
		cr.close();
		
		return res;
	}
	
	public String GetComment(int Nomer) {
		m_CheckComment.bindLong(1, Nomer);
		if(m_CheckComment.simpleQueryForLong() > 0) {
			m_GetComment.bindLong(1, Nomer);
			return m_GetComment.simpleQueryForString();
		}
		
		return null;
	}
	
	/**
	 * UpdateComment changes nothing if Nomer has no row, and AddComment fails on an existing Nomer
	 * because it is the primary key; unlike SetNick, the caller must choose which to call.
	 */
	public void UpdateComment(int Nomer, String Comment) {
		m_SaveComment.bindString(1, Comment);
		m_SaveComment.bindLong(2, Nomer);
		m_SaveComment.execute();
	}
	
	public void AddComment(int Nomer, String Comment) {
		m_AddComment.bindString(1, Comment);
		m_AddComment.bindLong(2, Nomer);
		m_AddComment.execute();
	}
	
	public void DeleteComment(int Nomer) {
		m_DeleteComment.bindLong(1, Nomer);
		m_DeleteComment.execute();
	}
}
