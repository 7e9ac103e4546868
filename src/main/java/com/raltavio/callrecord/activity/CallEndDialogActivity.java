/*
 * Shows a card after a call, or for a record passed in by a caller, with the caller's details, a
 * player for the recording, and buttons to dial, delete, share, add a note, block, switch the
 * output stream and send invitations. onCreate sizes the window into a centred transparent dialog
 * and calls initViews, which finds the views and calls bindData. bindData picks the record and
 * calls refreshDisplay, which goes through preparePlayback to initMediaPlayer; the click listeners
 * are attached only after that. The handlers share callRecord, the single mediaPlayer, audioPath
 * and speakerOn. Users who have not purchased get a native banner ad, and their note saves pass
 * through an interstitial ad first.
 */
package com.raltavio.callrecord.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.storage.FileEncryptor;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.util.ApiConstants;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.amulyakhare.textdrawable.TextDrawable;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CallEndDialogActivity extends Activity {
    CircleImageView profileImage;
    TextView nameText, numberText, dateTimeText, currentTimeText, durationText;
    ImageView callIcon, deleteIcon, blockIcon, shareIcon, messageIcon, closeIcon, playIcon, speakerIcon, whatsappIcon, smsIcon, mailIcon;
    /**
     * Set to this in both onCreate and initViews; the helpers use it wherever a Context is needed.
     */
    Context context;
    SeekBar seekBar;
    /**
     * Stays null until initMediaPlayer builds one, and the handlers treat null as "no playable
     * recording". initMediaPlayer and switchAudioStream release it and replace it, and onDestroy
     * clears it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created anew on each play press and kept in a field so that pause and onPause can remove it
     * from handler.
     */
    private Runnable progressUpdater;
    /**
     * Created in initViews and used by every button handler; bindData uses a local instance of its
     * own for the lookup.
     */
    private CallRecordDatabase dbHelper;
    /**
     * Starts as an empty record; bindData closes the card when the lookup finds nothing.
     */
    CallRecord callRecord = new CallRecord();
    /**
     * Created with no Looper argument while the activity is built, so the posted progress updater
     * runs on the UI thread that owns the views.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the most recent banner request; the load callback binds only an ad that is this same
     * object.
     */
    NativeBannerAd nativeAd;
    LinearLayout adContainer;
    boolean adShown = false;
    private AppPreferences settings;
    /**
     * True plays the recording on STREAM_MUSIC and false on STREAM_VOICE_CALL. initMediaPlayer
     * reads it and the speaker button flips it.
     */
    private boolean speakerOn = true;
    /**
     * Reset for each note save and set once the interstitial loads, so that the 4-second fallback
     * stays out of the way.
     */
    private boolean interstitialReady = false;
    /**
     * The file the player reads; preparePlayback sets it and switchAudioStream reopens the same
     * file on the new stream.
     */
    private String audioPath = null;

    // The recording's plain file when it exists, else its ".acr" copy decrypted into the decrypted folder; null when neither can be had.
    private String getPlayablePath(String filePath) {
        File fileOriginal = new File(filePath);
        // A recording the ALL tab has not encrypted yet (as right after the call) is used as it is.
        if (fileOriginal.exists()) return filePath;
        // The encrypted copy keeps the same file name plus ".acr"; for example a recording named
        // rec1.amr is looked up as rec1.amr.acr in the encrypted folder and decrypts to rec1.amr
        // in the decrypted folder.
        File fileEncrypted = new File(StorageUtils.getEncryptedDir(context), fileOriginal.getName() + ".acr");
        File tempDecrypted = new File(StorageUtils.getDecryptedDir(context), fileOriginal.getName());
        if (fileEncrypted.exists()) {
            // Success is judged only by whether the output file exists afterwards.
            FileEncryptor.decrypt("YOUR_ENCRYPTION_KEY", fileEncrypted, tempDecrypted);
            if (tempDecrypted.exists()) {
                return tempDecrypted.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Inflates the banner layout into adContainer, fills in the ad's advertiser name, social
     * context, sponsored label, call to action and choices icon, then registers the title and the
     * button as clickable so that taps reach the ad SDK.
     */
    private void populateNativeAd(NativeBannerAd nativeAd) {
        // Clears any earlier registration before the ad is bound to new views.
        nativeAd.unregisterView();
        LinearLayout adView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.native_banner_ad_layout, adContainer, false);
        // Each call appends one more banner view to adContainer.
        adContainer.addView(adView);
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdChoicesView adOptionsView = new AdChoicesView(context, nativeAd, true);
        adChoicesContainer.addView(adOptionsView, 0);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        // INVISIBLE keeps the button's space in the layout, where GONE would collapse it.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }

    // Recreates the player on the chosen stream and resumes from the same position.
    private void switchAudioStream(boolean toSpeaker) {
        // With no player nothing is loaded, so the toggle only changes the flag and the icon.
        if (mediaPlayer != null) {
            // The position is read before release, because the released player can no longer
            // report it.
            int currentPos = mediaPlayer.getCurrentPosition();
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(context, Uri.parse(audioPath));
                if (toSpeaker) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
                // prepare is synchronous, so seekTo and start below act on a ready player.
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        CallEndDialogActivity.this.mediaPlayer.setScreenOnWhilePlaying(false);
                    }
                });
                // Resumes where the old player stopped; a position of 42,000 ms continues from
                // 42,000 ms on the new stream.
                mediaPlayer.seekTo(currentPos);
                // Playback starts here even if the old player was paused when the user toggled.
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a spinner that cannot be cancelled and requests an interstitial. When the ad loads it
     * is shown, and the note is saved when the ad is dismissed; if it has not loaded after 4
     * seconds, the timer saves the note instead. A load error is only logged, so in that case the
     * timer does the save.
     */
    private void showInterstitialThenSave(final String noteText) {
        // Cleared on each call so that the timer for this save judges only this request.
        interstitialReady = false;
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("Loading Ads");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
        // Saves the note anyway if no ad has loaded within 4 seconds.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!interstitialReady) {
                    if (pd.isShowing()) pd.dismiss();
                    dbHelper.saveNote(String.valueOf(callRecord.getId()), noteText);
                    Toast.makeText(context, "Note Save Successfully", Toast.LENGTH_LONG).show();
                }
            }
        }, 4000);
        final InterstitialAd interstitialAd = new InterstitialAd(context, getResources().getString(R.string.note_unit_id_interstitial));
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                if (pd.isShowing()) pd.dismiss();
                // Set before show so that the pending timer finds the flag true and does not save
                // the note itself.
                interstitialReady = true;
                interstitialAd.show();
                Log.d("ads", "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("ads", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("ads", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("ads", "Interstitial ad impression logged!");
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e("ads", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // On the ad path the note is written only after the user closes the ad.
                dbHelper.saveNote(String.valueOf(callRecord.getId()), noteText);
                Toast.makeText(context, "Note Save Successfully", Toast.LENGTH_LONG).show();
                Log.e("ads", "Interstitial ad dismissed.");
            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Sets up the context, the database helper and the preferences, looks up every view, binds the
     * record and sets the speaker icon to match speakerOn.
     */
    private void initViews() {
        context = this;
        dbHelper = new CallRecordDatabase(context);
        settings = AppPreferences.getInstance(context);
        callIcon = (ImageView) findViewById(R.id.iv_call);
        deleteIcon = (ImageView) findViewById(R.id.iv_delete);
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        messageIcon = (ImageView) findViewById(R.id.iv_msg);
        playIcon = (ImageView) findViewById(R.id.iv_play);
        profileImage = (CircleImageView) findViewById(R.id.iv_profile);
        closeIcon = (ImageView) findViewById(R.id.iv_close);
        blockIcon = (ImageView) findViewById(R.id.iv_block);
        nameText = (TextView) findViewById(R.id.tv_name);
        numberText = (TextView) findViewById(R.id.tv_num);
        dateTimeText = (TextView) findViewById(R.id.tv_date_time);
        speakerIcon = (ImageView) findViewById(R.id.iv_speakermode);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        currentTimeText = (TextView) findViewById(R.id.tv_current);
        durationText = (TextView) findViewById(R.id.tv_duration);
        whatsappIcon = (ImageView) findViewById(R.id.iv_whtup);
        smsIcon = (ImageView) findViewById(R.id.iv_sms);
        mailIcon = (ImageView) findViewById(R.id.iv_mail);
        adContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        durationText = (TextView) findViewById(R.id.tv_duration);
        durationText = (TextView) findViewById(R.id.tv_duration);
        // Must follow the lookups above, because bindData writes into these views and may call
        // finish, after which this method still goes on to set the icon.
        bindData();
        if (speakerOn) {
            speakerIcon.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerIcon.setImageResource(R.drawable.ic_speaker_mute);
        }
    }

    /**
     * Sets audioPath to the plain file when it exists, otherwise to a decrypted copy. If neither
     * can be had, it returns without building a player, so mediaPlayer stays as it was and the
     * play button shows its "not exists" message.
     */
    private void preparePlayback() {
        Log.e("playerfileupdate", "===>>>" + callRecord.getFilePath());
        // bindData has already finished the activity when the file path is null, so the File built
        // here has a path.
        if (new File(callRecord.getFilePath()).exists()) {
            audioPath = callRecord.getFilePath();
        } else {
            audioPath = getPlayablePath(callRecord.getFilePath());
            if (AppUtils.isNullOrEmpty(audioPath)) {
                // Only a call type of "1" hides the play button; for other types it stays visible
                // without a recording.
                if (callRecord.getCallType().equalsIgnoreCase("1")) {
                    playIcon.setVisibility(View.GONE);
                }
                return;
            }
        }
        initMediaPlayer();
    }

    /**
     * Replaces any player with a new one on audioPath, using the stream chosen by speakerOn, and
     * prepares it synchronously. It then writes the measured duration back to the database when it
     * differs, and sets up the seek bar.
     */
    private void initMediaPlayer() {
        if (!AppUtils.isNullOrEmpty(audioPath)) {
            // The old player is released before the field is overwritten, so its native resources
            // are freed.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(context, Uri.parse(audioPath));
                if (speakerOn) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both sides are text from AppUtils.formatDuration, so the database is written only
            // when the formatted strings differ.
            if (!callRecord.getDuration().equals(AppUtils.formatDuration(mediaPlayer.getDuration()))) {
                dbHelper.setRecordDuration(String.valueOf(callRecord.getId()), AppUtils.formatDuration(mediaPlayer.getDuration()));
            }
            // Replaces the stored duration that refreshDisplay showed with the one measured from
            // the file.
            durationText.setText(AppUtils.formatDuration(mediaPlayer.getDuration()));
            // The bar's range is in milliseconds, the same unit as getCurrentPosition and seekTo,
            // so a progress value is a playback position.
            seekBar.setMax(mediaPlayer.getDuration());
            seekBar.setTag(callRecord.getName());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromTouch) {
                    // isFromTouch filters out the updater's own setProgress calls, which would
                    // otherwise make the player seek to where it already is every 100 ms.
                    if (mediaPlayer != null && isFromTouch) {
                        mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * Requests a banner ad and fills adContainer through populateNativeAd when it loads; the other
     * callbacks only log.
     */
    private void loadNativeAd() {
        nativeAd = new NativeBannerAd(this, getString(R.string.native_unit_banner_id));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("ads", "Native ad is loaded and ready to be displayed!");
                // A callback from an ad that is no longer the one held in nativeAd is dropped, so
                // only the current request is bound.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                populateNativeAd(nativeAd);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("ads", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("ads", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("ads", "Native ad impression logged!");
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e("ads", "Native ad finished downloading all assets.");
            }
        });
        nativeAd.loadAd();
    }

    /**
     * Resets the card to the stored duration, a zero position and the play icon, then rebuilds the
     * player through preparePlayback.
     */
    public void refreshDisplay() {
        durationText.setText(callRecord.getDuration());
        currentTimeText.setText(getString(R.string.zero));
        playIcon.setImageResource(R.drawable.ic_play);
        preparePlayback();
    }

    /**
     * Picks the record: the "record" extra first, otherwise the database lookup filtered by the
     * private setting. It closes the card when there is none, fills in name, number, date and
     * avatar, and rebuilds playback last, once the record is known.
     */
    public void bindData() {
        CallRecordDatabase dbHelper = new CallRecordDatabase(context);
        // The lookup runs even when a record arrives in the intent; in that case its result is not
        // used.
        List<CallRecord> list = dbHelper.getLatestRecords(1);
        // A tapped list row sends its own record; without one (after a call) the latest is shown.
        CallRecord given = (CallRecord) getIntent().getSerializableExtra("record");
        if (given != null) {
            this.callRecord = given;
        } else if (list.size() != 0) {
            // Private records are only taken when the setting allows them.
            for (CallRecord callRecord : list) {
                if (settings.isPrivate() || callRecord.getPrivateFlag().equals("0")) {
                    // Later matches overwrite earlier ones, so the last qualifying entry in the
                    // list wins.
                    this.callRecord = callRecord;
                }
            }
        }
        // No call, or only a private one outside private mode: there is nothing to show.
        if (callRecord.getFilePath() == null) {
            finish();
            // The return only skips the binding below; initViews and onCreate still go on to the
            // end after finish.
            return;
        }
        nameText.setText(callRecord.getName());
        numberText.setText(callRecord.getNumber());
        dateTimeText.setText(callRecord.getDate() + " " + callRecord.getTime());
        // Without a photo URI, a named caller gets a round 75 by 75 drawable of the name's first
        // character in the primary colour on white, so a name starting with "K" shows "K". A
        // caller with no name gets the launcher icon, and a photo URI is loaded with Picasso.
        if (callRecord.getPhotoUri() == null) {
            if (!AppUtils.isNullOrEmpty(callRecord.getName())) {
                TextDrawable drawable = TextDrawable.builder().beginConfig().width(75).textColor(getResources().getColor(R.color.colorPrimary)).height(75).endConfig().buildRound(String.valueOf(callRecord.getName().charAt(0)), Color.WHITE);
                profileImage.setImageDrawable(drawable);
            } else {
                profileImage.setImageResource(R.mipmap.ic_launcher);
            }
        } else {
            Picasso.get().load(Uri.parse(callRecord.getPhotoUri())).into(profileImage);
        }
        Log.e("getCallerData", "=====>>>>" + callRecord);
        Log.e("record.getPrivateFlag()", "=====>>>>" + callRecord.getPrivateFlag());
        refreshDisplay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        settings = AppPreferences.getInstance(this);
        // The theme has to be set before setContentView so that the layout inflates with it.
        setTheme(settings.getAppTheme());
        setContentView(R.layout.activity_call_end_dialog);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        Window window = getWindow();
        // Full width with wrapped height, together with the centre gravity below, makes the
        // activity look like a floating card.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent window background lets only the layout's own card show.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);
        // A touch outside the card closes it.
        setFinishOnTouchOutside(true);
        // Must run before the listeners are attached, because they are set on the view fields that
        // initViews fills.
        initViews();
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callRecord.getNumber())));
            }
        });
        // "Yes" sets the record's deleted flag to "1" and keeps the file, matching the recycle bin
        // prompt. "No" removes both the database row and the file, so that choice cannot be undone
        // from here.
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                alertDialogBuilder.setTitle("Delete");
                alertDialogBuilder.setMessage("Do you want to Move Recording in Recycle bin?");
                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dbHelper.markRecordDeleted(String.valueOf(callRecord.getId()), "1");
                        dialog.cancel();
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dbHelper.deleteRecord(String.valueOf(callRecord.getId()));
                        StorageUtils.deleteFile(context, callRecord.getFilePath());
                        dialog.cancel();
                        finish();
                    }
                });
                alertDialogBuilder.show();
            }
        });
        // Sharing is open when the purchase and share settings are both on, or while the share
        // count is at most 10. With counts 0 through 10 allowed, the eleventh share is the last
        // before the "Upgrade" toast.
        shareIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String path;
                Intent share;
                if (settings.isPurchased() && settings.isShared()) {
                    path = callRecord.getFilePath();
                    // With data protection on, the path goes through getPlayablePath, which may
                    // decrypt a copy; a null result leads to the "not exists" toast below.
                    if (settings.isDataProtection()) {
                        path = getPlayablePath(callRecord.getFilePath());
                    }
                    share = new Intent(Intent.ACTION_SEND);
                } else if (settings.getShareCount() > 10) {
                    Toast.makeText(context, "Upgrade", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    path = callRecord.getFilePath();
                    if (settings.isDataProtection()) {
                        path = getPlayablePath(callRecord.getFilePath());
                    }
                    share = new Intent(Intent.ACTION_SEND);
                }
                if (path == null) {
                    Toast.makeText(context, "Recording not Exists", Toast.LENGTH_LONG).show();
                    return;
                }
                share.setType("audio/*");
                // A content Uri from the app's FileProvider, readable by the app that receives it.
                Uri sendUri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", new File(path));
                share.putExtra(Intent.EXTRA_STREAM, sendUri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share Sound File"));
                // The count goes up once the chooser is started, also for purchased users.
                settings.setShareCount(settings.getShareCount() + 1);
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        messageIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A non-null note from the database prefills the input and adds a Delete button;
                // with no note there is only Save and Cancel.
                String noteTxt = dbHelper.getNote(String.valueOf(callRecord.getId()));
                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                alert.setTitle("Add Note");
                alert.setMessage("Enter Note here");
                final EditText input = new EditText(context);
                input.setSingleLine();
                FrameLayout container = new FrameLayout(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margins are raw pixels, so their size on screen changes with screen density.
                params.leftMargin = 30;
                params.rightMargin = 30;
                input.setLayoutParams(params);
                container.addView(input);
                alert.setView(container);
                if (noteTxt != null) {
                    input.setText(noteTxt);
                    alert.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dbHelper.deleteNote(callRecord.getId());
                        }
                    });
                }
                alert.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Empty input is never saved; only a toast is shown.
                        if (input.getText().toString().length() > 0) {
                            // Purchased users save at once; everyone else goes through the
                            // interstitial flow.
                            if (settings.isPurchased()) {
                                dbHelper.saveNote(String.valueOf(callRecord.getId()), input.getText().toString());
                                Toast.makeText(context, "Note Save Successfully", Toast.LENGTH_LONG).show();
                            } else {
                                showInterstitialThenSave(input.getText().toString());
                            }
                        } else {
                            Toast.makeText(context, "Please Enter Note", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });
        blockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status 2 is what this button writes for a block and 0 for an unblock. A number
                // already on the status 2 list is unblocked; one already stored with status 1 is
                // refused; any other number is blocked.
                if (!dbHelper.hasContact(2, callRecord.getNumber())) {
                    if (!dbHelper.hasContact(1, callRecord.getNumber())) {
                        dbHelper.saveContactWithStatus(callRecord.getContactId(), callRecord.getName(), callRecord.getPhotoUri(), callRecord.getNumber(), 2);
                        // The icon tint is the only state the card shows for the block; it is not
                        // restored when the card opens.
                        blockIcon.setColorFilter(Color.parseColor("#D4002A"), PorterDuff.Mode.SRC_IN);
                        Toast.makeText(context, "Blocked Contact", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "enable to add in list", Toast.LENGTH_LONG).show();
                    }
                } else {
                    dbHelper.saveContactWithStatus(callRecord.getContactId(), callRecord.getName(), callRecord.getPhotoUri(), callRecord.getNumber(), 0);
                    blockIcon.setColorFilter(Color.parseColor("#9E9FA1"), PorterDuff.Mode.SRC_IN);
                    Toast.makeText(context, "Unblocked Contact", Toast.LENGTH_LONG).show();
                }
            }
        });
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null player means preparePlayback found nothing to play.
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        playIcon.setImageResource(R.drawable.ic_pause);
                        mediaPlayer.start();
                        // Polls every 100 ms and moves the bar while the player plays. Once playback
                        // has completed it stops reposting and resets the icon, bar and time; a
                        // pause removes it first.
                        progressUpdater = new Runnable() {
                            @Override
                            public void run() {
                                currentTimeText.setText(AppUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                                if (mediaPlayer.isPlaying()) {
                                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                                    handler.postDelayed(progressUpdater, 100);
                                } else {
                                    playIcon.setImageResource(R.drawable.ic_play);
                                    seekBar.setProgress(0);
                                    currentTimeText.setText(getString(R.string.zero));
                                }
                            }
                        };
                        // Runs once straight away so that the time shows without waiting 100 ms.
                        progressUpdater.run();
                    } else {
                        // The updater is removed before the pause, because a tick on a paused
                        // player would take its not-playing branch and reset the bar and time to
                        // zero.
                        handler.removeCallbacks(progressUpdater);
                        playIcon.setImageResource(R.drawable.ic_play);
                        mediaPlayer.pause();
                    }
                } else {
                    // The HTML font tag makes the Snackbar text white.
                    Snackbar.make(v, Html.fromHtml("<font color=\"#ffffff\">Recording not Exists</font>"), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        speakerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    // The flag changes before the player is rebuilt, so any later initMediaPlayer
                    // picks the same stream.
                    if (speakerOn) {
                        speakerOn = false;
                        switchAudioStream(false);
                        speakerIcon.setImageResource(R.drawable.ic_speaker_mute);
                    } else {
                        speakerOn = true;
                        switchAudioStream(true);
                        speakerIcon.setImageResource(R.drawable.ic_speaker);
                    }
                }
            }
        });
        // Each of the three invitation buttons starts its intent with the invite text and the
        // store link, then closes the card.
        whatsappIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.inivite_txt) + " " + ApiConstants.playStoreUrl);
                // Setting the package sends the intent straight to that app instead of showing a
                // chooser.
                share.setPackage("com.whatsapp");
                startActivity(share);
                finish();
            }
        });
        smsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The smsto URI addresses the caller's number, and the "sms_body" extra prefills
                // the message.
                Uri smsUri = Uri.parse("smsto:" + callRecord.getNumber());
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                sendIntent.putExtra("sms_body", getString(R.string.inivite_txt) + " " + ApiConstants.playStoreUrl);
                startActivity(sendIntent);
                finish();
            }
        });
        mailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Inivate Friend For ACR");
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.inivite_txt) + " " + ApiConstants.playStoreUrl);
                // The "message/rfc822" type limits the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                startActivity(emailIntent);
                finish();
            }
        });
        // Ads are loaded only for users who have not purchased.
        if (!settings.isPurchased()) {
            loadNativeAd();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback and its updater stop when the screen leaves the foreground, and the icon is
        // reset to match.
        // pause() can throw when the player is in an invalid state, so the error is only logged.
        if (mediaPlayer != null) {
            try {
                handler.removeCallbacks(progressUpdater);
                mediaPlayer.pause();
                playIcon.setImageResource(R.drawable.ic_play);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The updater and the player go with the screen.
        handler.removeCallbacksAndMessages(null);
        // Cleared after release so that any later null check treats the player as gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
