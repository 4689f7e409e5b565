/*
 * Holds one helper per application context through getInstance. The schema is not made by
 * onCreate: createDataBase copies the shipped attendance.db into the app's database path, and
 * checkDataBase tests whether that file exists. update_access_table and create_project_table bring
 * an older copy up to the columns and tables the rest of the code reads. Marks go into access
 * through addAccessLog, come out oldest first through getAccessLogs and are removed by id with
 * deleteAccessLogs. Employees are found by PIN, tag, iris template or id, and are inserted or
 * updated from the server by update_employee.
 */
package com.ixmenia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixmenia.model.Access;
import com.ixmenia.model.Employee;
import com.ixmenia.model.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: a copy of the database shipped in the assets, holding the access
 * (pending marks), employee and project tables.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Name both of the asset and of the file in the app's database directory; createDataBase and
     * the open helper must use the same name.
     */
    private static final String DB_NAME = "attendance.db";
    private static DataBaseHelper instance;
    private final Context myContext;

    private DataBaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        myContext = context;
    }

    public static synchronized DataBaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new helper is built only when the application context differs from the one held, so
        // callers in one process share one helper and its open database.
        if (instance == null || instance.myContext != app) {
            instance = new DataBaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables come with the shipped database that createDataBase copies.
    }

    /**
     * The version passed to the superclass is fixed at 1, so schema changes go through
     * update_access_table and create_project_table instead of here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean checkDataBase() {
        // Only checks that the file exists, not that it holds the expected tables.
        return myContext.getDatabasePath(DB_NAME).exists();
    }

    public void createDataBase() throws IOException {
        File target = myContext.getDatabasePath(DB_NAME);
        // mkdirs creates the databases directory, which may not exist before any database has been
        // opened; without it FileOutputStream fails.
        target.getParentFile().mkdirs();
        InputStream in = myContext.getAssets().open(DB_NAME);
        // FileOutputStream truncates an existing file, so copying over a used database replaces
        // its marks and employees with the shipped contents.
        OutputStream out = new FileOutputStream(target);
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        out.close();
        in.close();
    }

    /** Adds to the access table each column that the marks use and it lacks. */
    public void update_access_table() {
        SQLiteDatabase db = getWritableDatabase();
        // Each pair is a column name and its SQL type with default. Rows stored before a column
        // was added read that default, so older marks report project 0 and position 0,0.
        String[][] columns = {{"project_id", "INTEGER DEFAULT 0"}, {"gps_latitude", "REAL DEFAULT 0"},
                {"gps_longitude", "REAL DEFAULT 0"}, {"photo", "TEXT"}};
        List<String> present = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(access)", null);
        while (c.moveToNext()) {
            present.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        for (String[] column : columns) {
            if (!present.contains(column[0])) {
                db.execSQL("ALTER TABLE access ADD COLUMN " + column[0] + " " + column[1]);
            }
        }
    }

    public void create_project_table() {
        // IF NOT EXISTS lets repeated calls leave an existing table and its rows alone.
        getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS project (id INTEGER PRIMARY KEY, name TEXT)");
    }

    public List<Access> getAccessLogs() {
        return getAccessLogs(-1);
    }

    /** The n oldest pending marks; every one when n is negative. */
    public List<Access> getAccessLogs(int n) {
        List<Access> logs = new ArrayList<>();
        // Ordering by time, then id, keeps marks with equal timestamps in insertion order. n
        // becomes the LIMIT, so n = 20 returns at most twenty rows.
        Cursor c = getReadableDatabase().query("access", null, null, null, null, null,
                "time, id", n < 0 ? null : Integer.toString(n));
        while (c.moveToNext()) {
            Access a = new Access();
            a.id = c.getInt(c.getColumnIndex("id"));
            a.empid = c.getString(c.getColumnIndex("empid"));
            // time holds epoch milliseconds, as addAccessLog writes it.
            a.time = new Timestamp(c.getLong(c.getColumnIndex("time")));
            a.mode = c.getInt(c.getColumnIndex("mode"));
            a.entry = c.getInt(c.getColumnIndex("entry"));
            a.project_id = c.getInt(c.getColumnIndex("project_id"));
            a.gps_latitude = c.getDouble(c.getColumnIndex("gps_latitude"));
            a.gps_longitude = c.getDouble(c.getColumnIndex("gps_longitude"));
            a.photo = c.getString(c.getColumnIndex("photo"));
            logs.add(a);
        }
        c.close();
        return logs;
    }

    public void addAccessLog(Access a) {
        ContentValues v = new ContentValues();
        v.put("empid", a.empid);
        v.put("time", a.time.getTime());
        v.put("mode", a.mode);
        v.put("entry", a.entry);
        v.put("project_id", a.project_id);
        v.put("gps_latitude", a.gps_latitude);
        v.put("gps_longitude", a.gps_longitude);
        v.put("photo", a.photo);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("access", null, v);
        // The employee's entry column is updated after the insert, so the next mark of that
        // employee takes the opposite value.
        ContentValues e = new ContentValues();
        e.put("entry", a.entry);
        db.update("employee", e, "empcompid = ?", new String[]{a.empid});
    }

    public void deleteAccessLogs(List<Access> logs) {
        SQLiteDatabase db = getWritableDatabase();
        for (Access a : logs) {
            // Rows are deleted one id at a time, so only the marks passed in are removed and marks
            // added meanwhile stay.
            db.delete("access", "id = ?", new String[]{Integer.toString(a.id)});
        }
    }

    /**
     * column is concatenated into the SQL and gets only the fixed names from the three lookups
     * below; value is bound. The first row the query returns wins, and no match gives null.
     */
    private String employeeId(String column, String value) {
        Cursor c = getReadableDatabase().query("employee", new String[]{"empcompid"},
                column + " = ?", new String[]{value}, null, null, null);
        String id = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return id;
    }

    public String get_compid_employee_pin(String pin) {
        return employeeId("pin", pin);
    }

    public String get_compid_employee_tagid(String tagid) {
        return employeeId("taguid", tagid);
    }

    public String get_compid_employee_iris(String template) {
        return employeeId("iristemplate", template);
    }

    private List<Employee> employees(String where, String[] args) {
        List<Employee> list = new ArrayList<>();
        // A null where selects every row.
        Cursor c = getReadableDatabase().query("employee", null, where, args, null, null, null);
        while (c.moveToNext()) {
            Employee e = new Employee();
            e.empcompid = c.getString(c.getColumnIndex("empcompid"));
            e.name = c.getString(c.getColumnIndex("name"));
            e.pin = c.getString(c.getColumnIndex("pin"));
            e.taguid = c.getString(c.getColumnIndex("taguid"));
            e.status = c.getInt(c.getColumnIndex("status"));
            e.entry = c.getInt(c.getColumnIndex("entry"));
            e.pinstatus = c.getInt(c.getColumnIndex("pinstatus"));
            e.qrstatus = c.getInt(c.getColumnIndex("qrstatus"));
            e.nfcstatus = c.getInt(c.getColumnIndex("nfcstatus"));
            e.irisstatus = c.getInt(c.getColumnIndex("irisstatus"));
            e.iristemplate = c.getString(c.getColumnIndex("iristemplate"));
            list.add(e);
        }
        c.close();
        return list;
    }

    /** The employee with that id; an Employee with null fields when there is none. */
    public Employee get_employee_compid(String id) {
        // String.valueOf turns a null id into the text "null", so the query runs and finds nothing
        // instead of throwing on a null bind argument.
        List<Employee> list = employees("empcompid = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? new Employee() : list.get(0);
    }

    public List<Employee> getSyncEmployee() {
        // serverstatus 0 marks rows not yet confirmed with the server; update_employee and
        // update_employee_server_status set it to 1.
        return employees("serverstatus = 0", null);
    }

    public void update_employee_server_status(String id) {
        ContentValues v = new ContentValues();
        v.put("serverstatus", 1);
        getWritableDatabase().update("employee", v, "empcompid = ?", new String[]{id});
    }

    public void deleteEmployee() {
        // Only employees marked REMOVE that the server has already confirmed are deleted, so
        // removals still waiting to be sent remain.
        getWritableDatabase().delete("employee", "status = ? AND serverstatus = 1",
                new String[]{Integer.toString(AttendHelper.REMOVE)});
    }

    public void deleteAllEmployees() {
        getWritableDatabase().delete("employee", null, null);
    }

    /** Inserts or updates each employee by id, as the server sent it. */
    public void update_employee(List<Employee> list) {
        SQLiteDatabase db = getWritableDatabase();
        for (Employee e : list) {
            ContentValues v = new ContentValues();
            v.put("name", e.name);
            v.put("pin", e.pin);
            v.put("taguid", e.taguid);
            v.put("status", e.status);
            v.put("pinstatus", e.pinstatus);
            v.put("qrstatus", e.qrstatus);
            v.put("nfcstatus", e.nfcstatus);
            v.put("irisstatus", e.irisstatus);
            v.put("iristemplate", e.iristemplate);
            // Set to 1 because these rows come from the server and need not be sent back.
            v.put("serverstatus", 1);
            // update returns the number of rows changed, and 0 means the id is new, so the row is
            // then inserted with empcompid added. entry is not among the values, so an existing
            // employee keeps its entry or exit state.
            if (db.update("employee", v, "empcompid = ?", new String[]{e.empcompid}) == 0) {
                v.put("empcompid", e.empcompid);
                db.insert("employee", null, v);
            }
        }
    }

    public List<Project> getProjects() {
        List<Project> list = new ArrayList<>();
        // Sorted by name.
        Cursor c = getReadableDatabase().query("project", null, null, null, null, null, "name");
        while (c.moveToNext()) {
            Project p = new Project();
            p.id = c.getInt(c.getColumnIndex("id"));
            p.name = c.getString(c.getColumnIndex("name"));
            list.add(p);
        }
        c.close();
        return list;
    }

    public void update_projects(List<Project> projects) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every project first, so the table mirrors the latest list, and an empty list
        // would leave it empty; GetProjects skips the call in that case.
        db.delete("project", null, null);
        for (Project p : projects) {
            ContentValues v = new ContentValues();
            v.put("id", p.id);
            v.put("name", p.name);
            db.insert("project", null, v);
        }
    }
}
