/*
 * Keeps a local SQLite cache of semesters, news, class schedule, attestation results and
 * attendance flags, with every row tagged by a language code. Each save method deletes the rows
 * for its key and the current language, then inserts the new ones; each get method runs a
 * parameterized query filtered the same way and maps the columns back onto model objects. Every
 * method opens the database, does its work and closes it again before returning. A schema version
 * change in either direction drops all five tables and recreates them empty.
 */
package app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import app.core.shared.data.model.ContactCard;
import app.core.shared.data.model.LocationRecord;
import app.core.shared.data.model.MediaRecord;

import java.util.ArrayList;
import java.util.List;

public class UniverDatabase extends SQLiteOpenHelper
{
    private String language;

    public UniverDatabase(Context context)
    {
        // Changing the version number from 7 makes the next open run onUpgrade or onDowngrade,
        // which erases every cached table.
        super(context, "Univer.db", null, 7);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The language is read once per instance, so a later change to "pref_lang" is seen only by
        // a new UniverDatabase; "ru-RU" is used when the preference is unset.
        language = pref.getString("pref_lang", "ru-RU");
    }

    public void saveAttendance(String year, String semester, String group, int attendance)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first keeps at most one row per year, semester, group and language, so repeated
        // saves replace rather than accumulate.
        db.delete("attendance", "subject_year = ? AND subject_semester = ? AND subject_group_info = ? AND subject_language = ?", new String[]{year, semester, group, language});
        ContentValues values = new ContentValues();
        values.put("subject_year", year);
        values.put("subject_semester", semester);
        values.put("subject_group_info", group);
        values.put("subject_loaded", attendance);
        values.put("subject_language", language);
        db.insert("attendance", null, values);
        db.close();
    }

    public boolean isAttendanceLoaded(String year, String semester, String group)
    {
        boolean loaded = false;
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM attendance WHERE subject_year = ? AND subject_semester = ? AND subject_group_info = ? AND subject_language = ?";
        Cursor cursor = db.rawQuery(query, new String[] {year, semester, group, language});
        // With several matching rows the last one read decides the result; with none the method
        // returns false.
        if(cursor.moveToFirst())
        {
            do
            {
                // Only a stored value of exactly 1 counts as loaded; for example saving attendance
                // 2 makes this return false.
                loaded = cursor.getInt(cursor.getColumnIndexOrThrow("subject_loaded")) == 1;
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return loaded;
    }

    public void saveAttestations(String year, String semester, List<ContactCard> attestations)
    {
        SQLiteDatabase db = getWritableDatabase();
        // All attestation rows for this year, semester and current language are replaced as a set,
        // and an empty list leaves none.
        db.delete("attestation", "subject_year = ? AND subject_semester = ? AND subject_language = ?", new String[]{year, semester, language});
        for(ContactCard attestation : attestations)
        {
            ContentValues values = new ContentValues();
            values.put("subject_year", year);
            values.put("subject_semester", semester);
            // ContactCard fields carry the attestation columns (name holds subject_id, kind holds
            // subject_name, and so on); getAttestations reads them back in the same mapping, so
            // the two methods must change together.
            values.put("subject_id", attestation.getName());
            values.put("subject_name", attestation.getKind());
            values.put("subject_credits", attestation.getCode());
            values.put("subject_rk1", attestation.getCity());
            values.put("subject_mt", attestation.getRegion());
            values.put("subject_rk2", attestation.getZip());
            values.put("subject_attestation", attestation.getPhone());
            values.put("subject_sum", attestation.getEmail());
            values.put("subject_gpa", attestation.getWebsite());
            values.put("subject_letter", attestation.getNotes());
            values.put("subject_value", attestation.getStatus());
            // The language column takes the card's extra value, so these rows are found by
            // getAttestations and removed by the delete above only when that value equals the
            // current language.
            values.put("subject_language", attestation.getExtra());
            db.insert("attestation", null, values);
        }
        db.close();
    }

    public ArrayList<ContactCard> getAttestations(String year, String semester)
    {
        ArrayList<ContactCard> attestationList = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM attestation WHERE subject_year = ? AND subject_semester = ? AND subject_language = ?";
        Cursor cursor = db.rawQuery(query, new String[] {year, semester, language});
        if(cursor.moveToFirst())
        {
            do
            {
                ContactCard contactCard = new ContactCard();
                contactCard.setName(cursor.getString(cursor.getColumnIndexOrThrow("subject_id")));
                contactCard.setKind(cursor.getString(cursor.getColumnIndexOrThrow("subject_name")));
                contactCard.setCode(cursor.getString(cursor.getColumnIndexOrThrow("subject_credits")));
                contactCard.setCity(cursor.getString(cursor.getColumnIndexOrThrow("subject_rk1")));
                contactCard.setRegion(cursor.getString(cursor.getColumnIndexOrThrow("subject_mt")));
                contactCard.setZip(cursor.getString(cursor.getColumnIndexOrThrow("subject_rk2")));
                contactCard.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("subject_attestation")));
                contactCard.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("subject_sum")));
                contactCard.setWebsite(cursor.getString(cursor.getColumnIndexOrThrow("subject_gpa")));
                contactCard.setNotes(cursor.getString(cursor.getColumnIndexOrThrow("subject_letter")));
                contactCard.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("subject_value")));
                contactCard.setExtra(cursor.getString(cursor.getColumnIndexOrThrow("subject_language")));
                attestationList.add(contactCard);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return attestationList;
    }

    public List<MediaRecord> getNews(String page)
    {
        List<MediaRecord> newsList = new ArrayList();
        List<MediaRecord> trimmedNewsList = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        // datetime() sorts by parsed date rather than by text; dates SQLite cannot parse give NULL
        // and land after the rest in this descending order.
        String query = "SELECT * FROM news WHERE news_language = ? ORDER BY datetime(news_date) DESC";
        Cursor cursor = db.rawQuery(query, new String[] {language});
        if(cursor.moveToFirst())
        {
            do
            {
                MediaRecord news = new MediaRecord();
                // MediaRecord title, subtitle, author, date and source hold the id, date, header,
                // details and language columns, mirroring saveNews.
                news.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("news_id")));
                news.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow("news_date")));
                news.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow("news_header")));
                news.setDate(cursor.getString(cursor.getColumnIndexOrThrow("news_details")));
                news.setSource(cursor.getString(cursor.getColumnIndexOrThrow("news_language")));
                newsList.add(news);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // Pages are cut only when exactly 20 or 40 rows are cached: 20 rows give all 20 for page
        // "1", 40 rows give rows 0 to 19 for page "1" and rows 20 to 39 for any other page string.
        // Any other count, such as 25, or 20 rows with page "2", yields an empty list.
        if(newsList.size() == 20 && page.equals("1"))
            trimmedNewsList.addAll(newsList.subList(0, 20));
        if(newsList.size() == 40)
            if(page.equals("1"))
                trimmedNewsList.addAll(newsList.subList(0, 20));
            else
                trimmedNewsList.addAll(newsList.subList(20, 40));
        return trimmedNewsList;
    }

    public void saveNews(List<MediaRecord> newsList)
    {
        SQLiteDatabase db = getWritableDatabase();
        // The whole news cache for the current language is replaced, so the stored row count is
        // exactly the size of the list passed in.
        db.delete("news", "news_language =  ?", new String[] {language});
        for(MediaRecord news : newsList)
        {
            ContentValues values = new ContentValues();
            values.put("news_id", news.getTitle());
            values.put("news_date", news.getSubtitle());
            values.put("news_header", news.getAuthor());
            values.put("news_details", news.getDate());
            // The language column is taken from each record's source, so only records whose source
            // matches the current language are returned by getNews.
            values.put("news_language", news.getSource());
            db.insert("news", null, values);
        }
        db.close();
    }

    public List<String> getSemesters()
    {
        List<String> semesters = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        // Without ORDER BY the rows come back in whatever order SQLite returns them, with no sort
        // imposed by this query.
        String query = "SELECT * FROM semesters WHERE semester_language = ?";
        Cursor cursor = db.rawQuery(query, new String[] {language});
        if(cursor.moveToFirst())
        {
            do
            {
                String semester = cursor.getString(cursor.getColumnIndexOrThrow("semester_name"));
                semesters.add(semester);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return semesters;
    }

    public void saveSemesters(List<String> semesters)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("semesters", "semester_language =  ?", new String[] {language});
        for(String semester : semesters)
        {
            ContentValues values = new ContentValues();
            values.put("semester_name", semester);
            // Unlike the other save methods, the language stored here is the instance's own, so
            // saved semesters always match the next getSemesters call.
            values.put("semester_language", language);
            db.insert("semesters", null, values);
        }
        db.close();
    }

    public ArrayList<LocationRecord> getSchedule(String year, String semester, String day)
    {
        ArrayList<LocationRecord> locationInfoList = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM schedule WHERE pair_year = ? AND pair_semester = ? AND pair_day = ? AND pair_language = ?";
        Cursor cursor = db.rawQuery(query, new String[] {year, semester, day, language});
        if(cursor.moveToFirst())
        {
            do
            {
                LocationRecord locationInfo = new LocationRecord();
                // LocationRecord name, street, city, state, zip, phone and email fields hold the
                // schedule columns, matching the mapping used by saveSchedule.
                locationInfo.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("pair_id")));
                locationInfo.setLastName(cursor.getString(cursor.getColumnIndexOrThrow("pair_start_time")));
                locationInfo.setMiddleName(cursor.getString(cursor.getColumnIndexOrThrow("pair_end_time")));
                locationInfo.setStreet(cursor.getString(cursor.getColumnIndexOrThrow("pair_day")));
                locationInfo.setCity(cursor.getString(cursor.getColumnIndexOrThrow("pair_name")));
                locationInfo.setState(cursor.getString(cursor.getColumnIndexOrThrow("pair_type")));
                locationInfo.setZip(cursor.getString(cursor.getColumnIndexOrThrow("pair_teacher")));
                locationInfo.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("pair_auditorium")));
                locationInfo.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("pair_language")));
                locationInfoList.add(locationInfo);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return locationInfoList;
    }

    public void saveSchedule(String year, String semester, String day, List<LocationRecord> locationInfos)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Replacement is scoped to one day of one semester and year, so saving Monday leaves other
        // days intact.
        db.delete("schedule", "pair_year = ? AND pair_semester = ? AND pair_day = ? AND pair_language = ?", new String[] {year, semester, day, language});
        for(LocationRecord locationInfo : locationInfos)
        {
            ContentValues values = new ContentValues();
            values.put("pair_year", year);
            values.put("pair_semester", semester);
            values.put("pair_id", locationInfo.getFirstName());
            values.put("pair_start_time", locationInfo.getLastName());
            values.put("pair_end_time", locationInfo.getMiddleName());
            // The day column comes from the parameter rather than the record, so saved rows always
            // match a later getSchedule for the same day, whatever the record's street field
            // holds.
            values.put("pair_day", day);
            values.put("pair_name", locationInfo.getCity());
            values.put("pair_type", locationInfo.getState());
            values.put("pair_teacher", locationInfo.getZip());
            values.put("pair_auditorium", locationInfo.getPhone());
            // The language column is the record's email value, so rows are read back and replaced
            // only when it equals the current language.
            values.put("pair_language", locationInfo.getEmail());
            db.insert("schedule", null, values);
        }
        db.close();
    }

    public void onCreate(SQLiteDatabase db)
    {
        // Each _id INTEGER PRIMARY KEY aliases the rowid and is assigned on insert; every other
        // column is TEXT except subject_loaded, which holds the integer attendance value.
        String createSemesters = "CREATE TABLE semesters (_id INTEGER PRIMARY KEY,semester_name TEXT,semester_language TEXT)";
        String createNews = "CREATE TABLE news (_id INTEGER PRIMARY KEY,news_id TEXT,news_date TEXT,news_header TEXT,news_details TEXT,news_language TEXT)";
        String createSchedule = "CREATE TABLE schedule (_id INTEGER PRIMARY KEY,pair_year TEXT,pair_semester TEXT,pair_id TEXT,pair_start_time TEXT,pair_end_time TEXT,pair_day TEXT,pair_name TEXT,pair_type TEXT,pair_teacher TEXT,pair_auditorium TEXT,pair_language TEXT)";
        String createAttestation = "CREATE TABLE attestation (_id INTEGER PRIMARY KEY,subject_year TEXT,subject_semester TEXT,subject_id TEXT,subject_name TEXT,subject_credits TEXT,subject_rk1 TEXT,subject_mt TEXT,subject_rk2 TEXT,subject_attestation TEXT,subject_sum TEXT,subject_gpa TEXT,subject_letter TEXT,subject_value TEXT,subject_language TEXT)";
        String createAttendance = "CREATE TABLE attendance (_id INTEGER PRIMARY KEY,subject_year TEXT,subject_semester TEXT,subject_group_info TEXT,subject_loaded INTEGER,subject_language TEXT)";
        db.execSQL(createSemesters);
        db.execSQL(createNews);
        db.execSQL(createSchedule);
        db.execSQL(createAttestation);
        db.execSQL(createAttendance);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Sending downgrades through the same drop-and-recreate path lets the database open at an
        // older version instead of failing with SQLiteOpenHelper's default downgrade error.
        onUpgrade(db, oldVersion, newVersion);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // IF EXISTS keeps the drops from failing when a table is absent; the old and new version
        // numbers are ignored, so any version change discards all cached data before onCreate
        // rebuilds the schema.
        String dropSemesters = "DROP TABLE IF EXISTS semesters";
        String dropNews = "DROP TABLE IF EXISTS news";
        String dropSchedule = "DROP TABLE IF EXISTS schedule";
        String dropAttestation = "DROP TABLE IF EXISTS attestation";
        String dropAttendance = "DROP TABLE IF EXISTS attendance";
        db.execSQL(dropSemesters);
        db.execSQL(dropNews);
        db.execSQL(dropSchedule);
        db.execSQL(dropAttestation);
        db.execSQL(dropAttendance);
        onCreate(db);
    }
}
