package com.raltavio.callrecord.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.raltavio.callrecord.activity.Calls.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallEndDialogActivityTest {
    private Calls calls;
    private String id;

    @Before
    public void setUp() throws Exception {
        calls = new Calls();
        id = calls.record("+911111111111", "1", 0);
    }

    /** The card as a tapped row opens it. */
    private CallEndDialogActivity card() {
        Intent intent = new Intent(calls.context, CallEndDialogActivity.class).putExtra("record", calls.find(id));
        return Robolectric.buildActivity(CallEndDialogActivity.class, intent).setup().get();
    }

    private static String text(CallEndDialogActivity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static int image(CallEndDialogActivity card, int id) {
        return shadowOf(((ImageView) card.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle(1);
    }

    @Test
    public void playsSeeksAndSwitchesTheLoudspeaker() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CallEndDialogActivity card = card();
        assertEquals("1:05", text(card, R.id.tv_duration));
        card.findViewById(R.id.iv_play).performClick();
        idle(2);
        assertEquals(R.drawable.ic_pause, image(card, R.id.iv_play));
        assertEquals(2000, players.get(0).getCurrentPosition(), 100);
        assertEquals(2000, ((SeekBar) card.findViewById(R.id.seek_bar)).getProgress(), 100);
        SeekBar seek = card.findViewById(R.id.seek_bar);
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(32500, players.get(0).getCurrentPosition(), 500);

        card.findViewById(R.id.iv_speakermode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_speaker_mute, image(card, R.id.iv_speakermode));
        MediaPlayer earpiece = players.get(1);
        assertEquals(32500, earpiece.getCurrentPosition(), 500);
        assertTrue(earpiece.isPlaying());
        card.findViewById(R.id.iv_play).performClick();
        assertFalse(earpiece.isPlaying());
        assertEquals(R.drawable.ic_play, image(card, R.id.iv_play));
    }

    @Test
    public void callsBackSharesAndInvites() {
        CallEndDialogActivity card = card();
        card.findViewById(R.id.iv_call).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+911111111111", dial.getDataString());
        card.findViewById(R.id.iv_share).performClick();
        Intent share = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(calls.find(id).getFilePath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(1, AppPreferences.getInstance(card).getShareCount());
        card.findViewById(R.id.iv_whtup).performClick();
        assertEquals("com.whatsapp", shadowOf(card).getNextStartedActivity().getPackage());
        assertTrue(card.isFinishing());
        card.findViewById(R.id.iv_sms).performClick();
        Intent sms = shadowOf(card).getNextStartedActivity();
        assertEquals("smsto:+911111111111", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("http"));
        card.findViewById(R.id.iv_mail).performClick();
        assertEquals("message/rfc822", shadowOf(card).getNextStartedActivity().getType());
    }

    @Test
    public void notesAreAddedEditedAndDeleted() {
        CallEndDialogActivity card = card();
        String[] notes = {"call back Monday", "call back Tuesday"};
        for (String note : notes) {
            card.findViewById(R.id.iv_msg).performClick();
            Calls.find(dialog().getWindow().getDecorView(), EditText.class).setText(note);
            press(DialogInterface.BUTTON_POSITIVE);
            idle(4);
            assertEquals(note, calls.db.getNote(id));
        }
        card.findViewById(R.id.iv_msg).performClick();
        assertEquals(notes[1], Calls.find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNull(calls.db.getNote(id));
    }

    @Test
    public void blocksUnblocksAndDeletes() throws Exception {
        CallEndDialogActivity card = card();
        card.findViewById(R.id.iv_block).performClick();
        assertTrue(calls.db.hasContact(2, "+911111111111"));
        card.findViewById(R.id.iv_block).performClick();
        assertFalse(calls.db.hasContact(2, "+911111111111"));

        card.findViewById(R.id.iv_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", calls.find(id).getDeletedFlag());
        assertTrue(card.isFinishing());
        String path = calls.find(id).getFilePath();
        card = card();
        card.findViewById(R.id.iv_delete).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(calls.find(id));
        assertFalse(new File(path).exists());
    }

    @Test
    public void withoutARecordTheCardShowsTheLatestCallUnlessPrivate() throws Exception {
        calls.record("+912222222222", "2", 0);
        CallEndDialogActivity card = Robolectric.buildActivity(CallEndDialogActivity.class).setup().get();
        assertEquals("+912222222222", text(card, R.id.tv_num));
        calls.record("+913333333333", "2", 1);
        assertTrue(Robolectric.buildActivity(CallEndDialogActivity.class).setup().get().isFinishing());
    }
}
