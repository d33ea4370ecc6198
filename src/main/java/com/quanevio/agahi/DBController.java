/*
 * Stores the app's local data in one SQLite database: members and who is logged in, ads (table ag)
 * with their extra images, messages, favourites, settings, an "up" notice and lookup lists such as
 * valid, location, cat and subcat. The schema comes from a string resource and is run statement by
 * statement when the database is first created. syncAgahis takes a parsed server response and
 * sends its parts through syncUpAndSQL, agahiExist, insertAgahi or updateAgahi, and insertMessage,
 * then stores the response ts on the member row. Ads and messages are hidden by setting a de or
 * del flag rather than being deleted, and the list and count readers skip flagged rows. An ad
 * whose server id is 0 is found by its local idd instead.
 */
package com.quanevio.agahi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built on SQLiteOpenHelper, so the database is created through onCreate the first time a handle
 * is requested, and each public method gets its own handle from getWritableDatabase or
 * getReadableDatabase.
 */
public class DBController extends SQLiteOpenHelper {
    private static final String LOGCAT = null;
    /**
     * Kept so that onCreate, which runs later and only receives the database, can still read the
     * schema string resource.
     */
    Context applicationcontext = null;
    // Constructor
    public DBController(Context applicationcontext) {
        // Schema version 1 with the default cursor factory; raising this number makes the helper
        // call onUpgrade on devices that already have the file.
        super(applicationcontext, "eforoshagahi.db", null, 1);
        this.applicationcontext = applicationcontext;
    }
    @Override
    public void close()
    {
        // Both handles are obtained before being closed, so calling close when nothing is open
        // first opens the database and then closes it again.
        SQLiteDatabase db = this.getWritableDatabase();
        db.close();
        SQLiteDatabase dbread=this.getReadableDatabase();
        dbread.close();
    }
    @Override
    public void onCreate(SQLiteDatabase database) {
        // The schema comes from a string resource, one statement per ';'
        String[] parts = applicationcontext.getResources().getString(R.string.init_query).split(";");
        // Pieces run in resource order, so a later statement can rely on tables made by an earlier
        // one; a ';' inside a quoted literal would also split the text and break that statement.
        for (int i=0;i<parts.length;i++){
            database.execSQL(parts[i]);
        }
        Log.e("DB","ALL Created");
    }
    @Override
    public void onUpgrade(SQLiteDatabase database, int version_old,
                          int current_version) {
        // Runs the same creation statements against the existing database without dropping any
        // table first, so the rows already stored are left in place.
        onCreate(database);
        Log.e("DB","UPGRADE");


    }

    /**
     * Records a login. If the member id already has a row, that row is marked logged in and its ts
     * is refreshed. Otherwise every member is logged out, ads saved with member_id 0 are given to
     * this member, and a new member row is inserted.
     */
    public void insertmember(HashMap<String,String> queryValues){
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM members where id=?";
        // String.valueOf turns a missing id into the text "null", which matches no row and leads
        // to the insert branch.
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(queryValues.get("id"))});

        if (cursor.moveToFirst()){
            // Only this row changes here; islogin on any other member rows is left as it was.
            database.execSQL("update members set islogin=1,ts=?  where id=?", new Object[]{queryValues.get("ts"), queryValues.get("id")});
            cursor.close();
            database.close();
        }
        else {
            // Clearing the flag first means getLoginedMemberid can find only the new row, as long
            // as the caller passes islogin 1.
            database.execSQL("update members set islogin=0 ");
            // Ads created before anyone logged in carry member_id 0; this hands them to the member
            // being added.
            database.execSQL("update ag set member_id=? where member_id=0 ", new Object[]{queryValues.get("id")});

            ContentValues values = new ContentValues();
            values.put("id", queryValues.get("id"));
            values.put("name", queryValues.get("name"));
            values.put("email", queryValues.get("email"));
            values.put("password", queryValues.get("password"));
            // The login flag comes from the caller's map and is not forced to 1 on this path.
            values.put("islogin", queryValues.get("islogin"));
            values.put("ts", queryValues.get("ts"));
            database.insert("members", null, values);
            cursor.close();
            database.close();
        }
    }
    /**
     * Reads one member by id. If no row matches, the new Member is returned with its default field
     * values. password_md5 is computed on each call by passing the stored password through
     * util.md5.
     */
    public util.Member getMember(int id){
        util.Member member=new util.Member();
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "SELECT  * from members   where id='"+id+"'";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
               member.id=cursor.getInt(cursor.getColumnIndex("id"));
               member.name=cursor.getString(cursor.getColumnIndex("name"));
               member.email=cursor.getString(cursor.getColumnIndex("email"));
                member.password=cursor.getString(cursor.getColumnIndex("password"));
                member.password_md5=util.md5(cursor.getString(cursor.getColumnIndex("password")));
            member.islogin=cursor.getInt(cursor.getColumnIndex("islogin"));
            member.ts=cursor.getInt(cursor.getColumnIndex("ts"));
        }
        cursor.close();
        return member;
    }



    /**
     * Replaces the single "up" notice. deleteUp empties the table first, so after this call the
     * table holds only the new row. The return value is the row id from insert, cast to int.
     */
    public int insertUp(HashMap<String,String> queryValues){
        deleteUp();
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
       values.put("title", queryValues.get("title"));
        values.put("body", queryValues.get("body"));
       values.put("yes", queryValues.get("yes"));
        values.put("no", queryValues.get("no"));
        values.put("mand", queryValues.get("mand"));
        values.put("url", queryValues.get("url"));
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and that -1 is what
        // this method returns.
        long idd= database.insert("up", null, values);
        database.close();
        return (int)idd;
    }



    /**
     * Inserts one message row from the map and returns its row id, or -1 if the insert fails. The
     * "bo" key must be present, because replaceAll is called on its value.
     */
    public int insertMessage(HashMap<String,String> queryValues){

        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", queryValues.get("id"));
        values.put("mi", queryValues.get("mi"));
        values.put("ai", queryValues.get("ai"));
        values.put("ti", queryValues.get("ti"));
        values.put("em", queryValues.get("em"));
        values.put("te", queryValues.get("te"));
        // "<br>" and "</b>" become newlines and "<b>" is dropped, so "<b>Price</b>ok<br>" is
        // stored as "Price\nok\n".
        values.put("bo", queryValues.get("bo").replaceAll("<br>","\n").replaceAll("<b>","").replaceAll("</b>","\n"));
        values.put("ip", queryValues.get("ip"));
        values.put("de", queryValues.get("de"));
        values.put("ts", queryValues.get("ts"));
        values.put("del", queryValues.get("del"));
        long idd= database.insert("message", null, values);
        database.close();
        return (int)idd;
    }


    /**
     * Empties the up table; insertUp calls this before each insert.
     */
    public void deleteUp(){
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("delete from up ");
        database.close();
    }
    public void deleteMessage(int id){
        SQLiteDatabase database = this.getWritableDatabase();
        // Soft delete: the row stays, but getMessages and getMessagesCount only read rows with
        // del=0.
        database.execSQL("update message set del=1 where id="+id);
        database.close();
    }
    /**
     * Inserts an ad and its images and returns the new row id. Keys im0 to im4 must all be
     * present, since each one is compared with "" and a missing key throws NullPointerException.
     * The first non-empty image fills ag.im, and every later non-empty one becomes an
     * agahiextraimage row linked by ag_idd.
     */
    public int insertAgahi(HashMap<String,String> queryValues){
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", queryValues.get("id"));
        values.put("member_id", queryValues.get("member_id"));
        values.put("ti", queryValues.get("ti"));
        values.put("sb", queryValues.get("sb"));
        values.put("bo", queryValues.get("bo"));
        values.put("pr", queryValues.get("pr"));
        values.put("te", queryValues.get("te"));
        values.put("lo", queryValues.get("lo"));
        values.put("ad", queryValues.get("ad"));
        values.put("st", queryValues.get("st"));
        values.put("va", queryValues.get("va"));
        values.put("su", queryValues.get("su"));
        values.put("na", queryValues.get("na"));
        values.put("me", queryValues.get("me"));
        values.put("ra", queryValues.get("ra"));
        values.put("so", queryValues.get("so"));
        values.put("ma", queryValues.get("ma"));
        values.put("he", queryValues.get("he"));
        values.put("fi", queryValues.get("fi"));
        values.put("ak", queryValues.get("ak"));
        values.put("kw", queryValues.get("kw"));
        values.put("op", queryValues.get("op"));
        values.put("oi", queryValues.get("oi"));
        values.put("dai", queryValues.get("dai"));
        values.put("cv", queryValues.get("cv"));
        values.put("ur", queryValues.get("ur"));
        values.put("da", queryValues.get("da"));
        values.put("ts", queryValues.get("ts"));
        values.put("de", queryValues.get("de"));

        // The first non-empty image goes into the ad row, the rest into agahiextraimage
       int extracount=0;
        // Example: im0="", im1="a.jpg", im2="", im3="b.jpg", im4="c.jpg" puts "a.jpg" in im and
        // leaves extracount at 3.
        for (int i=0;i<5;i++) {
            if (!queryValues.get("im" + i).equals("")) {
                if (extracount == 0) {
                    values.put("im", queryValues.get("im" + i));
                }
                extracount++;
            }
        }

        // The row id from this insert is what links the extra image rows below to this ad through
        // ag_idd.
        long idd=  database.insert("ag", null, values);


        // Counting restarts so that the first non-empty image, already stored in ag.im, is skipped
        // again; in the example, b.jpg and c.jpg become two extra rows.
        extracount=0;
        for (int i=0;i<5;i++) {
            if (!queryValues.get("im" + i).equals("")) {


                if (extracount!=0) {
                    database.execSQL("insert into agahiextraimage (temp_id,agahi_id,ag_idd,imageurl) values (0,0," + idd + ",?) ", new Object[]{queryValues.get("im" + i)});
                }
                extracount++;
            }
        }


        database.close();
        return (int) idd;
    }

    /**
     * Only updates an existing setting row. If no row has this name, the UPDATE matches nothing
     * and the value is not stored anywhere. Both strings pass through util.formatSQL before being
     * placed inside quotes.
     */
    public void saveSetting(String name,String val){

        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("update setting set val='"+util.formatSQL(val)+"' where name= '"+util.formatSQL(name)+"' ");
        database.close();
    }
    /**
     * Returns "" when the name has no row.
     */
    public String getSetting(String name){
        String val="";

        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "SELECT  val from setting where name='"+util.formatSQL(name)+"'    ";

        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            // If several rows share the name, the loop keeps overwriting val, so the last row read
            // wins.
            do {
                val=cursor.getString(cursor.getColumnIndex("val"));
            } while (cursor.moveToNext());


        }
        cursor.close();
        return val;
    }

    public void deleteAgahi(int idd){
        SQLiteDatabase database = this.getWritableDatabase();
        // Soft delete by local idd; getAllAgahis and getStatuss only read rows with de=0.
        database.execSQL("update ag set de=1 where idd="+idd);
        database.close();
    }
    public void addFav(int id){
        SQLiteDatabase database = this.getWritableDatabase();
        // Each call adds one row, and nothing here checks whether the id is already a favourite.
        database.execSQL("insert into fav (agahi_id) values ("+id+")");
        database.close();
    }

    public void deleteFav(int id){
        SQLiteDatabase database = this.getWritableDatabase();
        // Removes every row for this ad id, so duplicates added by addFav disappear in one call.
        database.execSQL("delete from " +
                "   fav  where agahi_id="+id+" ");
        database.close();
    }

    /**
     * Builds a comma list that always starts with "0", so the result is never empty. With
     * favourites 12 and 40 it returns "0,12,40"; with none it returns "0".
     */
    public String getFav(){
        String fav="0";
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "SELECT  * from fav  ";

        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
               fav+=","+cursor.getInt(cursor.getColumnIndex("agahi_id"));
            } while (cursor.moveToNext());


        }
        cursor.close();
        return fav;
    }
    /**
     * Looks up val in table fi for the given month and ra. It returns 0 when nothing matches and
     * the last row read when several match.
     */
    public int getPriceVijeh(int va,int ra){
        int pr=0;
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "SELECT  val from fi where month="+va+" AND ra="+ra+"  ";

        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                pr=cursor.getInt(cursor.getColumnIndex("val"));
            } while (cursor.moveToNext());


        }
        cursor.close();
        return pr;
    }

    /**
     * Applies two parts of a server response. Each entry of "up" is stored through insertUp, and
     * each "command" string in "sq" is run as SQL on the local database. Both arrays must exist,
     * or a JSONException is thrown.
     */
    public void syncUpAndSQL(JSONObject serviceResult) throws JSONException {

        JSONArray up = serviceResult.getJSONArray("up");
        for (int i = 0; i < up.length(); i++) {
            JSONObject obj = up.getJSONObject(i);
            HashMap<String, String> queryValues = new HashMap<String, String>();
            queryValues.put("title", obj.getString("title"));
            queryValues.put("body", obj.getString("body"));
            queryValues.put("yes", obj.getString("yes"));
            queryValues.put("no", obj.getString("no"));
            queryValues.put("mand", obj.getString("mand"));
            queryValues.put("url", obj.getString("url"));
            // insertUp empties the table on every call, so with several entries only the last one
            // remains.
            insertUp(queryValues);
        }
        // A readable handle is enough for the execSQL calls below, because getReadableDatabase
        // normally returns the same writable database that getWritableDatabase would.
        SQLiteDatabase database = this.getReadableDatabase();

        JSONArray sq = serviceResult.getJSONArray("sq");
        for (int i = 0; i < sq.length(); i++) {
            JSONObject obj = sq.getJSONObject(i);
            try {
                // Each command runs on its own. A failing command is logged and skipped, and
                // commands that already ran are not undone.
                database.execSQL(obj.getString("command"));
            }catch (Exception e){
                Log.e("SQL Error from syncUpAndSQL , sq ",e.getMessage());
            }
        }
        database.close();

    }
    /**
     * Merges one server sync response into the local database and returns the note titles for the
     * caller to show. Ads are updated or inserted, messages are inserted, and the member's ts is
     * stored last.
     */
    public String[] syncAgahis(JSONObject serviceResult) throws JSONException {

        // All three arrays are fetched before anything is written, so a response missing any of
        // them throws before the database changes.
        JSONArray items= serviceResult.getJSONArray("ags");
        JSONArray messages= serviceResult.getJSONArray("mes");
        JSONArray notes=  serviceResult.getJSONArray("not");
        // The "up" notice and the "sq" commands are applied before any ad or message is written.
        syncUpAndSQL(serviceResult);

        // One title per entry of "not", in array order; an empty array gives an empty result.
        String titles[]=new String[notes.length()];
        for (int i = 0; i < notes.length(); i++) {
            titles[i]=notes.getJSONObject(i).getString("title");
        }

        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = items.getJSONObject(i);
            HashMap<String, String> queryValues = new HashMap<String, String>();
            queryValues.put("idd", obj.getString("idd"));
            queryValues.put("id", obj.getString("id"));
            // Every ad takes its member_id from the top level of the response, not from the ad
            // object.
            queryValues.put("member_id", serviceResult.getString("member_id"));
            queryValues.put("ti", obj.getString("ti"));
            queryValues.put("sb", obj.getString("sb").replaceAll("<BR>", "\n"));
            queryValues.put("bo", obj.getString("bo").replaceAll("<BR>", "\n"));
            queryValues.put("pr", obj.getString("pr"));
            queryValues.put("te", obj.getString("te"));
            queryValues.put("lo", obj.getString("lo"));
            queryValues.put("ad", obj.getString("ad"));
            queryValues.put("st", obj.getString("st"));
            queryValues.put("va", obj.getString("va"));

            // The server's main image goes into slot im0, so the image loops in insertAgahi and
            // updateAgahi treat it as the first image.
            queryValues.put("im0", obj.getString("im"));
            queryValues.put("im1", obj.getString("im1"));
            queryValues.put("im2", obj.getString("im2"));
            queryValues.put("im3", obj.getString("im3"));
            queryValues.put("im4", obj.getString("im4"));
            queryValues.put("su", obj.getString("su"));
            queryValues.put("na", obj.getString("na"));
            queryValues.put("me", obj.getString("me"));
            queryValues.put("ra", obj.getString("ra"));
            queryValues.put("so", obj.getString("so"));
            queryValues.put("ma", obj.getString("ma"));
            queryValues.put("he", obj.getString("he"));
            queryValues.put("fi", obj.getString("fi"));
            queryValues.put("ak", obj.getString("ak"));
            queryValues.put("kw", obj.getString("kw").replaceAll("<BR>", "\n"));
            queryValues.put("op", obj.getString("op"));
            queryValues.put("oi", obj.getString("oi"));
            queryValues.put("dai", obj.getString("dai"));
            queryValues.put("cv", obj.getString("cv"));
            queryValues.put("da", obj.getString("da"));
            queryValues.put("de", obj.getString("de"));
            queryValues.put("ts", obj.getString("ts"));
            // Only a positive server id that already exists locally leads to an update; id 0 or an
            // unknown id inserts a new row. For example, id 57 with a local row of id 57 is
            // updated, while id 0 always creates a new row.
            if (obj.getInt("id")>0 && agahiExist(obj.getInt("id"))) {
                updateAgahi(queryValues);
            }
            else {
                insertAgahi(queryValues);
            }
        }

        // Messages are always inserted and never updated here.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject obj = messages.getJSONObject(i);
            HashMap<String, String> queryValues = new HashMap<String, String>();
            queryValues.put("id", obj.getString("id"));
            queryValues.put("ai", obj.getString("ai"));
            queryValues.put("mi", obj.getString("mi"));
            queryValues.put("ti", obj.getString("ti"));
            queryValues.put("em", obj.getString("em"));
            queryValues.put("te", obj.getString("te"));
            // The text passes through util.replaceBR here, and insertMessage then applies its own
            // tag replacements as well.
            queryValues.put("bo", util.replaceBR(obj.getString("bo")));
            queryValues.put("ip", obj.getString("ip"));
            queryValues.put("de", obj.getString("de"));
            queryValues.put("ts", obj.getString("ts"));
            queryValues.put("del", obj.getString("del"));
            insertMessage(queryValues);
        }
        SQLiteDatabase dbread=this.getReadableDatabase();
        // Because ts is written only after every ad and message, a JSONException thrown earlier in
        // the loops leaves the previous ts in place.
        dbread.execSQL("update members set ts=? where id= ?", new Object[]{serviceResult.getString("ts"), serviceResult.getString("member_id")});
        dbread.close();
        return titles;
    }


    /**
     * True when at least one ad row has this server id.
     */
    public boolean agahiExist(int id){

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT id from ag where id="+id+" ";
        Cursor cursor = db.rawQuery(selectQuery, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        if (found) {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Overwrites the fields of an existing ad and rebuilds its extra images, then returns the
     * map's idd as an int. The row is chosen by server id, or by local idd when id is "0". Missing
     * image keys are treated like empty ones here, but "id" must be present, and "idd" must be
     * present and numeric for the return value.
     */
    public int updateAgahi(HashMap<String,String> queryValues){
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("member_id", queryValues.get("member_id"));
        values.put("ti", queryValues.get("ti"));
        values.put("sb", queryValues.get("sb"));
        values.put("bo", queryValues.get("bo"));
        values.put("pr", queryValues.get("pr"));
        values.put("te", queryValues.get("te"));
        values.put("lo", queryValues.get("lo"));
        values.put("ad", queryValues.get("ad"));
        values.put("st", queryValues.get("st"));
        values.put("va", queryValues.get("va"));

        values.put("su", queryValues.get("su"));
        values.put("na", queryValues.get("na"));
        values.put("me", queryValues.get("me"));
        values.put("ra", queryValues.get("ra"));
        values.put("so", queryValues.get("so"));
        values.put("ma", queryValues.get("ma"));
        values.put("he", queryValues.get("he"));
        values.put("fi", queryValues.get("fi"));
        values.put("ak", queryValues.get("ak"));
        values.put("kw", queryValues.get("kw"));
        values.put("op", queryValues.get("op"));
        values.put("oi", queryValues.get("oi"));
       values.put("ur", queryValues.get("ur"));

        int extracount=0;
        for (int i=0;i<5;i++) {
            if (queryValues.get("im" + i) != null && !queryValues.get("im" + i).equals("")) {
                if (extracount == 0) {
                    values.put("im", queryValues.get("im" + i));
                }
                extracount++;
            }
        }

        // Ads not yet on the server (id 0) are matched by their local idd
        if (queryValues.get("id").equals("0"))
        {
            // If no row matches, update changes nothing and no error is raised; the extra image
            // rows below are still replaced.
            database.update("ag", values," idd=? ", new String[]{queryValues.get("idd")});
        } else {
            database.update("ag", values," id=? ", new String[]{queryValues.get("id")});
        }
        // Old extra images for this idd are all removed first, so the rows below become the full
        // new set, not an addition to the old one.
        database.execSQL("delete from  agahiextraimage where ag_idd = ?", new Object[]{queryValues.get("idd")});

        extracount=0;
        for (int i=0;i<5;i++) {
            if (queryValues.get("im" + i)!=null && !queryValues.get("im" + i).equals("")) {


                if (extracount!=0) {
                    database.execSQL("insert into agahiextraimage (temp_id,agahi_id,ag_idd,imageurl) values (0,0,?,?) ", new Object[]{queryValues.get("idd"), queryValues.get("im" + i)});
                }
                extracount++;
            }
        }
    database.close();

        // Integer.parseInt throws NumberFormatException when idd is missing or not numeric.
        return Integer.parseInt(queryValues.get("idd"));
    }



    /**
     * Loads one ad by local idd together with readable titles for its category, valid period and
     * location, plus up to four extra image URLs. If no row matches, only idd is set and the image
     * fields are "".
     */
    public util.Agahi getAgahi(int idd){
        SQLiteDatabase database = this.getReadableDatabase();
        util.Agahi agahi=new util.Agahi();
        agahi.idd=idd;
        // The LEFT JOINs keep the ad even when a lookup row is missing. SQLite's || gives NULL if
        // either title is NULL, so ctitle is only set when both the category and subcategory are
        // found, for example "Cars - Sedan".
        String selectQuery = "SELECT ag.*,(c.title || ' - ' || s.title)  as ctitle," +
                "v.title as vtitle,l.title as ltitle FROM ag  " +
                "left join subcat s on s.id=ag.su  " +
                "left join  cat c on c.id=s.catid  " +
                "left join  valid v on v.id=ag.va  " +
                "left join  location l on l.id=ag.lo  " +
                "where ag.idd='"+agahi.idd+"'";
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            agahi.id=cursor.getInt(cursor.getColumnIndex("id"));
            agahi.mi=cursor.getInt(cursor.getColumnIndex("member_id"));
            agahi.ti=cursor.getString(cursor.getColumnIndex("ti"));
            agahi.sb=cursor.getString(cursor.getColumnIndex("sb"));
            agahi.bo=cursor.getString(cursor.getColumnIndex("bo"));
            agahi.pr=cursor.getString(cursor.getColumnIndex("pr"));
            agahi.te=cursor.getString(cursor.getColumnIndex("te"));
            agahi.lo=cursor.getString(cursor.getColumnIndex("lo"));
            agahi.ad=cursor.getString(cursor.getColumnIndex("ad"));
            agahi.st=cursor.getInt(cursor.getColumnIndex("st"));
            agahi.va=cursor.getString(cursor.getColumnIndex("va"));
            agahi.im=cursor.getString(cursor.getColumnIndex("im"));
            agahi.su=cursor.getString(cursor.getColumnIndex("su"));
            agahi.na=cursor.getString(cursor.getColumnIndex("na"));
            agahi.ca=cursor.getString(cursor.getColumnIndex("ctitle"));
            agahi.vaT=cursor.getString(cursor.getColumnIndex("vtitle"));
            agahi.loT=cursor.getString(cursor.getColumnIndex("ltitle"));
            agahi.me=cursor.getString(cursor.getColumnIndex("me"));
            agahi.ra=cursor.getInt(cursor.getColumnIndex("ra"));
            agahi.so=cursor.getString(cursor.getColumnIndex("so"));
            agahi.kw=cursor.getString(cursor.getColumnIndex("kw"));
            agahi.cv=cursor.getInt(cursor.getColumnIndex("cv"));
            agahi.ur=cursor.getString(cursor.getColumnIndex("ur"));

        }

        // Extra image fields default to "" so that an ad with fewer than four extra images has no
        // null slots.
        agahi.im1="";
        agahi.im2="";
        agahi.im3="";
        agahi.im4="";
        if (agahi.im==null ) {
            agahi.im="";
        }
        cursor.close();

        int count=0;
        // Rows are taken in the order the query returns them; only the first four fill im1 to im4,
        // and any further rows are read but ignored.
        cursor=database.rawQuery("select * from agahiextraimage where ag_idd='"+agahi.idd+"' ", null);
        if (cursor.moveToFirst()) {
            do {
                count++;

                if (count == 1) {
                    agahi.im1 = cursor.getString(cursor.getColumnIndex("imageurl"));
                }
                if (count == 2) {
                    agahi.im2 = cursor.getString(cursor.getColumnIndex("imageurl"));
                }
                if (count == 3) {
                    agahi.im3 = cursor.getString(cursor.getColumnIndex("imageurl"));
                }
                if (count == 4) {
                    agahi.im4 = cursor.getString(cursor.getColumnIndex("imageurl"));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return agahi;
    }

    /**
     * Stores the server id for a locally created ad, so that later syncs can find it with
     * agahiExist and update it by id.
     */
    public void setAgahiID(int idd,int id){
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("update ag set id="+id+" where idd="+idd+" ");
    }

    /**
     * Returns 0 when no member is logged in; if several rows have islogin=1, the first row
     * returned is used.
     */
    public int getLoginedMemberid(){
        int m=0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT id FROM members where islogin=1 ";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (  cursor.moveToFirst()) {
            m=cursor.getInt(0);
        }

        cursor.close();
        return m;
    }
    /**
     * Changes only the member's name and returns the number of rows updated, which is 0 for an
     * unknown id.
     */
    public int updatemember(HashMap<String,String> queryValues){
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", queryValues.get("name"));
        return database.update("members", values, "id = ?", new String[]{queryValues.get("id")});
    }




    /**
     * Removes members, ads, extra images and messages. Favourites, settings, the up notice and the
     * lookup tables are kept.
     */
    public void logout(){
        SQLiteDatabase database = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM  members ";
        database.execSQL(deleteQuery);

        deleteQuery = "DELETE FROM  ag ";
        database.execSQL(deleteQuery);
        deleteQuery = "DELETE FROM  agahiextraimage ";
        database.execSQL(deleteQuery);
        deleteQuery = "DELETE FROM  message ";
        database.execSQL(deleteQuery);
        database.close();
    }

    /**
     * Removes only the member row; that member's ads and messages stay.
     */
    public void deletemember(String id){
        Log.d(LOGCAT, "delete");
        SQLiteDatabase database = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM  members where id=?";
        Log.d("query", deleteQuery);
        database.execSQL(deleteQuery, new Object[]{id});
        database.close();
    }

    /**
     * Fills wordList with the member's ads that are not deleted. The list is cleared first, so its
     * old contents are always replaced.
     */
    public void getAllAgahis(ArrayList<util.Agahi> wordList,int member_id,int status) {
        String selectQuery;
        wordList.clear();
        String q="";

       // A status of 4 or above lists every status
       if (status<4)
       {
           // Values 0 to 3 select one status; for example status 4 adds no filter and lists all of
           // them.
           q=" AND st="+status+" ";
       }



        // Ads with higher ra come first, and ties are ordered by cv rounded to a whole number,
        // highest first.
        selectQuery = "SELECT  id,ti,sb,im,ra,cv,idd ,st FROM ag where  de=0   and member_id="+member_id+" "+q+" order by ra desc,round(cv) desc";

        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                util.Agahi agahi=new util.Agahi();
                agahi.id=cursor.getInt(0);
                agahi.ti=cursor.getString(1);
                agahi.st=cursor.getInt(7);
                agahi.sb=cursor.getString(2);
                // The stored image value is returned with an "s" placed in front of it.
                agahi.im="s"+cursor.getString(3);
                agahi.ra=cursor.getInt(4);
                agahi.cv=cursor.getInt(5);
                agahi.idd=cursor.getInt(6);



                // Each status from 0 to 3 gets its own fixed label in da; any other status leaves
                // da unset.
                if (agahi.st==0) {
                        agahi.da="منتظر تایید";
                    }
                    if (agahi.st==1) {
                        agahi.da="تایید شده";
                    }
                    if (agahi.st==2) {
                        agahi.da="تایید نشده";
                    }
                    if (agahi.st==3) {
                        agahi.da="ارسال نشده";
                    }


                wordList.add(agahi);
            } while (cursor.moveToNext());
        }
        cursor.close();

    }

    /**
     * Counts the member's messages with del=0; COUNT(*) always returns one row, so the result is 0
     * when there are none.
     */
    public int getMessagesCount(int member_id) {
        int m=0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT count(*) as c FROM message where del=0   and mi="+member_id+" ";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (  cursor.moveToFirst()) {
            m=cursor.getInt(0);
        }

        cursor.close();
        return m;
    }


    /**
     * Returns the first up row, or an Up with default fields when the table is empty; insertUp
     * keeps at most one row there.
     */
    public util.Up getUp(){
        util.Up myUp=new util.Up();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM up   ";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (  cursor.moveToFirst()) {
            myUp.id=cursor.getInt(cursor.getColumnIndex("id"));
            myUp.seen=cursor.getInt(cursor.getColumnIndex("seen"));
            myUp.mand=cursor.getInt(cursor.getColumnIndex("mand"));
            myUp.title=cursor.getString(cursor.getColumnIndex("title"));
            myUp.body=cursor.getString(cursor.getColumnIndex("body"));
            myUp.yes=cursor.getString(cursor.getColumnIndex("yes"));
            myUp.no=cursor.getString(cursor.getColumnIndex("no"));
            myUp.url=cursor.getString(cursor.getColumnIndex("url"));
        }

        cursor.close();
        return myUp;
    }

    /**
     * Fills wordList with the member's messages that are not deleted, newest ts first. The list is
     * cleared before filling.
     */
    public void getMessages(ArrayList<util.Message> wordList,int member_id) {
        wordList.clear();
        String selectQuery = "SELECT  " +
                " * " +
                "FROM message where " +
                "  del=0   and mi="+member_id+"  " +
                " order by ts desc ";

        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                util.Message message=new util.Message();
                message.id=cursor.getInt(cursor.getColumnIndex("id"));
                message.ti=cursor.getString(cursor.getColumnIndex("ti"));
                message.ai=cursor.getInt(cursor.getColumnIndex("ai"));
                message.mi=cursor.getInt(cursor.getColumnIndex("mi"));
                message.em=cursor.getString(cursor.getColumnIndex("em"));
                message.te=cursor.getString(cursor.getColumnIndex("te"));
                message.bo=cursor.getString(cursor.getColumnIndex("bo"));
                message.ip=cursor.getString(cursor.getColumnIndex("ip"));
                message.de=cursor.getString(cursor.getColumnIndex("de"));
                message.ts=cursor.getString(cursor.getColumnIndex("ts"));
                message.del=cursor.getInt(cursor.getColumnIndex("del"));


                    wordList.add(message);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Returns one map per status that has at least one non-deleted ad of this member, with "c" the
     * count, "id" the status number as text and "name" its label. Statuses with no ads are left
     * out.
     */
    public ArrayList<HashMap<String, String>> getStatuss( int member_id) {
        ArrayList<HashMap<String, String>> wordLists = new ArrayList<HashMap<String, String>>();
        String selectQuery = "SELECT " +
                " st,count(*) as c " +
                "FROM ag where" +
                "   member_id="+member_id+" " +
                " and  de=0   " +
                "group by st";

             SQLiteDatabase database = this.getWritableDatabase();
            Cursor cursor = database.rawQuery(selectQuery, null);

             if (cursor.moveToFirst()) {
              do {
                     HashMap<String, String> wordList = new HashMap<String, String>();

                     wordList.put("c", cursor.getString(1));
                     if (cursor.getInt(0)==0) {
                          wordList.put("name", "منتظر تایید");
                       }
                      if (cursor.getInt(0)==1) {
                          wordList.put("name", "تایید شده");
                       }
                    if (cursor.getInt(0)==2) {
                          wordList.put("name", "تایید نشده");
                      }
                      if (cursor.getInt(0)==3) {
                           wordList.put("name", "ارسال نشده");
                      }

                 // The status number is turned into text by string concatenation, for example 2
                 // becomes "2".
                 wordList.put("id", cursor.getInt(0)+"");
                 wordLists.add(wordList);

             } while (cursor.moveToNext());
             }
             cursor.close();
        return wordLists;
         }



    /**
     * Returns a map holding only "name", or an empty map when the id has no member row.
     */
    public HashMap<String, String> getmemberInfo(String id){
        HashMap<String, String> wordList =new HashMap<String, String>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT "+
                "* " +
                "FROM members" +
                " where id=?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});

        if (cursor.moveToFirst()) {
            do {

                // Column index 1 is the second column of the members table in its declared order,
                // so this depends on the schema from the resource.
                wordList.put("name", cursor.getString(1));

            } while (cursor.moveToNext());
        }
        cursor.close();

        return wordList;
    }


    /**
     * Each row becomes a map with "id" and "name", in id order; getLocations, getCats and
     * getSubCats build their lists the same way.
     */
    public ArrayList<HashMap<String, String>> getValids() {
        ArrayList<HashMap<String, String>> wordLists = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase database = this.getReadableDatabase();

        String selectQuery = "SELECT " +
                "id,title " +
                "FROM valid   " +
                "order by id";
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> wordList = new HashMap<String, String>();


                wordList.put("name", cursor.getString(1));
                wordList.put("id", cursor.getString(0));


                wordLists.add(wordList);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return wordLists;
    }

    public ArrayList<HashMap<String, String>> getLocations() {
        ArrayList<HashMap<String, String>> wordLists = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase database = this.getReadableDatabase();

        String selectQuery = "SELECT " +
                "id,title " +
                "FROM location   " +
                "order by id";
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> wordList = new HashMap<String, String>();


                wordList.put("name", cursor.getString(1));
                wordList.put("id", cursor.getString(0));


                wordLists.add(wordList);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return wordLists;
    }

    /**
     * The category with id 3 is always left out of this list.
     */
    public ArrayList<HashMap<String, String>> getCats() {
        ArrayList<HashMap<String, String>> wordLists = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase database = this.getReadableDatabase();

        String selectQuery = "SELECT " +
                "id,title " +
                "FROM cat where id!=3 " +
                "order by id";

        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> wordList = new HashMap<String, String>();


                wordList.put("name", cursor.getString(1));
                wordList.put("id", cursor.getString(0));


                wordLists.add(wordList);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return wordLists;
    }

    /**
     * Lists the subcategories whose catid equals cat_id; an unknown category gives an empty list.
     */
    public ArrayList<HashMap<String, String>> getSubCats(int cat_id) {
        ArrayList<HashMap<String, String>> wordLists = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase database = this.getReadableDatabase();

        String selectQuery = "SELECT " +
                "id,title " +
                "FROM subcat where catid="+cat_id+" " +
                "order by id";

        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> wordList = new HashMap<String, String>();


                wordList.put("name", cursor.getString(1));
                wordList.put("id", cursor.getString(0));


                wordLists.add(wordList);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return wordLists;
    }



}
