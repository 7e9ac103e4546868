/*
 * Stores call recordings, per-number contact entries and per-recording notes in a local SQLite
 * database, and maps rows to CallRecord and BlockedEntry objects. A recording row is created by
 * insertRecord when recording starts, which first upserts the caller into contactmaster;
 * finishRecord, given the id insertRecord returned, then fills in end time, file size, media
 * duration and call status. The listing queries join record_master to contactmaster on the phone
 * number and pass each row to readRecord, so each of them has to select every column readRecord
 * reads. Contact writes are update-then-insert upserts keyed on phone, while the flag setters
 * change a single row found by id. backupDatabase and restoreDatabase copy the raw database file
 * to and from the backup directory.
 */
package com.raltavio.callrecord.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.raltavio.callrecord.contacts.ContactLookup;
import com.raltavio.callrecord.model.BlockedEntry;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;

public class CallRecordDatabase extends SQLiteOpenHelper {
    /**
     * Used by readFileDuration to create a MediaPlayer, and by the backup and restore methods to
     * resolve the package name and the backup directory.
     */
    private final Context context;

    /**
     * Database file callrecord.db at schema version 4. SQLiteOpenHelper calls onCreate for a new
     * file and onUpgrade when the stored version is lower, so any schema change here needs a
     * version bump.
     */
    public CallRecordDatabase(Context context) {
        super(context, "callrecord.db", null, 4);
        this.context = context;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The upsert methods treat phone as the row key, but no unique constraint enforces that.
        // status and isprivate are integer flags read by the status and privacy queries.
        db.execSQL("create table contactmaster(id integer primary key,content_id text, name text,phone text,profile_image text, status integer, isprivate integer)");
        // contacts_id holds the caller's phone number, which is what the listing queries compare
        // with contactmaster.phone. start_time and end_time are millisecond timestamps, which is
        // how readRecord and DateFormat read them.
        db.execSQL("create table record_master(id integer primary key,contacts_id text,start_time long,end_time long, duration text, file_path text, type text, size long, status integer, isFav integer, isdeleted integer, isprivate integer, latitude text, longitude text, indrive text, mappath text)");
        // The id column holds a record id as text. saveNote's update-then-insert keeps at most one
        // note per record; the schema itself does not.
        db.execSQL("create table note_master(note_id integer primary key,id text,note_detail text)");
        db.execSQL("create table device_master(device_id integer primary key,device_name text,device_number text,device_audio_source text,device_output_format text)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The same ALTER runs on every upgrade. If mappath already exists, SQLite raises an error,
        // and the catch logs it so the version bump still completes.
        if (newVersion > oldVersion) {
            //add upgrade queries here
            try {

                db.execSQL("ALTER TABLE record_master ADD COLUMN mappath TEXT DEFAULT NULL");


            } catch (Exception ex) {
                Log.e("error", "error " + ex.getMessage());
            }

        }
    }


    /**
     * Starts a recording entry and returns its row id as a string. Callers pass that id to
     * finishRecord, setRecordDuration and the other per-record setters.
     */
    public String insertRecord(Context context, String path, String caller, int isPrivate) {
        ContentValues contentValues;

        String id = null;
        // Upserts the caller into contactmaster before the record row exists. The listing queries
        // only return records whose contacts_id equals some contact's phone.
        saveContactFields(ContactLookup.retrieveContactFields(context, caller), caller);
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            contentValues = new ContentValues();
            contentValues.put("contacts_id", caller);
            // start_time is stamped now; end_time, size and status stay 0 until finishRecord
            // overwrites them.
            contentValues.put("start_time", AppUtils.currentTimeMillis());
            contentValues.put("end_time", 0);
            contentValues.put("file_path", path);
            contentValues.put("type", "0");
            contentValues.put("size", 0);
            contentValues.put("status", 0);
            contentValues.put("isFav", 0);
            contentValues.put("isdeleted", 0);
            contentValues.put("isprivate", isPrivate);
            // indrive 0 is the value hasRecordsNotInDrive searches for, so every new recording
            // counts as not uploaded until setRecordInDrive changes it.
            contentValues.put("indrive", 0);
            contentValues.put("mappath", "");

            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails inside it.
            // A failure can therefore give "-1", while id stays null only if an exception escapes
            // to the catch.
            id = String.valueOf(db.insert("record_master", null, contentValues));
        } catch (Exception ex) {
            Log.e("dberror", "error " + ex.getMessage());
        } finally {
            // db is null only when getWritableDatabase itself threw, so the null check prevents a
            // second exception inside finally.
            if (db != null)
                db.close();
        }
        return id;
    }


    /**
     * The id is the record id stored in note_master.id, not note_id. Returns the first matching
     * note text, or null when the record has no note.
     */
    public String getNote(String id) {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor cursor =
                db.query("note_master", // a. table
                        new String[]{"note_id", "id", "note_detail"}, // b. column names
                        "id=?", // c. selections
                        new String[]{String.valueOf(id)}, null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit

        // 3. if we got results get the first one
        if (cursor != null && cursor.moveToFirst()) {
            // Columns are looked up by name, so the order of the projection array does not matter
            // here.
            String recordDetail = cursor.getString(cursor.getColumnIndex("note_detail"));
            cursor.close();

            return recordDetail;
        }
        if (cursor != null)
            cursor.close();
        return null;
    }

    /**
     * Collects the phone value of every contactmaster row in cursor order. The result is empty
     * when the table has no rows.
     */
    public ArrayList<String> getContactPhones() {

        ArrayList<String> phones = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM contactmaster";

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // Adding phone to list
                phones.add(cursor.getString(cursor.getColumnIndex("phone")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return phone list
        return phones;
    }


    /**
     * Returns one page of non-deleted records, newest id first. Any SQL error is printed, and
     * whatever rows were read before it are returned.
     */
    public ArrayList<CallRecord> getRecords(int offset, int total, int status) {
        ArrayList<CallRecord> records = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        // SQLite's LIMIT a,b means skip a rows and return at most b rows. For example, offset 20
        // and total 20 gives the 21st to 40th newest records. The WHERE requires
        // r.contacts_id=c.phone, so records without a contact row with that phone are left out.
        String query1 = "select r.id,c.content_id,r.contacts_id,c.name,c.profile_image,r.file_path,r.start_time,r.end_time,r.duration,r.type,r.size,r.status,r.isFav,r.isdeleted,r.isprivate,r.latitude,r.longitude,r.indrive,r.mappath from record_master r left join contactmaster c where r.contacts_id=c.phone and r.isdeleted='0' order by r.id desc limit " + offset + "," + total;
        // status is concatenated as an int and quoted. SQLite compares it against the integer
        // column after applying the column's affinity.
        String query2 = "select r.id,c.content_id,r.contacts_id,c.name,c.profile_image,r.file_path,r.start_time,r.end_time,r.duration,r.type,r.size,r.status,r.isFav,r.isdeleted,r.isprivate,r.latitude,r.longitude,r.indrive,r.mappath from record_master r left join contactmaster c where r.contacts_id=c.phone and r.isdeleted='0' and r.status='" + status + "' order by r.id desc limit " + offset + "," + total;

        // status 0 means "no status filter" here, so records whose stored status is 0 cannot be
        // requested on their own.
        String query = status == 0 ? query1 : query2;
        try {

            db = this.getWritableDatabase();

            cursor = db.rawQuery(query, null);

            // getCount forces the query to run. The while loop then starts from before the first
            // row, so moveToNext visits every row.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CallRecord callRecord = readRecord(cursor);
                    records.add(callRecord);
                }


            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return records;
    }

    /**
     * Copies one joined row into a CallRecord. It reads columns by name, so every query passed
     * here must select all of them, including the contact fields from contactmaster.
     */
    private CallRecord readRecord(Cursor cursor) {
        CallRecord callRecord = new CallRecord();
        callRecord.setNumber(cursor.getString(cursor.getColumnIndex("contacts_id")));
        callRecord.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
        callRecord.setName(cursor.getString(cursor.getColumnIndex("name")));

        // Elapsed milliseconds between the stored timestamps. For start 1000 and end 3726000, the
        // difference is 3725000 ms: s = 3725 % 60 = 5, m = 62 % 60 = 2, h = 1, giving "1:2:5" with
        // no zero padding.
        long totalDuration = (cursor.getLong(cursor.getColumnIndex("end_time")) - cursor.getLong(cursor.getColumnIndex("start_time")));
        int s = (int) (totalDuration / 1000) % 60;
        int m = (int) ((totalDuration / (1000 * 60)) % 60);
        // Hours wrap at 24, so a difference of 25 hours shows as 1 hour.
        int h = (int) ((totalDuration / (1000 * 60 * 60)) % 24);

        // The duration stored by finishRecord or setRecordDuration takes priority. The computed
        // h:m:s is used only when AppUtils.isNullOrEmpty reports the stored value as missing, for
        // example when readFileDuration found no file.
        String duration = AppUtils.isNullOrEmpty(cursor.getString(cursor.getColumnIndex("duration"))) ? (h + ":" + m + ":" + s) : cursor.getString(cursor.getColumnIndex("duration"));
        callRecord.setDuration(duration);

        // size is the byte count written by finishRecord. At insert it is 0 until finishRecord
        // runs.
        callRecord.setSize(StorageUtils.formatSize(cursor.getLong(cursor.getColumnIndex("size")), true));

        // Formats the millisecond start time as a time of day using the device's default locale
        // and time zone. The date part goes to setDate below.
        callRecord.setTime(DateFormat.getTimeInstance().
                format(cursor.getLong(cursor.getColumnIndex("start_time"))));
        callRecord.setEndTime(DateFormat.getTimeInstance().
                format(cursor.getLong(cursor.getColumnIndex("end_time"))));
        callRecord.setPhotoUri(cursor.getString(cursor.getColumnIndex("profile_image")));
        callRecord.setContactId(cursor.getString(cursor.getColumnIndex("content_id")));
        // The status column carries the type argument given to finishRecord, and readRecord
        // exposes it as the call type.
        callRecord.setCallType(cursor.getString(cursor.getColumnIndex("status")));
        callRecord.setFavorite(cursor.getString(cursor.getColumnIndex("isFav")));
        callRecord.setDeletedFlag(cursor.getString(cursor.getColumnIndex("isdeleted")));
        callRecord.setPrivateFlag(cursor.getString(cursor.getColumnIndex("isprivate")));
        callRecord.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
        callRecord.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
        callRecord.setDriveStatus(cursor.getString(cursor.getColumnIndex("indrive")));
        callRecord.setMapPath(cursor.getString(cursor.getColumnIndex("mappath")));
        callRecord.setDate(AppUtils.formatDate(cursor.getLong(cursor.getColumnIndex("start_time"))));

        // id is the record_master primary key. The per-record setters need it, converted back to a
        // string.
        callRecord.setId(cursor.getInt(cursor.getColumnIndex("id")));


        return callRecord;
    }

    /**
     * Removes the note whose id column equals the given record id. The int is bound as text, which
     * matches how saveNote stores it.
     */
    public void deleteNote(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "id" + " = ?";
        db.delete("note_master", whereClause, new String[]{String.valueOf(id)});
        db.close();
    }


    /**
     * Sets the isprivate flag of the record_master row with this id. An unknown id updates nothing
     * and raises no error.
     */
    public void setRecordPrivate(String id, int isPrivate) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column
            newValues.put("isprivate", isPrivate);

            db.update("record_master", // a. table
                    newValues, // b. column values to update
                    "id = ? ", // c. selections
                    new String[]{id}); // d. selection args


        } catch (Exception ex) {
            Log.e("error", "error " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Upsert keyed on the record id. It tries an update first and inserts a new note row only when
     * no row matched.
     */
    public void saveNote(String id, String note) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column

            newValues.put("id", id);
            newValues.put("note_detail", note);

            // update returns the number of rows changed, so 0 means this record has no note yet.
            long updCount = db.update("note_master", // a. table
                    newValues, // b. column values to update
                    "id = ? ", // c. selections
                    new String[]{id}); // d. selection args

            if (updCount < 1) {
                // 4. insert
                db.insert("note_master", // table
                        null, //nullColumnHack
                        newValues); // key/value -> keys = column names/ values = column values
            }


        } catch (Exception ex) {
            Log.e("error", "error " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Upserts a contact by phone and always marks it private, whether it is updated or inserted.
     */
    public void saveContact(String contentId, String name, String profileImageUri, String caller) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column

            newValues.put("content_id", contentId);
            newValues.put("name", name);
            newValues.put("phone", caller);
            newValues.put("profile_image", profileImageUri);
            // The update sets isprivate but not status, so an existing contact keeps its status.
            // Only a newly inserted row gets status 0, below.
            newValues.put("isprivate", 1);

            long updCount = db.update("contactmaster", // a. table
                    newValues, // b. column values to update
                    "phone = ? ", // c. selections
                    new String[]{caller}); // d. selection args

            if (updCount < 1) {
                // 4. insert
                newValues.put("status", 0);

                db.insert("contactmaster", // table
                        null, //nullColumnHack
                        newValues); // key/value -> keys = column names/ values = column values
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Upserts a contact by phone with the given status. An existing contact's isprivate is left as
     * it was, and a new row starts with isprivate 0.
     */
    public void saveContactWithStatus(String contentId, String name, String profileImageUri, String caller, int status) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column

            newValues.put("content_id", contentId);
            newValues.put("name", name);
            newValues.put("phone", caller);
            newValues.put("profile_image", profileImageUri);
            newValues.put("status", status);

            long updCount = db.update("contactmaster", // a. table
                    newValues, // b. column values to update
                    "phone = ? ", // c. selections
                    new String[]{caller}); // d. selection args

            if (updCount < 1) {
                // 4. insert
                newValues.put("isprivate", 0);
                db.insert("contactmaster", // table
                        null, //nullColumnHack
                        newValues); // key/value -> keys = column names/ values = column values
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Completes the row that insertRecord created. It must run after the recording file at path
     * has been written, because size and duration are read from that file.
     */
    public void finishRecord(String id, String type, String path, String latitude, String longitude) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column

            newValues.put("latitude", latitude);
            newValues.put("longitude", longitude);
            // end_time is taken at the moment this is called, so readRecord's fallback duration
            // measures from insert time to finish time.
            newValues.put("end_time", AppUtils.currentTimeMillis());
            newValues.put("size", StorageUtils.getFileSize(path));
            // This can be null when the file does not exist. readRecord then falls back to the
            // end_time minus start_time calculation.
            newValues.put("duration", readFileDuration(path));
            // type is stored as the status value, which getRecords and countRecords filter on.
            newValues.put("status", type);

            db.update("record_master", // a. table
                    newValues, // b. column values to update
                    "id = ? ", // c. selections
                    new String[]{id}); // d. selection args


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Upserts the caller's contact data. With null fields, both name and phone become the raw
     * caller number; otherwise the array must have at least four entries: content id, name, phone,
     * photo URI.
     */
    public void saveContactFields(String[] contactFields, String caller) {
        String profileImageUri = null;
        String phone = caller;
        String name = caller;
        String contentId = null;

        if (!(contactFields == null)) {

            contentId = contactFields[0];
            name = contactFields[1];
            phone = contactFields[2];
            profileImageUri = contactFields[3];


        }
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column

            newValues.put("content_id", contentId);
            newValues.put("name", name);
            newValues.put("phone", phone);
            newValues.put("profile_image", profileImageUri);

            // The match uses the phone value chosen above, which comes from contactFields[2] when
            // fields are given. Only content_id, name, phone and profile_image are overwritten
            // here.
            long updCount = db.update("contactmaster", // a. table
                    newValues, // b. column values to update
                    "phone = ? ", // c. selections
                    new String[]{phone}); // d. selection args

            // The status and isprivate defaults are added only for new rows. An existing contact
            // therefore keeps the flags that saveContact, saveContactWithStatus or the id setters
            // gave it.
            if (updCount < 1) {
                newValues.put("status", 0);
                newValues.put("isprivate", 0);

                db.insert("contactmaster", // table
                        null, //nullColumnHack
                        newValues); // key/value -> keys = column names/ values = column values
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns the media length formatted by AppUtils.formatDuration, or null when no file exists
     * at path. The player is released right after reading, so no MediaPlayer stays open.
     */
    private String readFileDuration(String path) {
        File file = new File(path);
        String duration = null;
        if (file.exists()) {
            MediaPlayer mp = MediaPlayer.create(context,
                    Uri.parse(path));
            duration = AppUtils.formatDuration(mp.getDuration());
            mp.release();
        }
        return duration;
    }


    /**
     * Reports whether a contact with the given status has a phone containing number. The match is
     * a substring match, not an exact one.
     */
    public boolean hasContact(int status, String number) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT count(*) FROM contactmaster WHERE status=" + status + " and phone like ?";
        // The number is wrapped in % wildcards, so "5551234" also matches a stored "+15551234".
        // Any % or _ inside number acts as a wildcard too.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + number + "%"});

        // A count(*) query always returns exactly one row, so reading column 0 after moveToFirst
        // is valid even when nothing matches.
        cursor.moveToFirst();

        boolean hasContact = cursor.getInt(0) > 0;
        cursor.close();
        db.close();
        return hasContact;
    }

    /**
     * Lists every contact whose isprivate is 1, as BlockedEntry objects carrying both flags. The
     * result is empty when none match.
     */
    public ArrayList<BlockedEntry> getPrivateContacts() {
        ArrayList<BlockedEntry> contacts = new ArrayList<>();

        // 1. build the query
        String query = "SELECT  * FROM contactmaster WHERE isprivate=1";

        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build entry and add it to list
        BlockedEntry entry;
        if (cursor.moveToFirst()) {
            do {
                entry = new BlockedEntry();
                entry.setId(cursor.getInt(cursor.getColumnIndex("id")));
                entry.setContentId(cursor.getString(cursor.getColumnIndex("content_id")));
                entry.setName(cursor.getString(cursor.getColumnIndex("name")));
                entry.setPhotoUri(cursor.getString(cursor.getColumnIndex("profile_image")));
                entry.setNumber(cursor.getString(cursor.getColumnIndex("phone")));
                entry.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                entry.setPrivate(cursor.getInt(cursor.getColumnIndex("isprivate")));
                contacts.add(entry);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return contacts;
    }

    /**
     * Lists contacts with the given status, which is concatenated into the SQL as an int. Unlike
     * getRecords, 0 is a real filter here and returns contacts whose status is 0.
     */
    public ArrayList<BlockedEntry> getContactsByStatus(int status) {
        ArrayList<BlockedEntry> contacts = new ArrayList<>();

        // 1. build the query
        String query = "SELECT  * FROM contactmaster WHERE status=" + status;

        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build entry and add it to list
        BlockedEntry entry;
        if (cursor.moveToFirst()) {
            do {
                entry = new BlockedEntry();
                entry.setId(cursor.getInt(cursor.getColumnIndex("id")));
                entry.setContentId(cursor.getString(cursor.getColumnIndex("content_id")));
                entry.setName(cursor.getString(cursor.getColumnIndex("name")));
                entry.setNumber(cursor.getString(cursor.getColumnIndex("phone")));
                entry.setPhotoUri(cursor.getString(cursor.getColumnIndex("profile_image")));
                entry.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                entry.setPrivate(cursor.getInt(cursor.getColumnIndex("isprivate")));
                contacts.add(entry);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return contacts;
    }

    /**
     * Permanently removes the row. Its note and its file on disk are left untouched, unlike
     * markRecordDeleted, which only sets the isdeleted flag.
     */
    public void deleteRecord(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "id" + " = ?";
        db.delete("record_master", whereClause, new String[]{id});
        db.close();
    }

    /**
     * Records the upload flag. hasRecordsNotInDrive looks for rows still at 0.
     */
    public void setRecordInDrive(String id, int indrive) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column
            newValues.put("indrive", indrive);

            db.update("record_master", // a. table
                    newValues, // b. column values to update
                    "id = ? ", // c. selections
                    new String[]{id}); // d. selection args


        } catch (Exception ex) {
            Log.e("error", "error " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * isFav is written as given. markRecordDeleted also resets it to 0.
     */
    public void setRecordFavorite(String id, String isFav) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column
            newValues.put("isFav", isFav);

            db.update("record_master", // a. table
                    newValues, // b. column values to update
                    "id = ? ", // c. selections
                    new String[]{id}); // d. selection args


        } catch (Exception ex) {
            Log.e("error", "error " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same join and filters as getRecords, but with LIMIT 1. The list holds at most the single
     * newest non-deleted record by id, or is empty.
     */
    public ArrayList<CallRecord> getLatestRecords(int offset) {
        ArrayList<CallRecord> records = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String query = "select r.id,c.content_id,r.contacts_id,c.name,c.profile_image,r.file_path,r.start_time,r.end_time,r.duration,r.type,r.size,r.status,r.isFav,r.isdeleted,r.isprivate,r.latitude,r.longitude,r.indrive,r.mappath from record_master r left join contactmaster c where r.contacts_id=c.phone and r.isdeleted='0' order by r.id desc limit 1";
        try {

            db = this.getWritableDatabase();

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CallRecord callRecord = readRecord(cursor);
                    records.add(callRecord);
                }


            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return records;
    }

    /**
     * Soft delete: the listing queries that filter on isdeleted='0' stop returning the row, but it
     * stays in the table. getAllRecords and countRecords still see it.
     */
    public void markRecordDeleted(String id, String isDelete) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column
            newValues.put("isdeleted", isDelete);
            // A deleted record is also un-favorited, so restoring it by setting isdeleted back
            // does not bring back its favorite flag.
            newValues.put("isFav", 0);

            db.update("record_master", // a. table
                    newValues, // b. column values to update
                    "id = ? ", // c. selections
                    new String[]{id}); // d. selection args


        } catch (Exception ex) {
            Log.e("error", "error " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * True when at least one record_master row still has indrive 0. Rows that markRecordDeleted
     * soft-deleted are included in this check.
     */
    public boolean hasRecordsNotInDrive() {

        // 1. build the query
        String query = "SELECT  * FROM record_master where indrive='0'";

        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int recordCount = cursor.getCount();
        cursor.close();
        return !(recordCount == 0);
    }

    /**
     * Exact phone match against private contacts, unlike hasContact's substring match. For
     * example, "5551234" does not match "+15551234" here.
     */
    public boolean isPrivateContact(String number) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT count(*) FROM contactmaster WHERE isprivate=1 and phone=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(number)});

        cursor.moveToFirst();

        boolean hasContact = cursor.getInt(0) > 0;
        cursor.close();
        db.close();
        return hasContact;
    }

    /**
     * Counts records with the given status, or all records when status is 0. Soft-deleted rows are
     * included, so this can be larger than what getRecords pages through.
     */
    public int countRecords(int status) {

        String query1 = "SELECT  * FROM record_master";
        String query2 = "SELECT  * FROM record_master where status='" + status + "'";

        String query = status == 0 ? query1 : query2;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns every joined record, including soft-deleted ones, ordered by start_time newest first
     * rather than by id. Errors are printed, and the rows read so far are returned.
     */
    public ArrayList<CallRecord> getAllRecords() {
        ArrayList<CallRecord> records = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String query = "select r.id,c.content_id,r.contacts_id,c.name,c.profile_image,r.file_path,r.start_time,r.end_time,r.duration,r.type,r.size,r.status,r.isFav,r.isdeleted,r.isprivate,r.latitude,r.longitude,r.indrive,r.mappath from record_master r left join contactmaster c where r.contacts_id=c.phone order by r.start_time desc ";

        try {

            db = this.getWritableDatabase();

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CallRecord callRecord = readRecord(cursor);
                    records.add(callRecord);
                }


            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return records;
    }

    /**
     * Updates status on the contactmaster row found by its integer primary key, not by phone;
     * BlockedEntry.getId values fit here.
     */
    public void setContactStatus(String id, int status) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column
            newValues.put("status", status);

            db.update("contactmaster", // a. table
                    newValues, // b. column values to update
                    "id = ? ", // c. selections
                    new String[]{id}); // d. selection args


        } catch (Exception ex) {
            Log.e("error", "error " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Sets isprivate on the contact row with this primary key. An id that matches no row changes
     * nothing.
     */
    public void setContactPrivate(String id, int isPrivate) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column
            newValues.put("isprivate", isPrivate);

            db.update("contactmaster", // a. table
                    newValues, // b. column values to update
                    "id = ? ", // c. selections
                    new String[]{id}); // d. selection args


        } catch (Exception ex) {
            Log.e("error", "error " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Overwrites the stored duration string, which readRecord then shows in place of the
     * end-minus-start calculation.
     */
    public void setRecordDuration(String id, String duration) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column
            newValues.put("duration", duration);

            db.update("record_master", // a. table
                    newValues, // b. column values to update
                    "id = ? ", // c. selections
                    new String[]{id}); // d. selection args


        } catch (Exception ex) {
            Log.e("error", "error " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Returns false when the extracted callrecord.db is missing or can't be copied over the live
     * database.
     */
    public boolean restoreDatabase() {
        // The copy goes directly over the database file on disk. Connections the helper opens
        // later will read the restored content.
        String packageName = context.getApplicationContext().getPackageName();
        String appPath = StorageUtils.getBackupDirectory(context);
        File dataDirectory = Environment.getDataDirectory();


        // Environment.getDataDirectory() is the device data root, so together with this suffix the
        // target is the app's databases/callrecord.db under data/<package>.
        String currentDBPath = "/data/" + packageName
                + "/databases/callrecord.db";

        File source = new File(appPath, "callrecord.db");
        File destination = new File(dataDirectory, currentDBPath);
        try {
            FileChannel src = new FileInputStream(source).getChannel();
            FileChannel dst = new FileOutputStream(destination).getChannel();
            // FileOutputStream without append truncates the destination first. transferFrom then
            // copies src.size() bytes from position 0, so the result is a byte-for-byte copy.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            // The backup file is deleted only after a successful copy. If an IOException occurs,
            // the method returns false before reaching this line.
            if (source.exists()) {
                source.delete();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Stores the map path string for the record. insertRecord leaves mappath as an empty string
     * until this is called.
     */
    public void setRecordMapPath(String id, String mapPath) {
        // 1. get reference to writable DB
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues newValues = new ContentValues();

            // 3. column
            newValues.put("mappath", mapPath);

            db.update("record_master", // a. table
                    newValues, // b. column values to update
                    "id = ? ", // c. selections
                    new String[]{id}); // d. selection args


        } catch (Exception ex) {
            Log.e("error", "error " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Returns the absolute path of the copied file in the backup directory, or null if opening or
     * copying raised an IOException.
     */
    public String backupDatabase() {
        String packageName = context.getApplicationContext().getPackageName();
        String appPath = StorageUtils.getBackupDirectory(context);
        File dataDirectory = Environment.getDataDirectory();


        // This is the same live database location that restoreDatabase writes to, so a backup made
        // here can be restored from StorageUtils.getBackupDirectory.
        String currentDBPath = "/data/" + packageName
                + "/databases/callrecord.db";

        File source = new File(dataDirectory, currentDBPath);
        File destination = new File(appPath, "callrecord.db");
        try {
            FileChannel src = new FileInputStream(source).getChannel();
            FileChannel dst = new FileOutputStream(destination).getChannel();
            // Any existing callrecord.db in the backup directory is truncated and replaced with
            // the full current file.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            return destination.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

}
