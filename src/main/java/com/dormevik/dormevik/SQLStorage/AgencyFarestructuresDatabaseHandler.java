/*
 * Persists agencies, fare structures and ticket settings in three tables of the same shape, each
 * row an id and a JSON text, and rebuilds the objects by parsing every row back. Writes, full
 * reads and clear are all synchronized on this instance, so they run one at a time. Adding an
 * agency or fare structure keeps an existing row with the same id, while updateAgency,
 * putFareStructure and addTicketSettings overwrite it.
 */
package com.dormevik.dormevik.SQLStorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormevik.dormevik.AgencyFarestructure.Agency;
import com.dormevik.dormevik.AgencyFarestructure.FareStructure;
import com.dormevik.dormevik.AgencyFarestructure.TicketSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores agencies, fare structures and ticket settings as JSON rows keyed by their ids, so the
 * agency store can be reloaded after a restart.
 */
public class AgencyFarestructuresDatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "agency_farestructures.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_AGENCIES = "agencies";
    private static final String TABLE_FARESTRUCTURES = "farestructures";
    private static final String TABLE_TICKETSETTINGS = "ticketsettings";
    /**
     * One array drives create, upgrade and clear, so a table listed here is handled by all three.
     */
    private static final String[] TABLES = {TABLE_AGENCIES, TABLE_FARESTRUCTURES, TABLE_TICKETSETTINGS};

    /**
     * Kept because Agency.fromJSON takes a context.
     */
    private final Context context;

    public AgencyFarestructuresDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // The id primary key is what lets the conflict mode passed to write decide between
            // keeping and replacing a row.
            db.execSQL("CREATE TABLE " + table + " (id TEXT PRIMARY KEY, json TEXT NOT NULL)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public synchronized void clear() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : TABLES) {
            // Deletes the rows but keeps the tables.
            db.delete(table, null, null);
        }
    }

    public void addAgency(Agency agency) {
        write(TABLE_AGENCIES, agency.getID(), agency.toJSON(), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updateAgency(Agency agency) {
        write(TABLE_AGENCIES, agency.getID(), agency.toJSON(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addFareStructure(FareStructure fareStructure) {
        write(TABLE_FARESTRUCTURES, fareStructure.getComplexID(), fareStructure.getJSON(), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void putFareStructure(FareStructure fareStructure) {
        write(TABLE_FARESTRUCTURES, fareStructure.getComplexID(), fareStructure.getJSON(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addTicketSettings(TicketSettings ticketSettings) {
        // Unlike the other add methods, this replaces a stored row with the same id.
        write(TABLE_TICKETSETTINGS, ticketSettings.getComplexID(), ticketSettings.toJSON(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<Agency> getAllAgencies() {
        List<Agency> result = new ArrayList<>();
        for (String json : readAll(TABLE_AGENCIES)) {
            result.add(Agency.fromJSON(json, context));
        }
        return result;
    }

    public List<FareStructure> getAllFareStructures() {
        List<FareStructure> result = new ArrayList<>();
        for (String json : readAll(TABLE_FARESTRUCTURES)) {
            result.add(FareStructure.fromJSON(json));
        }
        return result;
    }

    public List<TicketSettings> getAllTicketSettings() {
        List<TicketSettings> result = new ArrayList<>();
        for (String json : readAll(TABLE_TICKETSETTINGS)) {
            result.add(TicketSettings.fromJSON(json));
        }
        return result;
    }

    private synchronized void write(String table, String id, String json, int conflict) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("json", json);
        // With CONFLICT_IGNORE a duplicate id leaves the stored JSON unchanged; with
        // CONFLICT_REPLACE the old row is deleted and the new one inserted.
        getWritableDatabase().insertWithOnConflict(table, null, values, conflict);
    }

    private synchronized List<String> readAll(String table) {
        List<String> rows = new ArrayList<>();
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them;
        // try-with-resources closes the cursor even when reading throws.
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"json"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }
}
