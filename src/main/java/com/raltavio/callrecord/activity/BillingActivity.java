/*
 * Shows the paid plans (trial, monthly, yearly, lifetime) as pager pages with a tab strip, buys
 * them through the anjlab BillingProcessor and reports each finished purchase or Facebook share to
 * the server. Plans first come from the JSON saved in AppPreferences, or from the built-in arrays
 * when that value is "0". fetchServerData then gets a token into serverData and chains
 * fetchPlanPrices, which replaces the adapter, saves the plans and may restart the activity. Each
 * page's button sets selectedType, which onProductPurchased reads to set flags and schedule an
 * expiry alarm for AlarmReceiver. The paused and pinShown flags decide when onResume asks for the
 * PIN.
 */
package com.raltavio.callrecord.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.raltavio.callrecord.R;
import com.raltavio.callrecord.app.MyApp;
import com.raltavio.callrecord.fragment.RewardDialog;
import com.raltavio.callrecord.model.PlanResponse;
import com.raltavio.callrecord.service.AlarmReceiver;
import com.raltavio.callrecord.util.ApiConstants;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements IBillingHandler so the BillingProcessor created in onCreate reports purchases and
 * errors back to this activity.
 */
public class BillingActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {


	private LinearLayout tabLayout;
	private ViewPager pager;
	private AppPreferences settings;
	private CardView cardView;
	private CallbackManager callbackManager;
	private com.facebook.share.widget.ShareDialog shareDialog;
	/**
	 * Holds the "result" string from the apiKeyPref reply; it is sent as "data" with every later
	 * request, and sendPurchaseRecord refuses to send while it is null or empty.
	 */
	private String serverData;
	ProgressBar progressBar;
	ArrayList<PlanResponse.PlanItem> planItems;
	/**
	 * These four arrays are indexed by page position; planTypes and planPrices are overwritten
	 * from server plans, and planTypes entries become selectedType, which onProductPurchased
	 * compares case-insensitively with "Lifetime", "Monthly" and "yearly".
	 */
	private String[] colors = new String[]{"#2196f3", "#03a9f4", "#00bcd4", "#009688"};
	private String[] planTypes = new String[]{"Trial", "Monthly", "yearly", "Lifetime"};
	private String[] planPrices = new String[]{"Free", "10 Rs", "100 Rs", "1000 Rs"};
	/**
	 * Number of pages and tabs; getCount and showPlanTabs both read it, so it is replaced by the
	 * plan list size whenever plans load.
	 */
	private int planCount = 4;

	private BillingProcessor billing;

	SharedPreferences prefs;
	Context activityContext;
	/**
	 * Saves the "token" extra under "regId" in the "ah_firebase" preferences; the trial button
	 * reads that key and does nothing useful until a non-empty token has arrived here.
	 */
	private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String value = intent.getStringExtra("token");
			Log.d("receiver", "Got message: " + value);

			prefs = getApplicationContext().getSharedPreferences(
					"ah_firebase", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("regId", value);
			editor.apply();

		}
	};

	/**
	 * Null in default mode; trialMode picks which branch of instantiateItem builds a page, true
	 * meaning the hard-coded arrays and product ids.
	 */
	PlanResponse plans;
	boolean regIdReady = true;
	boolean trialMode = false;

	/**
	 * Set by onPause and cleared by onBackPressed and by the PIN result, so onResume only asks for
	 * the PIN after a real pause.
	 */
	boolean paused = false;

	/**
	 * Set just before billing.subscribe or purchase and read by onProductPurchased, which decides
	 * from it which flags and alarm to apply.
	 */
	String selectedType;

	/**
	 * Rebuilds the whole tab strip on every call: a row of planCount check or uncheck icons with
	 * weighted 2px white dividers between them, a row of labels, then the card colour for pos.
	 * With planCount 4 the row is icon, divider, icon, divider, icon, divider, icon, because the
	 * last divider is never added. Clicking an icon moves the pager, whose onPageSelected calls
	 * this method again.
	 */
	private void showPlanTabs(int pos) {
		ImageView[] mIndicators = new ImageView[planCount];
		TextView texts[] = new TextView[planCount];
		tabLayout.removeAllViews();
		final LinearLayout indicator = new LinearLayout(
				getApplicationContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		indicator.setLayoutParams(params);
		indicator.setOrientation(LinearLayout.HORIZONTAL);

		tabLayout.addView(indicator);

		for (int i = 0; i < mIndicators.length; ++i) {
			mIndicators[i] = new ImageView(this);
			mIndicators[i].setMaxWidth(50);
			mIndicators[i].setMaxHeight(50);

			// Only the first and last icons get side padding, insetting the strip from the card
			// edges.
			if (i == 0) {
				mIndicators[i].setPadding(20, 0, 0, 10);
			}
			if (i == (mIndicators.length - 1)) {
				mIndicators[i].setPadding(0, 0, 20, 10);
			}
			LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mIndicators[i].setLayoutParams(indicatorParams);


			mIndicators[i].setImageResource(i == pos ? R.drawable.ic_check : R.drawable.ic_uncheck);
			final int position = i;
			mIndicators[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});

			indicator.addView(mIndicators[i]);

			// A divider is built for every icon but added only after icons that are not last.
			View divider = new View(this);

			LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 2);
			dividerParams.weight = 1f;
			dividerParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER;
			divider.setLayoutParams(dividerParams);
			divider.setBackgroundColor(Color.WHITE);
			if (i != (mIndicators.length - 1)) {
				indicator.addView(divider);
			}

		}
		final LinearLayout labelRow = new LinearLayout(
				getApplicationContext());
		LinearLayout.LayoutParams labelRowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		labelRow.setLayoutParams(labelRowParams);
		labelRow.setOrientation(LinearLayout.HORIZONTAL);
		tabLayout.addView(labelRow);
		// Label alignment per position; with four entries it, colors and the default arrays all
		// cover positions 0 to 3.
		int[] gravityDir = {Gravity.START,Gravity.CENTER, Gravity.START,Gravity.END};
		for (int i = 0; i < texts.length; ++i) {
			texts[i] = new TextView(this);
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT,1);

			texts[i].setLayoutParams(labelParams);
			texts[i].setText(planTypes[i]);
			texts[i].setGravity(gravityDir[i]);
			texts[i].setTextColor(Color.WHITE);

			if (i == 0) {
				texts[i].setPadding(20, 0, 0, 0);
			}
			if(i==2){
				texts[i].setPadding(60, 0, 0, 0);
			}

			labelRow.addView(texts[i]);


		}
		// Tints the card with the palette colour of the selected page.
		cardView.setCardBackgroundColor(Color.parseColor(colors[pos]));
	}

	/**
	 * Wraps the base context with Calligraphy so views inflated by this activity get its font
	 * handling.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Posts a form-encoded record of a purchase or share to apiSharePref together with serverData
	 * and the device id. A successful reply closes the screen through onBackPressed; a failure is
	 * only logged. The Facebook callback sends type "facebook" with empty product, transaction and
	 * token, and onProductPurchased sends "google_play" with the product id, order id and purchase
	 * token.
	 */
	private void sendPurchaseRecord(final String type, final String value, final String email, final String tranId, final String token) {
		if (serverData==null || serverData.length() == 0) {
			Toast.makeText(getApplicationContext(),"Sign In fail",Toast.LENGTH_LONG).show();
			return;
		}


		// Method 1 is Volley's POST, so getParams is sent as the url-encoded body matching the
		// Content-Type header.
		StringRequest jsoRequest = new StringRequest(1,
				ApiConstants.apiSharePref, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				onBackPressed();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("json share", "error " + error.getMessage());

			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("data", serverData);
				params.put("type", type);
				params.put("email_id", email);
				params.put("token", token);
				params.put("trasaction_id", tranId);
				params.put("imei_number", AppUtils.getDeviceId(BillingActivity.this));
				params.put("product_id",value);
				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("Content-Type", "application/x-www-form-urlencoded");

				return headers;
			}
		};

		MyApp.getInstance().addToRequestQueue(jsoRequest);

	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, and the token receiver is
		// registered before any trial button can be pressed.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_billing);


		settings = AppPreferences.getInstance(this);
		activityContext = this;
		prefs = getApplicationContext().getSharedPreferences(
				"ah_firebase", MODE_PRIVATE);
		LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
				new IntentFilter("registrationComplete"));


		// The null key passed here goes straight to the billing library; initialize starts its
		// connection before pages query isSubscribed.
		billing = BillingProcessor.newBillingProcessor(this,null, this);
		billing.initialize();

		callbackManager = CallbackManager.Factory.create();

		tabLayout = (LinearLayout) findViewById(R.id.tabLayout);

		pager = (ViewPager) findViewById(R.id.pager);
		cardView = (CardView) findViewById(R.id.card);
		progressBar = (ProgressBar) findViewById(R.id.pbHeaderProgress);
		ImageView cancel = (ImageView) findViewById(R.id.imgclose);

		// The share dialog exists only when a Facebook name is stored and nothing has been shared
		// yet; showShareDialog is reached only from the trial button under those same two
		// conditions.
		if (!AppUtils.isNullOrEmpty(settings.getFacebookName())) {
			if (!settings.isShared()) {
				shareDialog = new com.facebook.share.widget.ShareDialog(this);
				shareDialog.registerCallback(callbackManager, new com.facebook.FacebookCallback<com.facebook.share.Sharer.Result>() {
					@Override
					public void onCancel() {

					}

					@Override
					public void onError(FacebookException error) {
						error.printStackTrace();
					}

					@Override
					public void onSuccess(com.facebook.share.Sharer.Result shareResult) {
						Toast.makeText(getApplicationContext(),"Application Shared To Facebook",Toast.LENGTH_LONG).show();
						sendPurchaseRecord("facebook", "", settings.getFacebookUser(), "", "");
						// The isShared check makes the reward one-time: the first success sets the
						// trial and shared flags, shows RewardDialog and starts the seven-day
						// trial alarm, and later successes only send the record.
						if (!settings.isShared()) {
							settings.setTrail(true);
							settings.setShared(true);
							RewardDialog rewardDialog = new RewardDialog();
							rewardDialog.show(getSupportFragmentManager(),"Reward Dialog");
							scheduleTrialAlarm();

						}
					}
				});
			}
		}
		// A saved value of "0" means no plan list yet, so the default arrays are used with
		// itemCount 0. Otherwise the saved JSON is parsed and each label's part before the first
		// comma becomes the tab name, so "Monthly,Subscribe" gives "Monthly".
		String purchaseData = settings.getPurchaseData();
		if (purchaseData.equalsIgnoreCase("0")) {
			trialMode = true;
			pager.setAdapter(new PlanPagerAdapter());
		} else {
			plans =new Gson().fromJson(purchaseData, new TypeToken<PlanResponse>() {
			}.getType());
			planCount = plans.items.size();
			trialMode = false;
			pager.setAdapter(new PlanPagerAdapter(plans.items.size()));
			for (int i = 0; i < plans.items.size(); i++) {
				planTypes[i] = plans.items.get(i).label.split(",")[0];
				planPrices[i] = plans.items.get(i).price;
			}

		}

		// Drawn only after planCount is final, since the strip sizes itself from it.
		showPlanTabs(0);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				showPlanTabs(position);
			}

		});

		// The server fetch runs only with a network; offline, the saved or default plans stay on
		// screen.
		if(AppUtils.isNetworkAvailable(this)) {
			progressBar.setVisibility(View.GONE);
			fetchServerData();
		}

	}

	/**
	 * Asks before sharing a store link carrying the package name and the saved referral; the share
	 * opens only if ShareDialog.canShow allows link content, and its result reaches the callback
	 * registered in onCreate through onActivityResult.
	 */
	private void showShareDialog() {
		new AlertDialog.Builder(BillingActivity.this)
				.setTitle("Share On FB")
				.setMessage("Share Advance Call Recorder Post Application in Facebook and Get Free Trial")
				.setPositiveButton("Share", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {
							com.facebook.share.model.ShareLinkContent linkContent = new com.facebook.share.model.ShareLinkContent.Builder()
									.setQuote("Let me recommend you this application")
									.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=" + settings.getReferral()))
									.build();
							shareDialog.show(linkContent);
						}


					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

			}
		}).show();

	}

	/**
	 * Sets a one-shot trial expiry seven days ahead: 1000L*60*60*24*7 gives 604,800,000 ms.
	 */
	private void scheduleTrialAlarm() {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("requestCode","Trail");
		// The cancel method rebuilds this same PendingIntent to match it; Intent matching ignores
		// extras, so the request codes 19, 29 and 20 are what keep the trial, monthly and yearly
		// alarms apart.
		final PendingIntent pIntent = PendingIntent.getBroadcast(this, 19,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarm != null) {
			// RTC_WAKEUP expects a wall-clock time, so the period is added to now
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L*60*60*24*7, pIntent);
		}
	}

	/**
	 * Called before any paid purchase while the trial flag is set, so the trial expiry no longer
	 * fires once a plan is bought.
	 */
	private void cancelTrialAlarm() {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("requestCode","Trail");
		final PendingIntent pIntent = PendingIntent.getBroadcast(this, 19,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarm != null) {
			alarm.cancel(pIntent);
		}
	}

	/**
	 * Sets the monthly expiry 30 days ahead, 2,592,000,000 ms; that is above the int limit of
	 * 2,147,483,647, so the long literal 1000L keeps the product from overflowing.
	 */
	private void scheduleMonthlyAlarm() {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("requestCode","Month");
		final PendingIntent pIntent = PendingIntent.getBroadcast(this, 29,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarm != null) {
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L*60*60*24*30,pIntent );
		}
	}
	/**
	 * Sets the yearly expiry 365 days ahead, 31,536,000,000 ms, again computed in long arithmetic.
	 */
	private void scheduleYearlyAlarm() {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("requestCode","year");
		final PendingIntent pIntent = PendingIntent.getBroadcast(this, 20,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarm != null) {
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L*60*60*24*365, pIntent);
		}
	}
	/**
	 * Matches the alarm from scheduleMonthlyAlarm by the same target class and request code 29.
	 */
	private void cancelMonthlyAlarm() {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("requestCode","Month");
		final PendingIntent pIntent = PendingIntent.getBroadcast(this, 29,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarm != null) {
			alarm.cancel(pIntent);
		}
	}
	/**
	 * Matches the alarm from scheduleYearlyAlarm by the same target class and request code 20.
	 */
	private void cancelYearlyAlarm() {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("requestCode","year");
		final PendingIntent pIntent = PendingIntent.getBroadcast(this, 20,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarm != null) {
			alarm.cancel(pIntent);
		}
	}

	/**
	 * Undoes what onCreate set up: the local token receiver and the billing processor's
	 * connection.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
		if (billing != null) {
			billing.release();
		}
	}


	/**
	 * Also serves as the close button action and as the success path of sendPurchaseRecord,
	 * clearing paused before finishing.
	 */
	@Override
	public void onBackPressed() {
		paused = false;
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 210 is the request code of the pin code screen. It answers just before onResume: that
		// resume asks no more, the next pause asks again. Leaving it without the PIN closes this
		// screen.
		if (requestCode == 210) {
			paused = pinShown = false;
			if (resultCode != RESULT_OK)
				finish();
		} else if (!billing.handleActivityResult(requestCode, resultCode, data)) {
			// Reached only when the billing processor did not claim the result; the Facebook
			// callbackManager then gets it, which is how a share result reaches its callback.
			super.onActivityResult(requestCode, resultCode, data);
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBillingInitialized() {


	}

	/**
	 * Every billing error, whatever its code, only shows a toast.
	 */
	@Override
	public void onBillingError(int i, Throwable throwable) {
		Toast.makeText(this,"Fail",Toast.LENGTH_LONG).show();


	}

	/**
	 * Applies the plan picked last: lifetime sets the lifetime flag, monthly and yearly schedule
	 * their 30- or 365-day expiry alarms, and all three turn call replay off. For example, the
	 * monthly page sets selectedType to "Monthly", so this marks the user purchased and schedules
	 * alarm code 29. A server label whose first part matches none of the three names still marks
	 * purchased but schedules nothing.
	 */
	@Override
	public void onProductPurchased(String s, com.anjlab.android.iab.v3.TransactionDetails details) {
		if (selectedType.equalsIgnoreCase("Lifetime")) {
			settings.setLifetime(true);
			settings.setCallReplay(false);
		}
		settings.setPurchased(true);
		if (selectedType.equalsIgnoreCase("Monthly")) {
			scheduleMonthlyAlarm();
			settings.setCallReplay(false);
		}
		if (selectedType.equalsIgnoreCase("yearly")) {
			scheduleYearlyAlarm();
			settings.setCallReplay(false);
		}

		Toast.makeText(this,"Pro Activited",Toast.LENGTH_LONG).show();
		Log.e("Pro Activate",details.purchaseInfo+" "+details.purchaseInfo.purchaseData.purchaseToken+" "+details.purchaseInfo.purchaseData.purchaseTime+" "+details.purchaseInfo.purchaseData.orderId+" "+details.purchaseInfo.purchaseData.productId );
		sendPurchaseRecord("google_play", s, "", details.purchaseInfo.purchaseData.orderId, details.purchaseInfo.purchaseData.purchaseToken);
	}

	@Override
	public void onPurchaseHistoryRestored() {

	}

	/**
	 * Builds one page per plan. The no-argument constructor leaves itemCount 0, so page text comes
	 * from the arrays; the counted one makes text come from plans. The view fields are overwritten
	 * on each call, so they always refer to the newest page; the click listeners use the captured
	 * position, not these fields.
	 */
	private class PlanPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		ImageView icon1, icon2, icon3, icon4;
		CardView card;
		TextView priceText, typeText, percentText, expiryText;
		AppCompatButton subscribeButton;
		int itemCount = 0;

		public PlanPagerAdapter(int itemCount) {
			this.itemCount = itemCount;

		}

		public PlanPagerAdapter() {
		}

		@SuppressLint("RestrictedApi")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			inflater = LayoutInflater.from(BillingActivity.this);
			View view = inflater.inflate(R.layout.layout_billdetail, container, false);

			subscribeButton = (AppCompatButton) view.findViewById(R.id.btnsub);
			icon1 = (ImageView) view.findViewById(R.id.img1);
			icon2 = (ImageView) view.findViewById(R.id.img2);
			icon3 = (ImageView) view.findViewById(R.id.img3);
			icon4 = (ImageView) view.findViewById(R.id.img4);
			card = (CardView) view.findViewById(R.id.main);
			percentText = (TextView) view.findViewById(R.id.txtper);
			typeText = (TextView) view.findViewById(R.id.txttype);
			priceText = (TextView) view.findViewById(R.id.txtprice);
			expiryText = (TextView) view.findViewById(R.id.txtexpiredate);

			// Default mode uses the hard-coded product ids pro_10_monthly_new, pro_100_yearly and
			// pro_1000_full with the default texts.
			if (trialMode) {
				typeText.setText(planTypes[position]);
				percentText.setText("per "+planTypes[position]);
				priceText.setText(planPrices[position]);
				subscribeButton.setText("Trial");

				subscribeButton.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(colors[position])));
				// The trial needs a network and a stored regId; with no regId it only clears
				// regIdReady. With a Facebook name it offers the share once, otherwise it opens
				// WelcomeActivity.
				if (position == 0) {
					subscribeButton.setText("Trial");
					if (settings.isShared()) {
						subscribeButton.setText("Try Already");
						subscribeButton.setEnabled(false);
					}
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!AppUtils.isNetworkAvailable(BillingActivity.this)) {
								Toast.makeText(BillingActivity.this, getString(R.string.nonet), Toast.LENGTH_SHORT)
										.show();
							} else {
								String regId = prefs.getString("regId", "");
								if (regId.equalsIgnoreCase("")) {
									regIdReady = false;
								} else {

									if (!AppUtils.isNullOrEmpty(settings.getFacebookName())) {

										if (!settings.isShared()) {
											showShareDialog();
										}

									} else {

										Intent i = new Intent(BillingActivity.this, WelcomeActivity.class);
										startActivity(i);
									}
								}
							}
						}
					});
				}
				if (position == 1) {
					subscribeButton.setText(activityContext.getResources().getString(R.string.subscription));

					// An active monthly subscription disables and greys the button and shows the
					// purchase time as its raw millisecond number.
					if (billing.isSubscribed("pro_10_monthly_new")) {
						subscribeButton.setEnabled(false);
						subscribeButton.setText(getString(R.string.subscription));
						com.anjlab.android.iab.v3.TransactionDetails details = billing.getSubscriptionTransactionDetails("pro_10_monthly_new");
						if (details != null) {
							expiryText.setVisibility(View.VISIBLE);
							expiryText.setText(String.valueOf(details.purchaseInfo.purchaseData.purchaseTime));
						}
						subscribeButton.setSupportBackgroundTintList(new ColorStateList(
								new int[][]{new int[]{}},
								new int[]{Color.parseColor("#666666")}
						));
					}
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!AppUtils.isNetworkAvailable(BillingActivity.this)) {
								Toast.makeText(BillingActivity.this, getString(R.string.nonet), Toast.LENGTH_SHORT)
										.show();
							} else {

								if (settings.isTrail()) {
									cancelTrialAlarm();
								}
								selectedType = planTypes[position];
								billing.subscribe(BillingActivity.this, "pro_10_monthly_new");
							}
						}
					});
				}
				if (position == 2) {

					subscribeButton.setText(activityContext.getResources().getString(R.string.subscription));
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!AppUtils.isNetworkAvailable(BillingActivity.this)) {
								Toast.makeText(BillingActivity.this, getString(R.string.nonet), Toast.LENGTH_SHORT)
										.show();
							} else {
								// Before buying yearly, an active monthly plan is consumed, its
								// alarm cancelled and the purchased flag cleared;
								// onProductPurchased sets that flag again.
								if (billing.isSubscribed("pro_10_monthly_new")) {
									billing.consumePurchase("pro_10_monthly_new");
									cancelMonthlyAlarm();
									settings.setPurchased(false);
								}

								if (settings.isTrail()) {
									cancelTrialAlarm();
								}
								selectedType = planTypes[position];
								billing.purchase(BillingActivity.this, "pro_100_yearly");
							}
						}
					});

				}
				if (position == 3) {

					subscribeButton.setText(activityContext.getResources().getString(R.string.subscription));
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!AppUtils.isNetworkAvailable(BillingActivity.this)) {
								Toast.makeText(BillingActivity.this, getString(R.string.nonet), Toast.LENGTH_SHORT)
										.show();
							} else {
								// Lifetime replaces both lower plans, so either active one is
								// consumed and its alarm cancelled first.
								if (billing.isSubscribed("pro_10_monthly_new")) {
									billing.consumePurchase("pro_10_monthly_new");
									cancelMonthlyAlarm();
									settings.setPurchased(false);
								}
								if (billing.isSubscribed("pro_100_yearly")) {
									billing.consumePurchase("pro_100_yearly");
									cancelYearlyAlarm();
									settings.setPurchased(false);
								}
								if (settings.isTrail()) {
									cancelTrialAlarm();
								}
								selectedType = planTypes[position];
								billing.purchase(BillingActivity.this, "pro_1000_full");
							}
						}
					});

				}
				// Icons and card use the same palette entry as the tab strip for this position.
				icon1.setColorFilter(Color.parseColor(colors[position]), android.graphics.PorterDuff.Mode.SRC_IN);
				icon2.setColorFilter(Color.parseColor(colors[position]), android.graphics.PorterDuff.Mode.SRC_IN);
				icon3.setColorFilter(Color.parseColor(colors[position]), android.graphics.PorterDuff.Mode.SRC_IN);
				icon4.setColorFilter(Color.parseColor(colors[position]), android.graphics.PorterDuff.Mode.SRC_IN);
				card.setBackgroundColor(Color.parseColor(colors[position]));
			} else {
				String planType = null;
				// With itemCount 0 the text comes from the arrays, but the colour and product ids
				// below still read plans, so this branch needs plans loaded; planType then stays
				// null.
				if (itemCount == 0) {
					typeText.setText(planTypes[position]);
					percentText.setText("per "+planTypes[position]);
					priceText.setText(planPrices[position]);
					subscribeButton.setText("Trial");
				} else {
					// Labels hold two comma-separated parts, page name then button text:
					// "Yearly,Buy Now" gives "Yearly" and "Buy Now".
					planType = plans.items.get(position).label.split(",")[0];

					typeText.setText(planType);
					percentText.setText("per "+planType);
					// A localPrice of "1" keeps the server price from planPrices; any other value
					// asks the billing processor for the store listing and writes its priceText
					// back into the plan, and any exception keeps the server price.
					if (!plans.items.get(position).localPrice.equalsIgnoreCase("1")) {
						try {
							com.anjlab.android.iab.v3.SkuDetails det = billing.getPurchaseListingDetails(plans.items.get(position).productId);
							plans.items.get(position).price = det.priceText;
							Log.e("pricesss", "===>>>" + plans.items.get(position).price);
							priceText.setText(plans.items.get(position).price);
						} catch (Exception e) {
							e.printStackTrace();
							priceText.setText(plans.items.get(position).price);
						}


					} else {
						priceText.setText(planPrices[position]);
					}
					// A label with no second part throws here and is caught, leaving the button
					// text from the layout.
					try {
						subscribeButton.setText(plans.items.get(position).label.split(",")[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				subscribeButton.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(plans.items.get(position).color)));
				if (position == 0) {
					subscribeButton.setText("Trial");
					if (settings.isShared()) {
						subscribeButton.setText("Try Already");
						subscribeButton.setEnabled(false);
					}
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!AppUtils.isNetworkAvailable(BillingActivity.this)) {
								Toast.makeText(BillingActivity.this, getString(R.string.nonet), Toast.LENGTH_SHORT)
										.show();
							} else {
								String regId = prefs.getString("regId", "");
								if (regId.equalsIgnoreCase("")) {
									regIdReady = false;
								} else {

									if (!AppUtils.isNullOrEmpty(settings.getFacebookName())) {

										if (!settings.isShared()) {
											showShareDialog();
										}

									} else {

										Intent i = new Intent(BillingActivity.this, WelcomeActivity.class);
										startActivity(i);
									}
								}
							}
						}
					});
				}
				if (position == 1) {
					subscribeButton.setText(plans.items.get(position).label.split(",")[1]);

					Log.e("bp.isSubscribed", "==>>>" + billing.isSubscribed(plans.items.get(position).productId));
					// Same lock-out as in default mode, but keyed by the server plan's productId.
					if (billing.isSubscribed(plans.items.get(position).productId)) {
						subscribeButton.setEnabled(false);
						subscribeButton.setText(getString(R.string.subscription));
						com.anjlab.android.iab.v3.TransactionDetails details = billing.getSubscriptionTransactionDetails(plans.items.get(position).productId);
						if (details != null) {
							expiryText.setVisibility(View.VISIBLE);
							expiryText.setText(String.valueOf(details.purchaseInfo.purchaseData.purchaseTime));
						}
						subscribeButton.setSupportBackgroundTintList(new ColorStateList(
								new int[][]{new int[]{}},
								new int[]{Color.parseColor("#666666")}
						));
					}
					final String finalPlanType = planType;
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!AppUtils.isNetworkAvailable(BillingActivity.this)) {
								Toast.makeText(BillingActivity.this, getString(R.string.nonet), Toast.LENGTH_SHORT)
										.show();
							} else {
								if (settings.isTrail()) {
									cancelTrialAlarm();
								}
								selectedType = finalPlanType;
								billing.subscribe(BillingActivity.this, plans.items.get(position).productId);
							}
						}
					});
				}
				if (position == 2) {

					subscribeButton.setText(plans.items.get(position).label.split(",")[1]);
					final String finalPlanType = planType;
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!AppUtils.isNetworkAvailable(BillingActivity.this)) {
								Toast.makeText(BillingActivity.this, getString(R.string.nonet), Toast.LENGTH_SHORT)
										.show();
							} else {
								// Treats the previous page's plan as the one this purchase
								// supersedes, consuming it and cancelling the monthly alarm.
								if (billing.isSubscribed(plans.items.get(position - 1).productId)) {
									billing.consumePurchase(plans.items.get(position - 1).productId);
									cancelMonthlyAlarm();
									settings.setPurchased(false);
								}

								if (settings.isTrail()) {
									cancelTrialAlarm();
								}
								selectedType = finalPlanType;
								billing.purchase(BillingActivity.this, plans.items.get(position).productId);

							}
						}
					});

				}
				if (position == 3) {

					subscribeButton.setText(plans.items.get(position).label.split(",")[1]);
					final String finalPlanType = planType;
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!AppUtils.isNetworkAvailable(BillingActivity.this)) {
								Toast.makeText(BillingActivity.this, getString(R.string.nonet), Toast.LENGTH_SHORT)
										.show();
							} else {
								// For the last page, position - 1 is the yearly plan and position
								// - 2 the monthly one, matching the alarms cancelled for each.
								if (billing.isSubscribed(plans.items.get(position - 1).productId)) {
									billing.consumePurchase(plans.items.get(position - 1).productId);
									cancelYearlyAlarm();
									settings.setPurchased(false);
								}
								if (billing.isSubscribed(plans.items.get(position - 2).productId)) {
									billing.consumePurchase(plans.items.get(position - 2).productId);
									cancelMonthlyAlarm();
									settings.setPurchased(false);
								}
								if (settings.isTrail()) {
									cancelTrialAlarm();
								}
								selectedType = finalPlanType;
								billing.purchase(BillingActivity.this, plans.items.get(position).productId);
							}
						}
					});

				}
				icon1.setColorFilter(Color.parseColor(plans.items.get(position).color), android.graphics.PorterDuff.Mode.SRC_IN);
				icon2.setColorFilter(Color.parseColor(plans.items.get(position).color), android.graphics.PorterDuff.Mode.SRC_IN);
				icon3.setColorFilter(Color.parseColor(plans.items.get(position).color), android.graphics.PorterDuff.Mode.SRC_IN);
				icon4.setColorFilter(Color.parseColor(plans.items.get(position).color), android.graphics.PorterDuff.Mode.SRC_IN);
				card.setBackgroundColor(Color.parseColor(plans.items.get(position).color));

			}
			// The view itself is the page key, which isViewFromObject checks by identity and
			// destroyItem removes.
			container.addView(view);


			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Uses the activity's planCount rather than itemCount, so the number of pages always
			// matches the tab strip.
			return planCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Marks the pause for the PIN check and hands MainActivity the current private-mode setting
	 * before onResume may switch it off.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		MainActivity.wasStopped = false;
		MainActivity.privateModeOn = settings.isPrivate();
		Log.e(" MainActivity","===>>>"+MainActivity.wasStopped);
	}

	/**
	 * True while the PIN screen is open, so the resume that follows it does not start a second
	 * one.
	 */
	boolean pinShown=false;
	@Override
	protected void onResume() {
		super.onResume();

		// After a real pause, private mode is switched off and, if protection is on, the PIN
		// screen opens with request code 210. On the first resume after onCreate paused is false,
		// so private mode and the red status bar remain.
		if (paused && !pinShown) {
			settings.setPrivate(false);
			if (settings.isProtection()) {
				pinShown = true;
				Intent intent = new Intent(this, PinCodeActivity.class);
				startActivityForResult(intent, 210);
			}

		}
		// setStatusBarColor exists from Lollipop on; red marks private mode, otherwise the app's
		// status bar colour is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			if (settings.isPrivate()) {
				window.setStatusBarColor(Color.RED);
			} else {
				window.setStatusBarColor(AppUtils.getStatusBarColor(this));
			}

		}

	}
	/**
	 * Posts to apiKeyPref with no body and stores the reply's "result" string as serverData, then
	 * fetches plans. A reply without "result" or with invalid JSON stops the chain, leaving
	 * serverData null so purchase records show "Sign In fail".
	 */
	private void fetchServerData() {
		StringRequest apiRequest = new StringRequest(1,
				ApiConstants.apiKeyPref, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {
					JSONObject serverObj = new JSONObject(response);

					if (serverObj.has("result")) {
						serverData = serverObj.getString("result");
						fetchPlanPrices();
					}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("json api", "error " + error.getMessage());

			}
		}

		) ;
		MyApp.getInstance().addToRequestQueue(apiRequest);
	}
	/**
	 * Posts serverData to apiPdskuPref and parses the whole reply into a PlanResponse, switches to
	 * server mode, rebuilds the adapter and saves the plans so the next onCreate starts from them.
	 */
	private void fetchPlanPrices() {

		StringRequest jsoRequest = new StringRequest(1,
				ApiConstants.apiPdskuPref, new Response.Listener<String>() {

			@Override
			public void onResponse(String s) {
				try {
					Log.e("getPurchesValue", "===>>>" + s);
					JSONObject obj = new JSONObject(s);


					if (obj.has("result")) {
						obj.getJSONArray("result");
						planItems = new ArrayList<>();


						plans =new Gson().fromJson(obj.toString(), new TypeToken<PlanResponse>() {
						}.getType());


						trialMode = false;
						Log.e("result size", "====>>>>" + plans.items.get(1).price);
						pager.setAdapter(new PlanPagerAdapter(plans.items.size()));
						progressBar.setVisibility(View.GONE);
						settings.setPurchaseData(plans);

						// Pages and tabs were sized from the old planCount, so a different plan
						// count restarts the activity to rebuild from the saved plans; for
						// example, 4 saved pages and 3 server plans cause a restart.
						if (planCount != plans.items.size()) {
							finish();
							startActivity(getIntent());
						}
						planCount = plans.items.size();
						// Copies label names and prices into the arrays read by the tab labels and
						// by the localPrice "1" case.
						for (int i = 0; i < plans.items.size(); i++) {
							planTypes[i] = plans.items.get(i).label.split(",")[0];
							planPrices[i] = plans.items.get(i).price;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("json install ser", "error " + error.getMessage());
				// On failure, default mode is kept only if no plans were ever loaded; the
				// no-argument adapter gives itemCount 0 either way.
				trialMode = plans == null;
				pager.setAdapter(new PlanPagerAdapter());

			}
		}

		) {
			@Override
			@SuppressLint("HardwareIds")
			protected Map<String, String> getParams() {
				// Only serverData is sent, so this request depends on fetchServerData having
				// filled it first.
				Map<String, String> params = new HashMap<>();
				params.put("data", serverData);
				Log.e("api param", "====>>>>" + params);
				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("Content-Type", "application/x-www-form-urlencoded");

				return headers;
			}
		};
		MyApp.getInstance().addToRequestQueue(jsoRequest);
	}

}
