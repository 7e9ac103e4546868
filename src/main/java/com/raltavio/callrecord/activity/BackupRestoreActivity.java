/*
 * Backs up the call-record database as database.zip in the backup directory and restores it from
 * there, through two clickable text views. It also asks for the PIN again when the screen comes
 * back after a pause. Backup exports the database through CallRecordDatabase, zips it with
 * backupToZip and passes it to FileEncryptor.encrypt with the key from getCipherKey. Restore
 * decrypts with the same key into a temporary file, unpacks it through resolveEntry and has the
 * database helper load the result. Both paths run on the main thread and share one non-cancelable
 * progress dialog. The paused and pinShown flags, set across onPause, onResume and
 * onActivityResult, decide when the PIN screen is launched.
 */
package com.raltavio.callrecord.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.storage.FileEncryptor;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupRestoreActivity extends AppCompatActivity {



	Context context;
	/**
	 * One dialog serves both backup and restore; it is non-cancelable, so it stays up until the
	 * code dismisses it.
	 */
	private ProgressDialog progressDialog;
	private CallRecordDatabase dbHelper;
	AppPreferences settings;
	
	/**
	 * Stays null when the app is purchased, which is why onDestroy checks it.
	 */
	private AdView bannerAdView;
	
	/**
	 * paused is set in onPause and cleared by onBackPressed and by the PIN result; pinShown keeps
	 * onResume from launching a second PIN screen while one is open.
	 */
	boolean paused = false, pinShown = false;


	/**
	 * Writes the exported database as the single entry of database.zip in the backup directory.
	 * A failed write is rethrown, so no path is returned for a zip that was not written.
	 */
	private String backupToZip() throws IOException {
		// The name is fixed, so each backup replaces the previous database.zip and restore always
		// reads that same file.
		File outputFile = new File(StorageUtils.getBackupDirectory(this),"database.zip");

		// backupDatabase returns the path of an exported copy of the database; the finally block
		// below removes that copy whether zipping succeeds or fails.
		File inputFile = new File(dbHelper.backupDatabase());

		try {
			ZipOutputStream zos = new ZipOutputStream(
					new BufferedOutputStream(new FileOutputStream(outputFile)));

			byte data[] = new byte[2048];

			FileInputStream fis = new FileInputStream(inputFile);

			BufferedInputStream origin = new BufferedInputStream(fis, 2048);

			try {

				// Keeps only the part after the last slash, so the archive holds one entry with a
				// bare file name and no directories.
				ZipEntry entry = new ZipEntry(inputFile.getName().substring(
						inputFile.getName().lastIndexOf("/") + 1));

				zos.putNextEntry(entry);

				int count;

				// read returns -1 at end of file and may return fewer than 2048 bytes, so only
				// count bytes are written each time.
				while ((count = origin.read(data, 0, 2048)) != -1) {
					zos.write(data, 0, count);

				}

			} finally {

				zos.close();

				origin.close();
			}

		} catch (FileNotFoundException fe) {
			throw fe;
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (inputFile.exists()) {
				inputFile.delete();
			}
		}
		return outputFile.getAbsolutePath();
	}

	/**
	 * Decrypts database.zip into a temporary copy, so the stored archive stays encrypted, then
	 * unpacks that into the backup directory. The finally block always deletes the copy, dismisses
	 * the dialog and finishes the activity, and says so when nothing was restored.
	 */
	private void restoreFromZip() {
		boolean restored = false;
		// The decrypted archive is written beside database.zip in the backup directory, and the
		// finally block deletes it.
		File plainFile = new File(StorageUtils.getBackupDirectory(this), "database.zip.tmp");
		try {

			File zipFile = new File(StorageUtils.getBackupDirectory(this),"database.zip");
            String key = getCipherKey(); //32 length
            FileEncryptor.decrypt(key, zipFile, plainFile);


			File targetDirectory = new File(StorageUtils.getBackupDirectory(this));
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(plainFile)));

			ZipEntry ze = null;
			final int BUFFER = 8192;
			while ((ze = zin.getNextEntry()) != null) {

				// resolveEntry throws for a name that would land outside targetDirectory; that
				// IOException ends the loop and is caught below, leaving restored false if no
				// entry was finished.
				File f = resolveEntry(targetDirectory, ze.getName());
				// A directory entry needs the directory itself; a file entry needs its parent,
				// which mkdirs creates along with any missing ancestors.
				File dirs = ze.isDirectory() ? f : f.getParentFile();

				if (!dirs.isDirectory()) {
					if (!dirs.mkdirs()) {
						throw new FileNotFoundException(
								"Failed to ensure directory: "
										+ dirs.getAbsolutePath());
					}
				}
				if (ze.isDirectory())
					continue;

				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(f);
					int count;
					byte[] buffer = new byte[BUFFER];
					// zin.read returns -1 at the end of the current entry, not of the whole
					// archive, so this loop copies exactly one entry.
					while ((count = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
				} finally {
					if (fout != null)
						fout.close();
				}
				// Reached only when the whole entry was written.
				dbHelper.restoreDatabase();
				restored = true;
			}

		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			plainFile.delete();
			if (!isFinishing() && progressDialog.isShowing())
				progressDialog.dismiss();
			// A missing or undecryptable zip gives no entry, so it fails here as well.
			if (!restored)
				Toast.makeText(this, R.string.restore_failed, Toast.LENGTH_LONG).show();
			// onBackPressed clears paused and finishes, so this screen closes after every restore
			// attempt.
			onBackPressed();
		}
	}
	
	/**
	 * Resolves an entry name against base and rejects it unless its canonical path is base itself
	 * or lies under it. The separator is appended so that a sibling such as /data/backup2 does not
	 * count as inside /data/backup. For base /data/backup, the name "../x" canonicalizes to
	 * /data/x, which fails both checks and throws.
	 */
	private static File resolveEntry(File base, String name) throws IOException {
		File f = new File(base, name);
		String basePath = base.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String path = f.getCanonicalPath();
		if (!path.equals(basePath) && !path.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return f;
	}

	// Hex string of the first 16 bytes of the SHA-256 digest of the passphrase
	private static String getCipherKey(){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest("YOUR_BACKUP_PASSPHRASE".getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each of the 16 bytes becomes two hex digits, giving 32 characters; a byte of 0x0A
            // gives "a", which is padded to "0a".
            for (int i = 0; i < 16; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 before it is
                // converted.
                String hex = Integer.toHexString(0xFF & digest[i]);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            // The checked exceptions from getInstance and getBytes are rethrown unchecked, so
            // callers need no try block.
            throw new RuntimeException(e);
        }
    }
	@Override
	public void onBackPressed() {
		paused = false;
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		settings=AppPreferences.getInstance(this);
		// setTheme comes before setContentView so that the layout is inflated with the chosen
		// theme.
		setTheme(settings.getAppTheme());
		setContentView(R.layout.activity_backuprestore);
		dbHelper = new CallRecordDatabase(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		TextView tvbackup = (TextView) findViewById(R.id.txtbackup);
		TextView tvrestore = (TextView) findViewById(R.id.txtrestore);

		// Ads load only when the app is not purchased, and the container becomes visible only once
		// an ad has loaded.
		if(!settings.isPurchased()) {
			final LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
			AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
			bannerAdView = new AdView(this,getString(R.string.activity_backuprestore_banner), AdSize.BANNER_HEIGHT_50);
			bannerContainer.addView(bannerAdView);
			bannerAdView.setAdListener(new AdListener() {
				@Override
				public void onAdClicked(Ad ad) {

				}

				@Override
				public void onError(Ad ad, AdError adError) {

				}

				@Override
				public void onAdLoaded(Ad ad) {
					bannerContainer.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoggingImpression(Ad ad) {

				}
			});
			bannerAdView.loadAd();
		}

		tvbackup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs on the main thread; any exception, including one rethrown by backupToZip,
				// dismisses the dialog and is shown as a toast with its message.
				try {
					if (!isFinishing()) {
						progressDialog.setMessage("please wait while backuping");
						progressDialog.show();
					}
                    String key = getCipherKey(); //32 length
                    File data = new File(backupToZip());
                    File encryptedData = new File(backupToZip());

                    FileEncryptor.encrypt(key, data, encryptedData);
					if (!isFinishing()) {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						Toast.makeText(BackupRestoreActivity.this,
							"Backup Successfully", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					if (!isFinishing()) {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						Toast.makeText(BackupRestoreActivity.this,
								e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}

			}
		});

		tvrestore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is shown before the call because restoreFromZip dismisses it in its
				// finally block.
				if (!isFinishing()) {
					progressDialog.setMessage("please wait");
					progressDialog.show();
				}
				// The saved database.zip is restored as it is, not overwritten first.
				restoreFromZip();
			}
		});

		findViewById(R.id.iv_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	protected void onDestroy() {

		// Releases the ad view, which exists only when an ad was created in onCreate.
		if (bannerAdView != null) {
			bannerAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause, the private flag is cleared. The pin screen is launched once, until
		// onActivityResult resets pinShown.
		if(paused && !pinShown){
			settings.setPrivate(false);
			if (settings.isProtection()) {
				pinShown = true;
				startActivityForResult(new Intent(BackupRestoreActivity.this, PinCodeActivity.class), 210);
			}

		}
		// setStatusBarColor exists only from Lollipop on, so older versions skip this block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			if (settings.isPrivate()){
				// A red status bar marks private mode.
				window.setStatusBarColor(Color.RED);
			} else {
				window.setStatusBarColor(AppUtils.getStatusBarColor(this));
			}
		}

	}

	/**
	 * The PIN screen answers just before onResume: that resume asks no more, the next pause asks
	 * again. Leaving the PIN screen without the PIN closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 210 is the request code that onResume uses to launch PinCodeActivity.
		if (requestCode == 210) {
			paused = pinShown = false;
			if (resultCode != RESULT_OK)
				finish();
		}
	}
}
