/*
 * Stores phone contacts in one local SQLite table and turns its rows into MyDataModel objects and
 * back. Writes look a contact up by phone number: they update the matching rows and insert a new
 * row only when nothing matched. insertRecord also prunes every row whose number is absent from
 * the batch, so the table ends up holding the latest contact list. Reads order rows by STATUS
 * descending, then NAME ascending, and return all rows, a page by offset and limit, a page that
 * skips given QB_ID values, or a name search. Most methods reassign the shared database field, and
 * deleteNumber closes it.
 */
package com.app.sesh.ContactsDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.app.sesh.utils.MyDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper runs onCreate when the database file is first made, and onUpgrade when
 * DATABASE_VERSION is higher than the version stored in that file.
 */
public class ContactsDBHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "CONTACT";
    public static final String DATABASE_NAME = "Sesh.db";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_USER_SESH_NAME = "SESH_NAME";
    public static final String COLUMN_PHONE = "PHONE";
    public static final String COLUMN_USER_ID = "USER_ID";
    public static final String COLUMN_QB_ID = "QB_ID";
    public static final String COLUMN_IMAGE = "IMAGE";
    public static final String TOKEN = "token";
    public static final String COLUMN_STATUS = "STATUS";
    /**
     * Connection shared by most methods. getRowCount assigns it before the paging queries use it.
     * After deleteNumber closes it, the name search and QB_ID lookup open it again.
     */
    private SQLiteDatabase database;
    // Database creation statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "( " + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_NAME + " varchar ,"
            + COLUMN_USER_SESH_NAME + " varchar ,"
            + COLUMN_PHONE + " varchar ,"
            + COLUMN_USER_ID + " varchar ,"
            + COLUMN_QB_ID + " varchar ,"
            + COLUMN_IMAGE + " varchar ,"
            + TOKEN + " varchar ,"
            + COLUMN_STATUS + " integer "
            + ");";
    /**
     * Raising this value runs onUpgrade, which drops every stored contact.
     */
    private static final int DATABASE_VERSION = 1;

    public ContactsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("heredb", "heredb");

        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is migrated. The old table and all its rows are dropped, then onCreate builds an
        // empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Syncs the table to the given list inside one transaction. Example: the table holds numbers A
     * and B and the batch holds B and C. B is updated, C is inserted and A is deleted. An empty
     * list leaves phone_numbers empty, so deleteUsers gets "NOT IN ()", which SQLite treats as
     * true for every row, and the table is cleared.
     */
    public void insertRecord(List<MyDataModel> dataModels) {
        SQLiteDatabase database = getWritableDatabase();
        ArrayList<String> phone_numbers = new ArrayList<>();

        try {
            database.beginTransaction();
            for (int i = 0; i < dataModels.size(); i++) {
                phone_numbers.add(dataModels.get(i).getNumber());

                ContentValues contentValues = new ContentValues();
                String selectionClause = COLUMN_PHONE + " =?";
                String[] selectionArgs = {dataModels.get(i).getNumber()};

                contentValues.put(COLUMN_NAME, dataModels.get(i).getName());
                contentValues.put(COLUMN_USER_SESH_NAME, dataModels.get(i).getAppname());
                contentValues.put(COLUMN_PHONE, dataModels.get(i).getNumber());
                // Both USER_ID and QB_ID receive the same getQbid() value.
                contentValues.put(COLUMN_USER_ID, dataModels.get(i).getQbid());
                contentValues.put(COLUMN_QB_ID, dataModels.get(i).getQbid());
                contentValues.put(COLUMN_IMAGE, dataModels.get(i).getImage());
                contentValues.put(TOKEN, dataModels.get(i).getToken());
                contentValues.put(COLUMN_STATUS, dataModels.get(i).getIsRegistered());
                // update returns how many rows changed. If the same number is stored in several
                // rows, all of them are overwritten.
                int count = database.update(TABLE_NAME, contentValues, selectionClause, selectionArgs);
                // Nothing matched this number, so the contact is new and gets its own row.
                if (count < 1) {
                    database.insert(TABLE_NAME, null, contentValues);
                }
            }
            // SQLiteOpenHelper hands deleteUsers the same connection, so the pruning happens
            // inside this transaction. It is undone together with the writes if the transaction is
            // not marked successful.
            deleteUsers(phone_numbers);
            Log.e("Saved contacts ", "size: " + dataModels.size());
            // endTransaction commits only when this line was reached. An SQLiteException thrown
            // earlier rolls back every update, insert and delete from this batch.
            database.setTransactionSuccessful();

        } catch (SQLiteException e) {
            Log.e("SQLiteException", e.toString());
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Returns true when at least one row has exactly this PHONE value. Any exception is logged and
     * the method reports false.
     */
    public boolean findRecord(String number) {

        try {
            SQLiteDatabase database = getWritableDatabase();

            String selectionClause = COLUMN_PHONE + "=?";
            String[] selectionArgs = {number};

            Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_PHONE}, selectionClause, selectionArgs, null, null, null, null);
            boolean found = cursor != null && cursor.getCount() >= 1;
            if (cursor != null)
                cursor.close();
            return found;

        } catch (Exception e) {
            Log.e("findRecord", "findRecord: ", e);
        }

        return false;
    }

    /**
     * Same update-then-insert for a single contact, with no pruning of other rows.
     */
    public void insertOrUpdateUser(MyDataModel dataModel) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Non-exclusive mode starts an IMMEDIATE transaction, so in write-ahead-log mode other
            // connections can still read while it runs.
            db.beginTransactionNonExclusive();
            String selectionClause = COLUMN_PHONE + " =?";
            ContentValues contentValues = new ContentValues();

            contentValues.put(COLUMN_NAME, dataModel.getName());
            contentValues.put(COLUMN_USER_SESH_NAME, dataModel.getAppname());
            contentValues.put(COLUMN_PHONE, dataModel.getNumber());
            contentValues.put(COLUMN_USER_ID, dataModel.getQbid());
            contentValues.put(COLUMN_QB_ID, dataModel.getQbid());
            contentValues.put(COLUMN_IMAGE, dataModel.getImage());
            contentValues.put(TOKEN, dataModel.getToken());
            contentValues.put(COLUMN_STATUS, dataModel.getIsRegistered());

            String[] selectionArgs = {dataModel.getNumber()};

            int updCount = db.update(TABLE_NAME, contentValues, selectionClause, selectionArgs);

            if (updCount < 1) {
                db.insert(TABLE_NAME, null, contentValues);
            }
            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            // The transaction is marked successful here too, so writes that finished before the
            // exception are committed rather than rolled back.
            db.setTransactionSuccessful();
            Log.e("SQLiteException", e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every row but keeps the table and its schema.
     */
    public void clearContactTable() {
        database = getWritableDatabase();
        database.delete(TABLE_NAME, null, null);

    }

    /**
     * Keeps only the rows whose PHONE appears in phoneNumbers and deletes the rest. Any exception
     * is logged and not thrown.
     */
    public void deleteUsers(ArrayList<String> phoneNumbers) {
        try {
            // Quote each number as an SQL string literal so it is compared as text
            ArrayList<String> quotedNumbers = new ArrayList<>();
            for (String number : phoneNumbers) {
                // sqlEscapeString wraps the value in single quotes and doubles any quote inside
                // it, so "12'3" becomes '12''3'. A null entry adds NULL to the list. NOT IN
                // against a list containing NULL is never true, so in that case no row is deleted.
                quotedNumbers.add(number == null ? "NULL" : DatabaseUtils.sqlEscapeString(number));
            }
            String join = TextUtils.join(",", quotedNumbers);
            String clause = "(" + join + ")";
            database = getWritableDatabase();

            // For ["123","456"] the condition becomes PHONE NOT IN ('123','456').
            database.delete(TABLE_NAME, COLUMN_PHONE + " NOT IN " + clause, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ContactsDBHelper", "deleteUsers: error while deleting user number");
        }
    }

    /**
     * Reads every row, with higher STATUS first and ties ordered by name. The cursor starts before
     * the first row, so each moveToNext steps onto the next row.
     */
    public List<MyDataModel> getAllRecords() {
        database = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_STATUS + " DESC" + " , " + COLUMN_NAME + " ASC ;";
        Cursor cursor = database.rawQuery(selectQuery, null);
        List<MyDataModel> dataModelArrayList = new ArrayList<>();
        if (cursor.getCount() > 0) {

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToNext();

                MyDataModel data = new MyDataModel();
                data.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                data.setAppname(cursor.getString(cursor.getColumnIndex(COLUMN_USER_SESH_NAME)));
                data.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
                data.setPhone(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
                // QB_ID is stored as text and parsed here. A row whose QB_ID is not an integer
                // string throws NumberFormatException.
                data.setQbid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_QB_ID))));
                data.setImage(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE)));
                data.setToken(cursor.getString(cursor.getColumnIndex(TOKEN)));
                data.setIsRegistered(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));
                dataModelArrayList.add(data);
            }
        }
        cursor.close();
        return dataModelArrayList;
    }

    /**
     * Returns one page of the same ordering as getAllRecords(). SQLite reads "LIMIT offset,limit"
     * as skip then count, so offset 20 and limit 10 gives the 21st to 30th rows. Returns null when
     * offset is at or past the row count: an empty table with offset 0 gives null, not an empty
     * list.
     */
    public ArrayList<MyDataModel> getAllRecords(int offset, long limit) {
        long rows = getRowCount();
        if (offset < rows) {
            // getRowCount has just assigned the field, so it is not null at this point.
            if (database == null)
                database = getReadableDatabase();
            String selectQuery = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_STATUS + " DESC" + " , " + COLUMN_NAME +
                    " ASC " +
                    " LIMIT " + offset + "," + limit + ";";
            Log.e("Query", selectQuery);
            Cursor cursor = database.rawQuery(selectQuery, null);
            ArrayList<MyDataModel> dataModelArrayList = new ArrayList<>();
            cursor.getCount();
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();

                    MyDataModel data = new MyDataModel();
                    data.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                    data.setAppname(cursor.getString(cursor.getColumnIndex(COLUMN_USER_SESH_NAME)));
                    data.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
                    data.setPhone(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
                    data.setQbid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_QB_ID))));
                    data.setImage(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE)));
                    data.setToken(cursor.getString(cursor.getColumnIndex(TOKEN)));
                    data.setIsRegistered(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));

                    dataModelArrayList.add(data);
                }
            }
            Log.e("Results", String.valueOf(dataModelArrayList));
            Log.e("Results size", String.valueOf(dataModelArrayList.size()));
            cursor.close();
            return dataModelArrayList;
        }
        return null;
    }

    /**
     * Same paging as getAllRecords(int, long), but skips rows whose QB_ID is in the
     * comma-separated userIds. The null return also follows the same rule, measured against the
     * whole table, not the filtered rows.
     */
    public ArrayList<MyDataModel> getNonMemberContacts(int offset, long limit, String userIds) {
        long rows = getRowCount();
        if (offset < rows) {
            if (database == null)
                database = getReadableDatabase();
            // Example: "5, 7" splits to ["5"," 7"], is trimmed to ["5","7"] and produces "QB_ID
            // NOT IN (?,?)". An empty string splits to no values, so the condition becomes "NOT IN
            // ()" and every row passes.
            String[] idArgs = userIds == null ? new String[0] : TextUtils.split(userIds, ",");
            ArrayList<String> placeholders = new ArrayList<>();
            for (int i = 0; i < idArgs.length; i++) {
                idArgs[i] = idArgs[i].trim();
                placeholders.add("?");
            }
            // For a null userIds the condition is "NOT IN (NULL)", which is never true, so the
            // page comes back empty.
            String inList = userIds == null ? "NULL" : TextUtils.join(",", placeholders);
            String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                    COLUMN_QB_ID + " NOT IN" + " (" + inList + ") ORDER BY " + COLUMN_STATUS + " DESC" + " , " + COLUMN_NAME +
                    " ASC " +
                    " LIMIT " + offset + "," + limit + ";";
            Log.e("Query", selectQuery);
            // The ids are bound to the placeholders, so each one is compared as a text value and
            // never parsed as SQL.
            Cursor cursor = database.rawQuery(selectQuery, idArgs);
            ArrayList<MyDataModel> dataModelArrayList = new ArrayList<>();
            cursor.getCount();
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();

                    MyDataModel data = new MyDataModel();
                    data.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                    data.setAppname(cursor.getString(cursor.getColumnIndex(COLUMN_USER_SESH_NAME)));
                    data.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
                    data.setPhone(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
                    data.setQbid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_QB_ID))));
                    data.setImage(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE)));
                    data.setToken(cursor.getString(cursor.getColumnIndex(TOKEN)));
                    data.setIsRegistered(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));

                    dataModelArrayList.add(data);
                }
            }
            Log.e("Results", String.valueOf(dataModelArrayList));
            Log.e("Results size", String.valueOf(dataModelArrayList.size()));
            cursor.close();
            return dataModelArrayList;
        }
        return null;
    }

    /**
     * Returns the rows whose NAME contains query. SQLite LIKE ignores ASCII case by default. '%'
     * or '_' inside query still act as wildcards because they are passed through unchanged. There
     * is no ORDER BY, so row order is not fixed. A null or empty query returns null.
     */
    public List<MyDataModel> getSearchResults(String query) {
        if (!TextUtils.isEmpty(query)) {
            // Reopens the connection if it was never opened or deleteNumber has closed it.
            if (database == null || !database.isOpen())
                database = getReadableDatabase();
            String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_NAME + " LIKE ?;";
            Log.e("Query", selectQuery);
            Cursor cursor = database.rawQuery(selectQuery, new String[]{"%" + query + "%"});
            ArrayList<MyDataModel> dataModelArrayList = new ArrayList<>();
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();

                    MyDataModel data = new MyDataModel();
                    data.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                    data.setAppname(cursor.getString(cursor.getColumnIndex(COLUMN_USER_SESH_NAME)));
                    data.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
                    data.setPhone(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
                    data.setQbid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_QB_ID))));
                    data.setImage(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE)));
                    data.setToken(cursor.getString(cursor.getColumnIndex(TOKEN)));
                    data.setIsRegistered(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));

                    dataModelArrayList.add(data);
                }
            }
            Log.e("Results", String.valueOf(dataModelArrayList));
            Log.e("Results size", String.valueOf(dataModelArrayList.size()));
            cursor.close();
            return dataModelArrayList;
        }
        return null;
    }

    /**
     * Looks up the contact whose QB_ID equals login. Each loop pass replaces data, so when several
     * rows match, the last one read is returned. Returns null when no row matches or login is
     * empty.
     */
    public MyDataModel getUserById(String login) {
        if (!TextUtils.isEmpty(login)) {
            if (database == null || !database.isOpen())
                database = getReadableDatabase();
            String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_QB_ID + " = ?;";
            Log.e("Query", selectQuery);
            Cursor cursor = database.rawQuery(selectQuery, new String[]{login});
            MyDataModel data = null;
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    data = new MyDataModel();
                    data.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                    data.setAppname(cursor.getString(cursor.getColumnIndex(COLUMN_USER_SESH_NAME)));
                    data.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
                    data.setPhone(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
                    data.setQbid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_QB_ID))));
                    data.setImage(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE)));
                    data.setToken(cursor.getString(cursor.getColumnIndex(TOKEN)));
                    data.setIsRegistered(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));
                }
            }
            Log.e("Results", String.valueOf(data));
            cursor.close();
            return data;
        }
        return null;
    }

    /**
     * Deletes every row with this phone number, then closes the shared connection. Later calls
     * reopen it through getReadableDatabase or getWritableDatabase.
     */
    public void deleteNumber(String number) {
        database = getWritableDatabase();
        String query = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_PHONE + " = ?";
        database.execSQL(query, new Object[]{number});
        database.close();
    }

    /**
     * Returns true only when the database file exists and the table holds at least one row. A
     * missing file leaves count at 0 without opening anything.
     */
    public Boolean databaseExist(Context ctx) {
        int count = 0;
        File databaseFile = ctx.getDatabasePath(DATABASE_NAME);
        if (!databaseFile.exists()) {
        } else {
            database = getWritableDatabase();
            Cursor mCursor = database.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
            // COUNT(*) always yields exactly one row, so moving to the first row is enough before
            // reading column 0.
            mCursor.moveToFirst();

            count = mCursor.getInt(0);
            mCursor.close();

        }
        if (count == 0)
            return false;
        return true;
    }

    /**
     * queryNumEntries runs a COUNT(*) on the table. This call also assigns the shared field, which
     * the paging methods then reuse.
     */
    public long getRowCount() {
        database = getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(database, TABLE_NAME);
        return count;
    }
}
