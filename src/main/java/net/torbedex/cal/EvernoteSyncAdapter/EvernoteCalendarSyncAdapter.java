/*
 * Keeps a calendar for an Evernote account in step with the account's reminder notes, in both
 * directions. onPerformSync checks the Evernote session and ensures the calendar exists. It then
 * compares the server's sync state with the USN and full-sync time saved in CalActivity.prefs to
 * choose a full pull, an incremental pull or none. syncFromServer fetches filtered chunks and
 * writeNotesToCalendar turns each reminder note into an event row. pushLocalChanges then sends
 * dirty events back as notes, and one more pull runs when the server's numbers jumped past the
 * pushed ones. The fields user and lastSyncUsn are shared by all these steps.
 */
package net.torbedex.cal.EvernoteSyncAdapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evernote.client.android.AuthenticationResult;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.User;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;

import java.util.List;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.sync.AbstractCalSyncAdapter;

public class EvernoteCalendarSyncAdapter extends AbstractCalSyncAdapter {

    /**
     * Loaded from prefs key "40" on each run and raised by pushLocalChanges to the USN of each
     * note it creates or updates, so the pull after a push starts from the last pushed USN.
     */
    int lastSyncUsn;
    /**
     * Kept on the adapter between runs; if getUser fails, the user from an earlier run is reused.
     * Its shard and id build the note links written to every event row.
     */
    User user;

    public EvernoteCalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    protected String getAccountType() {
        return "net.torbedex.cal.evernote";
    }
    @Override
    protected String getLogTag() {
        return "EvernoteSyncAdapter";
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.e(getLogTag(), "started");

        // Without a logged-in session nothing is read or written, and the next sync tries again.
        if(EvernoteSession.getInstance().isLoggedIn() == false){
            return;
        }

        ContentResolver cr = getContext().getContentResolver();
        String userName = null;

        try{
            user = EvernoteSession.getInstance().getEvernoteClientFactory().getUserStoreClient().getUser();
            if (user == null)
                return; // No user available from the session
            userName = user.getUsername();
        }
        catch(EDAMUserException | EDAMSystemException | TException exception){
            // The account name only stands in as the calendar's display name for ensureCalendar.
            userName = account.name;
            // The notes' links need the user, so without one from an earlier run nothing is
            // pulled and the markers stay.
            if (user == null)
                return;
        }

        // The prefs are read and written below, so they are loaded first when still null.
        if (CalActivity.prefs == null)
            CalActivity.loadSettingsAndSync(getContext(), getContext().getContentResolver());


        try{

            // Verify/create the account's calendar
            ensureCalendar(cr, account, userName, null);

            AuthenticationResult session = EvernoteSession.getInstance().getAuthenticationResult();

            String token = session.getAuthToken();
            String noteStoreUrl = session.getNoteStoreUrl();

            // A NoteStore client of its own, over HTTP to the session's note store URL. The auth
            // token goes with each call rather than with the transport.
            THttpClient noteStoreTransport = new THttpClient(noteStoreUrl);
            TBinaryProtocol noteStoreProtocol = new TBinaryProtocol(noteStoreTransport);
            NoteStore.Client noteStore = new NoteStore.Client(noteStoreProtocol, noteStoreProtocol);

            // updateCount is the highest USN on the server; fullSyncBefore is the time before
            // which clients must resync everything.
            SyncState syncState = noteStore.getSyncState(token);
            int currentUsn = syncState.getUpdateCount();
            long fullTimestamp = syncState.getFullSyncBefore();

            // Both default to 0 on a first run. A positive fullSyncBefore then forces a full pull,
            // and otherwise any nonzero server USN differs from 0 and pulls from USN 0, which has
            // the same effect.
            lastSyncUsn = CalActivity.prefs.getInt("40", 0);
            long lastFullSync = CalActivity.prefs.getLong("41", 0L);

            // Only notes and their attributes are requested, because the reminder fields live in
            // the attributes. Notebooks, tags, resources, searches and application data are left
            // out to keep the chunks small.
            SyncChunkFilter filter = new SyncChunkFilter();
            filter.setIncludeExpunged(false);
            filter.setIncludeLinkedNotebooks(false);
            filter.setIncludeNoteApplicationDataFullMap(false);
            filter.setIncludeNoteAttributes(true);
            filter.setIncludeNotebooks(false);
            filter.setIncludeNoteResourceApplicationDataFullMap(false);
            filter.setIncludeNoteResources(false);
            filter.setIncludeNotes(true);
            filter.setIncludeResourceApplicationDataFullMap(false);
            filter.setIncludeResources(false);
            filter.setIncludeSearches(false);
            filter.setIncludeTags(false);

            // Example: saved "41" is 1000 and the server says 2000, so everything is pulled from
            // USN 0. With "41" current, saved "40" 500 and server USN 520, only USNs after 500 are
            // pulled. With 520 on both sides no pull runs.
            if(fullTimestamp > lastFullSync) {

                // Pull all notes from the server into the calendar

                Log.e(getLogTag(), "Full sync.");

                syncFromServer(account, token, currentUsn, fullTimestamp, noteStore, 0, filter);


            } else if(currentUsn != lastSyncUsn){

                // Pull notes changed since the last sync into the calendar

                Log.e(getLogTag(), "Incremental sync.");
                syncFromServer(account, token, currentUsn, fullTimestamp, noteStore, lastSyncUsn, filter);
            }

            // Push local calendar changes to Evernote

            Log.e(getLogTag(), "Send changes from local.");

            // Example: lastSyncUsn is 520 and a push returns USN 523, so someone else changed
            // something in between and true is returned. This pull starts from 523. Because
            // syncFromServer loops do-while, it fetches at least one chunk even when 523 already
            // exceeds currentUsn.
            if(pushLocalChanges(account, token, noteStore) == true){

                // Pull again if the server has changes beyond the pushed ones
                Log.e(getLogTag(), "Incremental sync after 'Send changes'.");
                syncFromServer(account, token, currentUsn, fullTimestamp, noteStore, lastSyncUsn, filter);
            }

            // Written only when every step above finished without throwing, so a failed run
            // repeats the same range next time. The USN saved is the one read at the start of the
            // run.
            SharedPreferences.Editor editor = CalActivity.prefs.edit();
            editor.putInt("40", currentUsn);
            editor.putLong("41", fullTimestamp);
            editor.commit();
        }
        catch(SecurityException | NullPointerException | EDAMUserException | EDAMSystemException | TException exception){
            // Any of these errors ends the run with just a log line, and the saved prefs stay as
            // they were.
            String error = exception.getMessage();
            if(error != null)
                Log.e(getLogTag(), error);
        }
    }

    /**
     * Each call asks for up to 100 entries after lastSyncUsn. chunkHighUSN is the highest USN in
     * the returned chunk, and 0 means there is nothing more. Example: starting at 500 with
     * currentUsn 720, chunks ending at 600 and 720 take two calls. The lastSyncUsn parameter hides
     * the field, so the field is not changed here.
     */
    private void syncFromServer(Account account, String token, int currentUsn, long fullTimestamp, NoteStore.Client noteStore, int lastSyncUsn, SyncChunkFilter filter) throws EDAMUserException, EDAMSystemException, TException {

        int updateCount = currentUsn;
        do {
            SyncChunk updatedNotes = noteStore.getFilteredSyncChunk(token, lastSyncUsn, 100, filter);

            updateCount = updatedNotes.getChunkHighUSN();
            if(updateCount == 0)
                break;

            List<Note> syncChunkNotes= updatedNotes.getNotes();
            // Errors inside are caught per note, so the loop always goes on to the next chunk.
            writeNotesToCalendar(account, syncChunkNotes);

            lastSyncUsn = updateCount;

        }while(updateCount < currentUsn);

    }

    /**
     * Exceptions are caught per note, so a failing note is skipped and the rest of its chunk is
     * still written. The caller goes on to the next chunk.
     */
    private void writeNotesToCalendar(Account account, List<Note> syncChunkNotes) throws SecurityException, EDAMUserException, EDAMSystemException, TException {


        String eventTitle = null;
        // Column 0 of this projection is read as the event row id when updating.
        String[] projection = EventEditActivity.EVENT_PROJECTION;

        Cursor calendarEventCursor = null;
        try {
            ContentResolver cr = getContext().getContentResolver();
            // Every query, insert, update and delete below goes through this URI, which carries
            // the account name and type.
            Uri uri = ColorUtils.addSyncAdapterParams(CalendarContract.Events.CONTENT_URI, account.name, account.type);

            if(syncChunkNotes == null)
                return;

            for (Note evernoteNote : syncChunkNotes) {
              try {

                NoteAttributes noteAttributes = evernoteNote.getAttributes();

                // Notes without either of these attributes are skipped
                if (noteAttributes.isSetReminderTime() == true || noteAttributes.isSetReminderDoneTime() == true) {

                    String id = evernoteNote.getGuid();

                    // Delete and continue
                    if (evernoteNote.isSetDeleted() == true) {
                        // _SYNC_ID holds the note GUID, so this removes the event mirrored from
                        // the deleted note.
                        String deleteExpression = CalendarContract.Events._SYNC_ID + "=?";
                        cr.delete(uri, deleteExpression, new String[]{id});
                        continue;
                    }

                    eventTitle = evernoteNote.getTitle();
                    // A done reminder gets the check-mark prefix, and the startsWith test keeps a
                    // title that already has one from getting it twice. pushLocalChanges strips
                    // the prefix again before sending the title back.
                    if (noteAttributes.getReminderDoneTime() > 0 && eventTitle.startsWith("✅ ") == false)
                        eventTitle = "✅ " + eventTitle;

                    // calendarId is numeric and joined in directly, while the GUID is bound as a
                    // selection argument.
                    String where = CalendarContract.Events.CALENDAR_ID + "=" + super.calendarId +
                            " AND " + CalendarContract.Events._SYNC_ID + "=?";
                    // One cursor variable serves every note. It is closed here before the next
                    // query, and the finally block closes the last one.
                    if (calendarEventCursor != null)
                        calendarEventCursor.close(); // cursor of the previous note
                    calendarEventCursor = cr.query(uri, projection, where, new String[]{id}, null);

                    ContentValues newEventValues = new ContentValues();
                    newEventValues.put(CalendarContract.Events.CALENDAR_ID, super.calendarId);
                    // Start and end are both the reminder time in epoch milliseconds, so each
                    // event has zero length.
                    newEventValues.put(CalendarContract.Events.DTSTART, noteAttributes.getReminderTime());
                    newEventValues.put(CalendarContract.Events.DTEND, noteAttributes.getReminderTime());
                    newEventValues.put(CalendarContract.Events.EVENT_TIMEZONE, CalActivity.timeZone.getID());
                    newEventValues.put(CalendarContract.Events.TITLE, eventTitle);
                    newEventValues.put(CalendarContract.Events._SYNC_ID, id);
                    newEventValues.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
                    // SYNC_DATA1 keeps the note's USN, while SYNC_DATA2 and SYNC_DATA3 keep a web
                    // link and an app link built from the user's shard and id.
                    newEventValues.put(CalendarContract.Events.SYNC_DATA1, evernoteNote.getUpdateSequenceNum()); // USN
                    newEventValues.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
                    newEventValues.put(CalendarContract.Events.SYNC_DATA2, "https://www.evernote.com/shard/" + user.getShardId() + "/nl/" + user.getId() + '/' + evernoteNote.getGuid());
                    newEventValues.put(CalendarContract.Events.SYNC_DATA3, "evernote:///view/" + user.getId() + '/' + user.getShardId() + '/' + evernoteNote.getGuid() + '/' + evernoteNote.getGuid() + '/');
                    // Clearing DIRTY keeps a row that was just pulled from being pushed back by
                    // pushLocalChanges.
                    newEventValues.put(CalendarContract.Events.DIRTY, 0);


                    // Update the existing event or insert a new one
                    if (calendarEventCursor != null) {
                        // A row with the same calendar and GUID is updated by its id; otherwise a
                        // new row is inserted. If the query returned null, nothing is written for
                        // this note.
                        if (calendarEventCursor.moveToFirst()) {
                            long rowId = calendarEventCursor.getLong(0);
                            String filter = CalendarContract.Events._ID + "=" + rowId;
                            cr.update(uri, newEventValues, filter, null);
                        } else
                            cr.insert(uri, newEventValues);
                    }
                }
              } catch (Exception exception) {
                String error = exception.getMessage();
                if(error != null)
                    Log.e(getLogTag(), error);
                Crashlytics.logException(exception);
              }
            }

        } catch (Exception exception) {
            String error = exception.getMessage();
            if(error != null)
                Log.e(getLogTag(), error);

            Crashlytics.logException(exception);
        }
        finally{
            if (calendarEventCursor != null)
                calendarEventCursor.close();
        }

    }

    /**
     * Sends every dirty event of this calendar to Evernote as a delete, create or update. Returns
     * true when any returned USN is more than one past the previous lastSyncUsn.
     */
    boolean pushLocalChanges(Account account, String token, NoteStore.Client noteStore){

        int newUSN;
        boolean wasSynched = false;
        Cursor calendarEventCursor = null;

        try {
            ContentResolver cr = getContext().getContentResolver();
            Uri uri = ColorUtils.addSyncAdapterParams(CalendarContract.Events.CONTENT_URI, account.name, account.type);

            String calID = "" + calendarId;
            String[] projection = EventEditActivity.EVENT_PROJECTION;
            // DIRTY<>0 selects the rows changed locally since they were last written by this
            // adapter.
            String selection = CalendarContract.Events.CALENDAR_ID + "=" + calID + " AND " + CalendarContract.Events.DIRTY + "<>0";
            String[] selectionArgs = null;
            String sortOrder = null;

            calendarEventCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            if (calendarEventCursor != null) {
                while (calendarEventCursor.moveToNext()) {

                    // If flagged for deletion... & continue
                    int delete = calendarEventCursor.getInt(35);
                    // A value of 1 in column 35 marks a local delete. The note GUID comes from
                    // column 26, and the loop goes on without updating this row.
                    if (delete == 1) {
                        // Delete evernote note
                        try {
                            noteStore.deleteNote(token, calendarEventCursor.getString(26));
                        } catch (EDAMUserException err) {
                            System.out.println("EDAMUserException: " + err);
                        } catch (EDAMNotFoundException err) {
                            System.out.println("EDAMNotFoundException: Invalid parent notebook GUID");
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        continue;
                    }

                    // New notes get an empty ENML body, since a created note needs content.
                    // Updates send only the title and reminder time.
                    String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                            + "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">"
                            + "<en-note></en-note>";
                    Note newNote = new Note();
                    String title = calendarEventCursor.getString(3);
                    // The check mark and the space after it are two chars, so substring(2) leaves
                    // the bare title.
                    if (title.startsWith("✅ "))
                        title = title.substring(2);
                    newNote.setTitle(title);

                    NoteAttributes attributes = new NoteAttributes();
                    // Column 7 holds the event start in epoch milliseconds, which becomes the
                    // reminder time.
                    attributes.setReminderTime(calendarEventCursor.getLong(7));

                    newNote.setAttributes(attributes);

                    Note responseNote = null;
                    // Update or add new note
                    if (calendarEventCursor.isNull(29) == true || calendarEventCursor.getString(29).isEmpty() == true) {
                        newNote.setContent(content);
                        try {
                            responseNote = noteStore.createNote(token, newNote);
                        } catch (EDAMUserException err) {
                            System.out.println("EDAMUserException: " + err);
                            // After a failed call the row keeps DIRTY set, so it is sent again on
                            // the next sync.
                            continue;
                        } catch (EDAMNotFoundException err) {
                            System.out.println("EDAMNotFoundException: Invalid parent notebook GUID");
                            continue;
                        } catch (Exception err) {
                            err.printStackTrace();
                            continue;
                        }
                    } else {
                        String noteId = calendarEventCursor.getString(26);
                        newNote.setGuid(noteId);
                        try {
                            responseNote = noteStore.updateNote(token, newNote);
                        } catch (EDAMUserException err) {
                            System.out.println("EDAMUserException: " + err);
                            continue;
                        } catch (EDAMNotFoundException err) {
                            System.out.println("EDAMNotFoundException: Invalid parent notebook GUID");
                            continue;
                        } catch (Exception err) {
                            err.printStackTrace();
                            continue;
                        }
                    }

                    // If successful, update db row
                    if (responseNote != null) {
                        newUSN = responseNote.getUpdateSequenceNum();
                        // Example: lastSyncUsn 520 and newUSN 521 means only this push happened on
                        // the server, while 523 means two other changes came between.
                        if (newUSN > lastSyncUsn + 1)
                            wasSynched = true;
                        lastSyncUsn = newUSN;

                        ContentValues newEventValues = new ContentValues();
                        newEventValues.put(CalendarContract.Events._SYNC_ID, responseNote.getGuid());
                        newEventValues.put(CalendarContract.Events.SYNC_DATA1, newUSN); // USN
                        newEventValues.put(CalendarContract.Events.SYNC_DATA2, "https://www.evernote.com/shard/" + user.getShardId() + "/nl/" + user.getId() + '/' + responseNote.getGuid());
                        newEventValues.put(CalendarContract.Events.DIRTY, 0);

                        // Writing the GUID into _SYNC_ID lets later pulls find this row, and
                        // clearing DIRTY stops it from being sent again.
                        long rowId = calendarEventCursor.getLong(0);
                        String filter = CalendarContract.Events._ID + "=" + rowId;
                        cr.update(uri, newEventValues, filter, null);
                    }
                }
            }
        } catch (Exception exception){

            String error = exception.getMessage();
            if(error != null)
                Log.e(getLogTag(), error);

            Crashlytics.logException(exception);
        }
        finally {
            if(calendarEventCursor != null)
                calendarEventCursor.close();
            // Always report the result, whatever was thrown
            return wasSynched;
        }
    }
}
