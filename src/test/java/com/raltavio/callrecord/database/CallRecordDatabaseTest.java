package com.raltavio.callrecord.database;

import android.content.Context;

import com.raltavio.callrecord.TestHost;
import com.raltavio.callrecord.model.BlockedEntry;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.util.BackupUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CallRecordDatabaseTest {

    private Context context;
    private CallRecordDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = new CallRecordDatabase(context);
    }

    /** Inserts and finishes a 65-second call of the given type, as the recorder does. */
    private String record(String number, String type) throws Exception {
        String path = StorageUtils.getRecordingPath(number, context);
        String id = db.insertRecord(context, path, number, 0);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[1500]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(65000, 0));
        db.finishRecord(id, type, path, "12.5", "77.1");
        return id;
    }

    @Test
    public void finishedRecordIsListedByStatusAndFlags() throws Exception {
        String incoming = record("+911111111111", "1");
        String outgoing = record("+912222222222", "2");

        List<CallRecord> out = db.getRecords(0, 10, 2);
        assertEquals(1, out.size());
        CallRecord r = out.get(0);
        assertEquals(outgoing, String.valueOf(r.getId()));
        assertEquals("+912222222222", r.getNumber());
        assertEquals("+912222222222", r.getName());
        assertEquals("2", r.getCallType());
        assertEquals("1:05", r.getDuration());
        assertEquals("1.5 kB", r.getSize());
        assertEquals("0", r.getPrivateFlag());
        assertEquals(2, db.getRecords(0, 10, 0).size());
        assertEquals(incoming, String.valueOf(db.getRecords(0, 10, 1).get(0).getId()));
        assertEquals(outgoing, String.valueOf(db.getLatestRecords(1).get(0).getId()));

        db.setRecordFavorite(incoming, "1");
        db.setRecordPrivate(incoming, 1);
        CallRecord in = db.getRecords(0, 10, 1).get(0);
        assertEquals("1", in.getFavorite());
        assertEquals("1", in.getPrivateFlag());

        db.markRecordDeleted(incoming, "1");
        assertTrue(db.getRecords(0, 10, 1).isEmpty());
        CallRecord deleted = db.getAllRecords().get(1);
        assertEquals("1", deleted.getDeletedFlag());
        assertEquals("0", deleted.getFavorite());
        db.markRecordDeleted(incoming, "0");
        assertEquals(1, db.getRecords(0, 10, 1).size());
    }

    @Test
    public void contactsByStatusAndPrivacy() {
        db.saveContactWithStatus(null, "Blocked", null, "+913333333333", 2);
        db.saveContact(null, "Secret", null, "+914444444444");

        List<BlockedEntry> blocked = db.getContactsByStatus(2);
        assertEquals(1, blocked.size());
        assertEquals("Blocked", blocked.get(0).getName());
        assertTrue(db.hasContact(2, "3333333333"));
        assertFalse(db.hasContact(1, "3333333333"));
        assertTrue(db.isPrivateContact("+914444444444"));
        assertEquals("+914444444444", db.getPrivateContacts().get(0).getNumber());

        db.setContactStatus(String.valueOf(blocked.get(0).getId()), 0);
        assertTrue(db.getContactsByStatus(2).isEmpty());
    }

    @Test
    public void backupZipIsEncryptedAndRestoresTheRecords() throws Exception {
        TestHost.linkDataDir(context);
        String id = record("+915555555555", "1");
        String key = BackupUtils.hashString("user@example.com");

        File zip = BackupUtils.createBackupZip(context, key);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(zip)) {
            assertEquals(2, in.read(head));
        }
        assertNotEquals("PK", new String(head, "ISO-8859-1"));

        db.deleteRecord(id);
        assertTrue(db.getAllRecords().isEmpty());
        BackupUtils.restoreBackup(context, key);
        assertEquals(id, String.valueOf(new CallRecordDatabase(context).getAllRecords().get(0).getId()));
    }
}
