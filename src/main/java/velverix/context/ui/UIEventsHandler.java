/*
 * Shows an in-app campaign in one of four layouts (full, mini/header/footer, star rating or
 * multi-page survey) and reports what the user did with it. onCreate reads the campaign id, the
 * campaign JSON and optional image bytes from the launching intent. It then compares the "resid"
 * extra with layout ids looked up by name and calls the matching setup method, which parses the
 * JSON again and wires views and click handlers. Every close path goes through sendClickEvent or
 * sendDismissEvent, and onDestroy sends a dismiss only if neither has run. Rating and survey
 * submits also queue a BulkResponseTask carrying ratingValue or the answers array, which the
 * survey pages fill in as the user picks options and types.
 */
package velverix.context.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velverix.appicesdk.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.handler.EventTracker;
import velverix.context.counthandler.NotificationEventReceiver;
import velverix.context.device.ContextHelper;
import campaign.sync.BulkResponseTask;
import velverix.ruleengine.pushmanager.PushNotificationHandler;
import app.fenranex.model.CampaignType;

public class UIEventsHandler extends Activity {

	/**
	 * Layout resource id from the "resid" extra; onCreate matches it against the looked-up layout
	 * ids to pick which setup method runs, and it stays -1 when the intent has no extras at all.
	 */
	long resId = -1;
	/**
	 * Campaign id sent with every tracked event and placed as the only entry in the id list given
	 * to BulkResponseTask.
	 */
	String campaignId = "";
	/**
	 * Campaign JSON after custom variable replacement; each setup method, both event senders and
	 * trackAndOpenUrl parse it on their own, so bad JSON only disables the reads that depend on
	 * it.
	 */
	String campaignData = "";
	/**
	 * Image for the full and header views; in the rating view it is the star image drawn by
	 * applyButtonBackground(true, ...), falling back to the "starempty" drawable when no bytes
	 * arrived.
	 */
	public Bitmap mCampaignImg1 = null;
	/**
	 * Star image drawn by applyButtonBackground(false, ...); falls back to the
	 * "fenranex_sdk_starhover" drawable in the rating view.
	 */
	public Bitmap mCampaignImg2 = null;
	/**
	 * Raw GIF bytes kept undecoded because AnimatedGifImageView takes the byte array itself.
	 */
	public byte mCampaignGif1[] = null;
	/**
	 * Static, so it is one flag shared by every instance: set true at the start of onCreate and
	 * false on each close handler and in onDestroy.
	 */
	public static boolean isCmpgVisible = false;

	/**
	 * Set by sendClickEvent and sendDismissEvent before they track, so onDestroy does not send a
	 * second event for a campaign already reported.
	 */
	public boolean isUserEventSent = false;

	/**
	 * Read only by the full view's cancel button to decide between a click event and a dismiss
	 * event.
	 */
	boolean isActionClicked = false;

	// Rating UI
	TextView ratingTextView = null;
	/**
	 * One slot per star button, in star order; a slot keeps -1 when that button's id lookup
	 * returned -1, and the click handlers pass these ids to resetRatingButtons and
	 * selectRatingButtons by position.
	 */
	int ratingButtonIds[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Stays 0 until a star handler sets it; sendRatingEvent sends it as a string, so submitting
	 * without tapping a star sends "0".
	 */
	int ratingValue = 0;
	/**
	 * Captions from the "starRatingText" array; star k shows entry k-1 only when the list has at
	 * least k entries.
	 */
	private List<String> ratingTexts = new ArrayList<String>();
	/**
	 * Static tint for stars, written by storeRatingColor only when "starClr" is non-empty, so a
	 * later instance keeps the previous value until a new colour arrives.
	 */
	static String ratingColor = "";

	// Survey UI
	private EditText activeEditText = null;
	/**
	 * Survey questions; index i here pairs with index i in answers and with page i of the pager.
	 */
	JSONArray questions = null;
	/**
	 * One object per question holding "i" (chosen option index, -1 for none) and "t" (typed text);
	 * radio clicks and AnswerTextWatcher update it and sendSurveyEvent reads it.
	 */
	JSONArray answers = null;
	/**
	 * Keyed View tags need an application resource id as key, so the ids named "tag1", "tag2" and
	 * "tag3" are looked up in setupSurveyView and used as tag keys on radio buttons and text
	 * fields.
	 */
	private int questionTagKey = -1;
	private int optionTagKey = -1;
	private int editTextTagKey = -1;
	/**
	 * Last page reported by onPageSelected; the next button moves to currentPage + 1.
	 */
	private int currentPage = 0;

	/**
	 * Registered on the page indicator in setupSurveyView; it swaps the submit and next buttons as
	 * pages change and hides the keyboard during swipes.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int pageNumber) {
			currentPage = pageNumber;
			// if last question, then show submit btn
			try {

				int actionButtonId = FenranexNotifier.getResourceId(UIEventsHandler.this, "id", "actionButton");
				int nextButtonId = FenranexNotifier.getResourceId(UIEventsHandler.this, "id", "nextButton");

				// Only the last page shows the submit button; for example with three questions,
				// pages 0 and 1 show next and page 2 shows submit.
				if (pageNumber == questions.length() - 1) {
					if (actionButtonId != -1) {
						Button btn = (Button) findViewById(actionButtonId);
						btn.setVisibility(View.VISIBLE);
					}
					if (nextButtonId != -1) {
						Button nextBtn = (Button) findViewById(nextButtonId);
						nextBtn.setVisibility(View.GONE);
					}

				} else {

					if (nextButtonId != -1) {
						Button nextBtn = (Button) findViewById(nextButtonId);
						nextBtn.setVisibility(View.VISIBLE);
					}
					if (actionButtonId != -1) {
						Button btn = (Button) findViewById(actionButtonId);
						btn.setVisibility(View.GONE);
					}
				}

			} catch (Exception ex) {

			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			try {
				// With a single question there is nothing to swipe to, so the keyboard is left
				// alone; otherwise the field that last took focus gets input type 0 and its
				// keyboard is hidden while the page moves.
				if (activeEditText != null && questions.length() > 1) {
					activeEditText.setInputType(0);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(activeEditText.getWindowToken(), 0);
				}
			} catch (Exception ex) {

			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Survey colours start with these defaults but setupSurveyView overwrites them with optString
	 * results, which are empty strings for absent keys, and empty colours are then skipped.
	 */
	private String bgColor = "#ffffff";
	private String textColor = "#000000";
	private String bottomBgColor = "#000000";
	private boolean isSurvey = false;
	
	/**
	 * Null or empty colour leaves the text colour unchanged; a malformed colour makes
	 * Color.parseColor throw, which ends the caller's current try block.
	 */
	private void applyTextColor(String color, TextView textView){
		
		if(color != null  && color.length() > 0){
			int colorVal = Color.parseColor(color);
				textView.setTextColor(colorVal);
		}
		
	}
	
	
	/**
	 * Same rule as applyTextColor, applied to a view background.
	 */
	private void applyBackgroundColor(String color, View view){
		
		if(color != null && color.length() > 0){
			int colorVal = Color.parseColor(color);
			view.setBackgroundColor(colorVal);	
		}
		
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			// Marked visible first so the flag is already true while the views are being built.
			isCmpgVisible = true;
			// The no-title feature has to be requested before setContentView, which the setup
			// branches below call.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				resId = extras.getInt("resid");
				campaignId = extras.getString("cmpid");
				// Custom variables are replaced in the raw string before any code parses it as
				// JSON.
				campaignData = ContextHelper.replaceCustomVariables(extras.getString("cmpdata"), getApplicationContext());

				try {
					// Each image sits in its own try so a missing extra (a null array makes
					// .length throw) leaves only that field null and the other images still load.
					byte[] cmpImg1 = getIntent().getByteArrayExtra("cmpimg1");
					mCampaignImg1 = BitmapFactory.decodeByteArray(cmpImg1, 0, cmpImg1.length);
				} catch (Exception ex) {

				}

				try {
					byte[] cmpImg2 = getIntent().getByteArrayExtra("cmpimg2");
					mCampaignImg2 = BitmapFactory.decodeByteArray(cmpImg2, 0, cmpImg2.length);
				} catch (Exception ex) {

				}

				try {
					mCampaignGif1 = getIntent().getByteArrayExtra("cmpimg3");
				} catch (Exception ex) {

				}

			}

			// Layout ids are resolved by name; resId is compared with them to choose the view
			// type.
			int fullViewLayoutId = FenranexNotifier.getResourceId(this, "layout", "fenranex_sdk_inappfullview");
			int minViewLayoutId = FenranexNotifier.getResourceId(this, "layout", "fenranex_sdk_inappminiview");
			int headerMinViewLayoutId = FenranexNotifier.getResourceId(this, "layout", "fenranex_sdk_inappheaderview");
			int footerMinViewLayoutId = FenranexNotifier.getResourceId(this, "layout", "fenranex_sdk_inappfooterview");
			int ratingViewLayoutId = FenranexNotifier.getResourceId(this, "layout", "fenranex_sdk_ratingview");
			int surveyViewLayoutId = FenranexNotifier.getResourceId(this, "layout", "fenranex_sdk_inappsurveyview");

			// Full View
			if (fullViewLayoutId != -1 && resId == fullViewLayoutId) {
				this.setContentView(fullViewLayoutId);
				setupFullView();
			}
			// Mini/Header/Footer Views
			else if (resId == minViewLayoutId || resId == headerMinViewLayoutId || resId == footerMinViewLayoutId) {
				// The three compact layouts share one setup method and resId is used directly as
				// the content layout.
				this.setContentView((int) resId);
				setupHeaderView();
			}
			// Rating Views
			else if (ratingViewLayoutId != -1 && resId == ratingViewLayoutId) {
				this.setContentView(ratingViewLayoutId);
				setupRatingView();
			}
			// survey Views
			else if (surveyViewLayoutId != -1 && resId == surveyViewLayoutId) {
				this.setContentView(surveyViewLayoutId);
				setupSurveyView();
			}
		} catch (Exception ex) {
			// Any failure while building leaves the activity open with whatever views were set up
			// so far.
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {

			// Covers closes that did not go through a handler that tracked an event, such as the
			// back button, so every shown campaign reports exactly one click or dismiss.
			isCmpgVisible = false;
			if (!isUserEventSent) {
				sendDismissEvent();
			}
		} catch (Exception ex) {

		}
	}

	private void sendDismissEvent() {

		// Set before tracking so that even a failed tracking call is not repeated from onDestroy.
		isUserEventSent = true;

		try {
			// send delete event
			HashMap<String, String> props = new HashMap<String, String>();

			try {
				JSONObject customObj = new JSONObject(campaignData);
				String cmd = customObj.optString("cmd");
				// A "cmd" of "#transactional" (any case) adds camp_type=transactional; unparseable
				// data leaves props empty and the event is still tracked.
				if (cmd != null && cmd.length() > 0) {
					if (cmd.equalsIgnoreCase("#transactional")) {
						props.put("camp_type", "transactional");
					}
				}

			} catch (Exception ex) {

			}
			EventTracker.trackAsyncWithContext(CampaignType.CmpTypeDeleted.getEventName(), campaignId, props, getApplicationContext());

		} catch (Exception ex) {

		}
	}

	private void sendClickEvent() {
		// Marks the campaign as reported so onDestroy sends no dismiss after this click.
		isUserEventSent = true;
		try {

			HashMap<String, String> props = new HashMap<String, String>();

			try {
				JSONObject customObj = new JSONObject(campaignData);
				String cmd = customObj.optString("cmd");
				if (cmd != null && cmd.length() > 0) {
					if (cmd.equalsIgnoreCase("#transactional")) {
						props.put("camp_type", "transactional");
					}
				}

			} catch (Exception ex) {

			}

			EventTracker.trackAsyncWithContext(CampaignType.CmpTypeClicked.getEventName(), campaignId, props, getApplicationContext());

		} catch (Exception ex) {

		}
	}

	/**
	 * Sends the star rating for this campaign as the string form of ratingValue, for example "4"
	 * after tapping the fourth star.
	 */
	private void sendRatingEvent() {
		try {

			ArrayList<String> campaignIds = new ArrayList<String>();
			campaignIds.add(this.campaignId);
			BulkResponseTask task = new BulkResponseTask(this.getApplicationContext(), campaignIds, CampaignType.CmpTypeRating, "" + this.ratingValue);
			// From Honeycomb on, plain execute() runs tasks one at a time on a shared serial
			// executor, so the task is sent to the thread pool instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}

		} catch (Exception ex) {

		}
	}

	/**
	 * Builds [{"campid": id, "response": [{"qid", "value", "extra"}, ...]}] with one response
	 * entry per answer and queues it like the rating task.
	 */
	private void sendSurveyEvent() {
		try {

			ArrayList<String> campaignIds = new ArrayList<String>();
			campaignIds.add(this.campaignId);

			JSONArray surveyResponseArray = new JSONArray();

			try {
				JSONObject surveyResponseObj = new JSONObject();
				surveyResponseObj.put("campid", this.campaignId);

				JSONArray responseArray = new JSONArray();

				// answers and questions are read at the same index, relying on setupSurveyView
				// having created one answer per question.
				for (int i = 0; i < answers.length(); i++) {

					JSONObject answer = answers.getJSONObject(i);
					if (answer != null) {

						JSONObject question = questions.getJSONObject(i);

						JSONObject answerObj = new JSONObject();
						// "qid" carries the question's "qt" string, the same text the page shows
						// as its header.
						answerObj.put("qid", question.getString("qt"));
						int selectedOptionIndex = answer.getInt("i");
						String text = answer.getString("t");
						

						// An index equal to or past the option count is the "Other" button, which
						// instantiateItem tags with the option count; for three options, index 3
						// sends value "other" with the typed text as extra.
						if (selectedOptionIndex >= question.getJSONArray("qo").length()) {
							answerObj.put("value", "other");
							answerObj.put("extra", text);
						} else {
							
							// -1 means no radio option was chosen, as for text input questions, so
							// the typed text becomes the value; an untouched choice question sends
							// an empty value.
							if(selectedOptionIndex == -1){
								answerObj.put("value", text);
								answerObj.put("extra", "");
							}
							else{
								// A regular option sends its "ot" text and ignores any text left
								// in the answer's "t".
								JSONObject optionObj = question.getJSONArray("qo").getJSONObject(selectedOptionIndex);
								answerObj.put("value", optionObj.getString("ot"));
								answerObj.put("extra", "");
							}
						}

						responseArray.put(answerObj);
					}
				}

				surveyResponseObj.put("response", responseArray);

				surveyResponseArray.put(surveyResponseObj);
			} catch (Exception ex) {

			}

			// If building the response failed part way, surveyResponseArray may still be empty and
			// the task is sent with it anyway.
			BulkResponseTask task = new BulkResponseTask(this.getApplicationContext(), campaignIds, CampaignType.CmpTypeSurvey, surveyResponseArray);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}

		} catch (Exception ex) {

		}
	}

	/**
	 * Packs the campaign's link into an intent and hands it to PushNotificationHandler; if that
	 * path throws, the fallback opens "aurl" in a browser.
	 */
	private void trackAndOpenUrl() {
		try {

			JSONObject jData = new JSONObject(this.campaignData);

			PushNotificationHandler pushLauncher = new PushNotificationHandler();
			Intent intent = new Intent(getApplicationContext(), NotificationEventReceiver.class);

			String type = "";
			String url = "";
			try {
				// "eurl" is tried first; when getString throws because the key is absent, "aurl"
				// is read instead, and if that is absent too the outer catch runs.
				url = jData.getString("eurl");
				if (url != null && url.length() > 0) {
					// type stays empty when the chosen URL is an empty string.
					type = "exturl";
				}
			} catch (Exception e) {
				url = jData.getString("aurl");
				if (url != null && url.length() > 0) {
					type = "exturl";
				}
			}

			// event type
			String eventType = "";
			try {
				// A campaign without "et" is sent with event type "lp".
				eventType = jData.getString("et");
			} catch (Exception ex) {
				ex.printStackTrace();
				eventType = "lp";
			}

			Bundle bundle = new Bundle();
			bundle.putString("f", "c");
			bundle.putString("r", type);
			// The URL and any "cdata" are URL-encoded as UTF-8 before going into the bundle.
			bundle.putString("u", URLEncoder.encode(url, "UTF-8"));

			String cdata = jData.optString("cdata");
			if (cdata != null && cdata.length() > 0) {
				bundle.putString("ex", URLEncoder.encode(cdata, "UTF-8"));
			}

			bundle.putString("x", eventType);
			intent.putExtras(bundle);
			// The intent is passed straight to handleIntent rather than broadcast, so the receiver
			// class only names the component.
			pushLauncher.handleIntent(getApplicationContext(), intent);

		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				JSONObject jData = new JSONObject(this.campaignData);
				// optString gives "" for a missing key, so the browser opens only when "aurl"
				// holds text.
				String url = jData.optString("aurl");
				if (url != null && url.length() > 0) {
					try {
						openBrowser(url);
					} catch (Exception e) {

					}
				}
			} catch (Exception ee) {

			}
		}
	}

	/**
	 * Fills the full-screen layout from the campaign JSON and wires the action, image and cancel
	 * taps; every view is looked up by name and skipped when the lookup returns -1.
	 */
	private void setupFullView() {

		try {
			// Stays null when the data is not valid JSON; each read below checks for that.
			JSONObject customObjData = null;
			try {
				customObjData = new JSONObject(this.campaignData);
			} catch (Exception ex) {

			}

			int relativeLayoutId = FenranexNotifier.getResourceId(this, "id", "relativeLayout2");

			if (relativeLayoutId != -1) {

				RelativeLayout rl = (RelativeLayout) findViewById(relativeLayoutId);
				String backgroundColor = "";
				if (customObjData != null) {
					try {
						backgroundColor = customObjData.optString("bgc","");
					} catch (Exception e) {

					}
				}
				applyBackgroundColor(backgroundColor, rl);
			}

			String heading = "";
			String headColor = "";
			int headerTitleId = FenranexNotifier.getResourceId(this, "id", "headerTitle");
			if (headerTitleId != -1) {
				TextView headerTitle = (TextView) findViewById(headerTitleId);
				if (customObjData != null) {
					try {
						// Both reads share one try: without "nh" the heading stays empty and "htc"
						// is not read, while a missing "htc" still keeps the heading already read.
						heading = customObjData.getString("nh");
						headColor = customObjData.getString("htc");
					} catch (Exception e) {

					}
					applyTextColor(headColor, headerTitle);
					headerTitle.setText(heading);
				}
			}

			String description = "";
			String descColor = "";
			int headerSubTitle = FenranexNotifier.getResourceId(this, "id", "headerSubTitle");
			if (headerSubTitle != -1) {
				TextView subTitle = (TextView) findViewById(headerSubTitle);
				if (customObjData != null) {
					try {
						description = customObjData.getString("nd");
						descColor = customObjData.getString("dtc");
						
					} catch (Exception e) {

					}
				}
				// This call is outside the null check, so unparseable data clears the subtitle to
				// an empty string.
				applyTextColor(descColor, subTitle);
				subTitle.setText(description);
			}

			// Hide spacer text view if no text available
			if ((heading == null || heading.length() <= 0) && (description == null || description.length() <= 0)) {
				TextView textView = (TextView) findViewById(FenranexNotifier.getResourceId(this, "id", "textView1"));
				textView.setVisibility(View.INVISIBLE);
			}

			// Full view image set
			int campaignImgId = FenranexNotifier.getResourceId(this, "id", "expandedImg");
			try {
				if (campaignImgId != -1) {
					
					ImageView imageView = (ImageView) findViewById(campaignImgId);
					// The bitmap is used as the view background; without it the image view is
					// removed from the layout.
					if (mCampaignImg1 != null) {
						Drawable d = new BitmapDrawable(mCampaignImg1);
						imageView.setBackgroundDrawable(d);
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {

			}

			// Full view gif set
			int campaignGifId = FenranexNotifier.getResourceId(this, "id", "expandedGif");
			try {
				if (campaignGifId != -1) {
					
					AnimatedGifImageView imageView = (AnimatedGifImageView) findViewById(campaignGifId);

					// The GIF view shows only when GIF bytes arrived; otherwise it is GONE.
					if (mCampaignGif1 != null) {
						try {
							imageView.setAnimatedGif(mCampaignGif1, AnimatedGifImageView.DisplayMode.STREACH_TO_FIT);
							imageView.setVisibility(View.VISIBLE);

							// View.animate() exists from API 12, hence the version check.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
								imageView.animate();
							}

						} catch (Exception ex) {

						}
					} else {

						imageView.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {

			}

			// image and button click
			String url = "";
			int actionButtonId = FenranexNotifier.getResourceId(this, "id", "actionButton");
			if (actionButtonId != -1) {
				Button btn = (Button) findViewById(actionButtonId);
				String actionText = "";
				String actionTextColor = "";
				String backgroundColor = "";
				boolean shouldShowAction = true;

				if (customObjData != null) {
					// Reads stop at the first missing key: without "at", the text stays empty and
					// "atc" and "sa" are not read, so shouldShowAction keeps its default true.
					try {
						url = customObjData.getString("aurl");
						actionText = customObjData.getString("at");
						actionTextColor = customObjData.getString("atc");
						shouldShowAction =  customObjData.getBoolean("sa");

					} catch (Exception e) {

					}
				}
				btn.setTag(url);

				// No action text hides the button; a text colour is applied only together with
				// text.
				if (actionText != null && actionText.length() > 0) {
					if (actionTextColor != null && actionTextColor.length() > 0) {
						btn.setTextColor(Color.parseColor(actionTextColor));
					}
					btn.setText(actionText);
				} else {
					btn.setVisibility(View.GONE);
				}

				if (customObjData != null) {
					try {
						backgroundColor = customObjData.optString("bgc","");
					} catch (Exception e) {

					}
				}
				
				// The button uses the same "bgc" colour as the layout; without it the default
				// colour resource is formatted as ARGB hex, for example 0xFF3366CC becomes
				// "#FF3366CC", which Color.parseColor accepts.
				if(backgroundColor != null && backgroundColor.length() > 0){
					applyButtonStyle(backgroundColor, btn);
				} else {
					applyButtonStyle(String.format("#%08X", getResources().getColor(R.color.buttonDefaultColor)), btn);
				}

				// When "sa" is false the image itself becomes the tap target; findViewById returns
				// null when the id lookup gave -1, hence the null check.
				if (!shouldShowAction) {
					ImageView iView = (ImageView) findViewById(campaignImgId);
					if (iView != null) {
						iView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The link is opened before the click is tracked, and both happen
								// before finish() so the activity still exists while they run.
								trackAndOpenUrl();
								sendClickEvent();
								isCmpgVisible = false;
								UIEventsHandler.this.finish();
							}
						});
					}
				}

				// The button stays visible only when it has both text and a URL; a button with
				// text but no URL is hidden here.
				if (url != null && url.length() > 0) {
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							trackAndOpenUrl();
							sendClickEvent();
							isCmpgVisible = false;
							UIEventsHandler.this.finish();
						}
					});
				} else {
					btn.setVisibility(View.GONE);
				}
			}

			// cancel button
			int cancelButtonId = FenranexNotifier.getResourceId(this, "id", "cancelButton");
			if (cancelButtonId != -1) {
				ImageView cancelButton = (ImageView) findViewById(cancelButtonId);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Tracks a click instead of a dismiss when isActionClicked is set.
						if (isActionClicked) {
							sendClickEvent();
						} else {
							sendDismissEvent();
						}
						isCmpgVisible = false;
						UIEventsHandler.this.finish();
					}
				});
			}

		} catch (Exception ex) {

		}
	}
	
	/**
	 * Draws a rounded rectangle in one colour with a 17 px corner radius and a 1 px border of the
	 * same colour, so the border blends into the fill.
	 */
	private void applyButtonStyle(String color, View view){
		int solidColor = Color.parseColor(color);
		int radius = 17;
		int strokeWidth = 1;
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(solidColor); // Changes this drawbale to use a single color instead of a gradient
		gd.setCornerRadius(radius);
		gd.setStroke(strokeWidth, solidColor);
		
		// View.setBackground arrived in API 16; older versions get a flat colour without rounding.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(gd);
		} else {
			view.setBackgroundColor(solidColor);
		}
		
	}

	// Mini, footer and Header
	private void setupHeaderView() {

	
		try {
			
			JSONObject customObjData = null;
			try {
				customObjData = new JSONObject(this.campaignData);
			} catch (Exception ex) {

			}
			int campaignImgId = FenranexNotifier.getResourceId(this, "id", "headerImg");
			if (campaignImgId != -1) {
				ImageView imageView = (ImageView) findViewById(campaignImgId);
				
				// Without a bitmap the image view keeps whatever the layout gives it.
				if (mCampaignImg1 != null) {
					Drawable d = new BitmapDrawable(mCampaignImg1);
					imageView.setBackgroundDrawable(d);
				}
			}
			
			int headerTitleId = FenranexNotifier.getResourceId(this, "id", "headerTitle");
			if (headerTitleId != -1) {
				TextView textView = (TextView) findViewById(headerTitleId);
				String heading = "";
				String headColor = "";
				if (customObjData != null) {
					try {
						// The single text line here comes from "nd", with "htc" as its colour; a
						// missing "nd" leaves it empty and skips the colour.
						heading = customObjData.getString("nd");
						headColor = customObjData.getString("htc");
					} catch (Exception e) {

					}
				}
				applyTextColor(headColor, textView);
				textView.setText(heading);
				
			}

			// Root layout: Close, track event
			int rootLayoutId = FenranexNotifier.getResourceId(this, "id", "rootlayout");
			if (rootLayoutId != -1) {
				RelativeLayout rl = (RelativeLayout) findViewById(rootLayoutId);
				// A tap on the root layout dismisses the campaign without opening anything.
				rl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Send dismiss
						sendDismissEvent();
						isCmpgVisible = false;
						UIEventsHandler.this.finish();
					}
				});
			}

			// Info Header layout: Open url
			int infoLayoutId = FenranexNotifier.getResourceId(this, "id", "infolayout");
			if (infoLayoutId != -1) {
				RelativeLayout rl = (RelativeLayout) findViewById(infoLayoutId);
				String url = "";
				String backgroundColor = "";
				if (customObjData != null) {
					try {
						// Without "aurl", getString throws before "bgc" is read, so the layout
						// keeps its default background.
						url = customObjData.getString("aurl");
						backgroundColor = customObjData.optString("bgc","");
					} catch (Exception e) {

					}
				}
				applyBackgroundColor(backgroundColor, rl);

				// Track & Open Url
				rl.setTag(url);
				// A tap on the info layout opens the link and tracks a click, then closes.
				rl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						trackAndOpenUrl();
						sendClickEvent();
						isCmpgVisible = false;
						UIEventsHandler.this.finish();
					}
				});
			}

		} catch (Exception ex) {

		}
	}

	/**
	 * true draws mCampaignImg1 tinted with bgColor through SRC_ATOP, which colours only the
	 * image's visible pixels; false draws mCampaignImg2 as it is. Nothing changes when the bitmap
	 * is null, and a malformed colour is caught and printed.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void applyButtonBackground(boolean selected, Button btn, String bgColor) {
		try {
			if (selected) {
				if (mCampaignImg1 != null) {
					BitmapDrawable bmpDrawable = new BitmapDrawable(mCampaignImg1);

					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						bmpDrawable.setColorFilter(Color.parseColor(bgColor), PorterDuff.Mode.SRC_ATOP);
						btn.setBackground(bmpDrawable);
					} else {
						bmpDrawable.setColorFilter(Color.parseColor(bgColor), PorterDuff.Mode.SRC_ATOP);
						btn.setBackgroundDrawable(bmpDrawable);
					}

				}
			} else {

				if (mCampaignImg2 != null) {
					BitmapDrawable bmpDrawable = new BitmapDrawable(mCampaignImg2);
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						btn.setBackground(bmpDrawable);
					} else {
						btn.setBackgroundDrawable(bmpDrawable);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Rating view
	private void setupRatingView() {
		

		
		try {

			JSONObject customObjData = null;
			try {
				customObjData = new JSONObject(this.campaignData);
			} catch (Exception ex) {

			}

			// star rating text
			try {
				// Also catches a null customObjData, leaving ratingTexts empty.
				JSONArray starRatingArray = customObjData.getJSONArray("starRatingText");
				if (starRatingArray != null) {
					for (int i = 0; i < starRatingArray.length(); i++) {
						String starRatingText = starRatingArray.getString(i);
						ratingTexts.add(starRatingText);
					}
				}
			} catch (Exception ex) {

			}

			// Question Header
			int headerTitleId = FenranexNotifier.getResourceId(this, "id", "headerTitle");
			if (headerTitleId != -1) {
				TextView textView = (TextView) findViewById(headerTitleId);
				String question = "";
				if (customObjData != null) {
					try {
						question = customObjData.getString("q");
					} catch (Exception e) {

					}
				}
				textView.setText(question);
			}

			// Star Rating Text
			int headerRateTxtId = FenranexNotifier.getResourceId(this, "id", "headerRateTxt");
			if (headerRateTxtId != -1) {
				ratingTextView = (TextView) findViewById(headerRateTxtId);
				ratingTextView.setText("");
			}

			// default images
			try {
				// Default star images are loaded only when the intent did not supply bitmaps.
				if (mCampaignImg1 == null) {
					int drawableId = FenranexNotifier.getResourceId(this, "drawable", "starempty");
					mCampaignImg1 = BitmapFactory.decodeResource(getResources(), drawableId);
				}
			} catch (Exception ex) {

			}
			try {
				if (mCampaignImg2 == null) {
					int drawableId = FenranexNotifier.getResourceId(this, "drawable", "fenranex_sdk_starhover");
					mCampaignImg2 = BitmapFactory.decodeResource(getResources(), drawableId);
				}
			} catch (Exception ex) {

			}

			// From here on customObjData is used without a null check, so unparseable data ends
			// the rating setup at this point through the outer catch.
			String bgColor = customObjData.optString("bgClr");
			RelativeLayout rl = (RelativeLayout) findViewById(FenranexNotifier.getResourceId(this, "id", "ratingview_relativeLayout1"));
			if (rl != null && bgColor.length() > 0) {
				rl.setBackgroundColor(Color.parseColor(bgColor));
			}

			int btnId1 = FenranexNotifier.getResourceId(this, "id", "button1");
			Button button1 = (Button) findViewById(btnId1);
			int btnId2 = FenranexNotifier.getResourceId(this, "id", "button2");
			Button button2 = (Button) findViewById(btnId2);
			int btnId3 = FenranexNotifier.getResourceId(this, "id", "button3");
			Button button3 = (Button) findViewById(btnId3);
			int btnId4 = FenranexNotifier.getResourceId(this, "id", "button4");
			Button button4 = (Button) findViewById(btnId4);
			int btnId5 = FenranexNotifier.getResourceId(this, "id", "button5");
			Button button5 = (Button) findViewById(btnId5);
			int btnId6 = FenranexNotifier.getResourceId(this, "id", "button6");
			Button button6 = (Button) findViewById(btnId6);
			int btnId7 = FenranexNotifier.getResourceId(this, "id", "button7");
			Button button7 = (Button) findViewById(btnId7);
			int btnId8 = FenranexNotifier.getResourceId(this, "id", "button8");
			Button button8 = (Button) findViewById(btnId8);
			int btnId9 = FenranexNotifier.getResourceId(this, "id", "button9");
			Button button9 = (Button) findViewById(btnId9);
			int btnId10 = FenranexNotifier.getResourceId(this, "id", "button10");
			Button button10 = (Button) findViewById(btnId10);

			// A missing "starCount" or a non-numeric value throws and ends setup through the outer
			// catch, before any star gets a listener.
			String rating = customObjData.getString("starCount");
			int starCount = 0;
			if (rating != null && rating.length() > 0) {
				starCount = Integer.parseInt(rating);
			}

			// Reveals buttons 2 to starCount-1 on top of buttons 1 and 10; for example 5 reveals
			// buttons 2, 3 and 4, giving five visible stars, and values outside 3 to 10 reveal
			// none.
			switch (starCount) {
				case 3:
					showViews(button2);
					break;
				case 4:
					showViews(button2, button3);
					break;
				case 5:
					showViews(button2, button3, button4);
					break;
				case 6:
					showViews(button2, button3, button4, button5);
					break;
				case 7:
					showViews(button2, button3, button4, button5, button6);
					break;
				case 8:
					showViews(button2, button3, button4, button5, button6, button7);
					break;
				case 9:
					showViews(button2, button3, button4, button5, button6, button7, button8);
					break;
				case 10:
					showViews(button2, button3, button4, button5, button6, button7, button8, button9);
					break;
			}
			// buttons 1 and 10 always show, so the last star stands for the number of stars shown
			final int starsShown = starCount >= 3 && starCount <= 10 ? starCount : 2;

			// getString throws when "starClr" is missing, ending setup here; an empty value is not
			// stored, so resetRatingButtons and selectRatingButtons then only reset tags.
			final String starColor = customObjData.getString("starClr");
			if (starColor != null && starColor.length() > 0) {
				storeRatingColor(starColor);
			}

			// 1st button
			if (btnId1 != -1) {
				// Each button starts with tag 0 and the mCampaignImg1 look; the tag works as a
				// flag, and only a tag of 0 lets a tap set ratingValue.
				ratingButtonIds[0] = btnId1;
				button1.setTag(new Integer(0));
				applyButtonBackground(true, button1, starColor);

				button1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Tapping star 1 redraws it with mCampaignImg2, sets the rating to 1 and
						// redraws stars 2 to 10 with mCampaignImg1.
						int selected = ((Integer) v.getTag()).intValue();
						if (selected == 0) {
							resetRatingButtons(ratingButtonIds[0]);
							ratingValue = 1;
						}

						if (ratingTexts.size() > 0 && ratingTexts.get(0) != null) {
							ratingTextView.setText(ratingTexts.get(0));
						}
						selectRatingButtons(ratingButtonIds[1], ratingButtonIds[2], ratingButtonIds[3], ratingButtonIds[4], ratingButtonIds[5], ratingButtonIds[6],
								ratingButtonIds[7], ratingButtonIds[8], ratingButtonIds[9]);
					}
				});
			}

			// 2 button
			if (btnId2 != -1) {
				ratingButtonIds[1] = btnId2;
				button2.setTag(new Integer(0));
				applyButtonBackground(true, button2, starColor);

				button2.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Star 2 uses applyButtonBackground directly with this setup's starColor
						// instead of the shared helpers, and sets tag 1 on stars 1 and 2 instead
						// of 0.
						Button button1 = (Button) findViewById(ratingButtonIds[0]);
						applyButtonBackground(false, button1, starColor);
						button1.setTag(new Integer(1));

						int selected = ((Integer) v.getTag()).intValue();

						Button button2 = (Button) findViewById(ratingButtonIds[1]);
						if (selected == 0) {
							applyButtonBackground(false, button2, starColor);
							button2.setTag(new Integer(1));
							ratingValue = 2;
						}
						if (ratingTexts.size() > 1 && ratingTexts.get(1) != null) {
							ratingTextView.setText(ratingTexts.get(1));
						}
						selectRatingButtons(ratingButtonIds[2], ratingButtonIds[3], ratingButtonIds[4], ratingButtonIds[5], ratingButtonIds[6], ratingButtonIds[7],
								ratingButtonIds[8], ratingButtonIds[9]);
					}
				});
			}
			// 3 button
			if (btnId3 != -1) {
				ratingButtonIds[2] = btnId3;
				button3.setTag(new Integer(0));
				applyButtonBackground(true, button3, starColor);

				button3.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Stars before this one get the mCampaignImg2 look, this star follows if
						// its tag is 0, and later stars get mCampaignImg1; for star 3 that makes
						// ratingValue 3 with stars 4 to 10 redrawn.
						resetRatingButtons(ratingButtonIds[0], ratingButtonIds[1]);

						int selected = ((Integer) v.getTag()).intValue();
						if (selected == 0) {
							resetRatingButtons(ratingButtonIds[2]);
							ratingValue = 3;
						}
						if (ratingTexts.size() > 2 && ratingTexts.get(2) != null) {
							ratingTextView.setText(ratingTexts.get(2));
						}
						selectRatingButtons(ratingButtonIds[3], ratingButtonIds[4], ratingButtonIds[5], ratingButtonIds[6], ratingButtonIds[7], ratingButtonIds[8],
								ratingButtonIds[9]);
					}
				});
			}

			// 4 button
			if (btnId4 != -1) {
				ratingButtonIds[3] = btnId4;
				button4.setTag(new Integer(0));
				applyButtonBackground(true, button4, starColor);

				button4.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Same pattern as star 3 shifted by one: stars 1 to 4 take the
						// mCampaignImg2 look and ratingValue becomes 4.
						resetRatingButtons(ratingButtonIds[0], ratingButtonIds[1], ratingButtonIds[2]);

						int selected = ((Integer) v.getTag()).intValue();
						if (selected == 0) {
							resetRatingButtons(ratingButtonIds[3]);
							ratingValue = 4;
						}
						if (ratingTexts.size() > 3 && ratingTexts.get(3) != null) {
							ratingTextView.setText(ratingTexts.get(3));
						}
						selectRatingButtons(ratingButtonIds[4], ratingButtonIds[5], ratingButtonIds[6], ratingButtonIds[7], ratingButtonIds[8], ratingButtonIds[9]);
					}
				});
			}

			// 5 button
			if (btnId5 != -1) {
				ratingButtonIds[4] = btnId5;
				button5.setTag(new Integer(0));
				applyButtonBackground(true, button5, starColor);

				button5.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Stars 1 to 5 take the mCampaignImg2 look and ratingValue becomes 5;
						// hidden buttons are restyled too, but unseen.
						resetRatingButtons(ratingButtonIds[0], ratingButtonIds[1], ratingButtonIds[2], ratingButtonIds[3]);

						int selected = ((Integer) v.getTag()).intValue();
						if (selected == 0) {
							resetRatingButtons(ratingButtonIds[4]);
							ratingValue = 5;
						}
						if (ratingTexts.size() > 4 && ratingTexts.get(4) != null) {
							ratingTextView.setText(ratingTexts.get(4));
						}
						selectRatingButtons(ratingButtonIds[5], ratingButtonIds[6], ratingButtonIds[7], ratingButtonIds[8], ratingButtonIds[9]);
					}
				});
			}

			// 6 button
			if (btnId6 != -1) {
				ratingButtonIds[5] = btnId6;
				button6.setTag(new Integer(0));
				applyButtonBackground(true, button6, starColor);

				button6.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Stars 1 to 6 take the mCampaignImg2 look and ratingValue becomes 6.
						resetRatingButtons(ratingButtonIds[0], ratingButtonIds[1], ratingButtonIds[2], ratingButtonIds[3], ratingButtonIds[4]);

						int selected = ((Integer) v.getTag()).intValue();
						if (selected == 0) {
							resetRatingButtons(ratingButtonIds[5]);
							ratingValue = 6;
						}
						if (ratingTexts.size() > 5 && ratingTexts.get(5) != null) {
							ratingTextView.setText(ratingTexts.get(5));
						}
						selectRatingButtons(ratingButtonIds[6], ratingButtonIds[7], ratingButtonIds[8], ratingButtonIds[9]);
					}
				});
			}

			// 7 button
			if (btnId7 != -1) {
				ratingButtonIds[6] = btnId7;
				button7.setTag(new Integer(0));
				applyButtonBackground(true, button7, starColor);

				button7.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Stars 1 to 7 take the mCampaignImg2 look and ratingValue becomes 7.
						resetRatingButtons(ratingButtonIds[0], ratingButtonIds[1], ratingButtonIds[2], ratingButtonIds[3], ratingButtonIds[4], ratingButtonIds[5]);

						int selected = ((Integer) v.getTag()).intValue();
						if (selected == 0) {
							resetRatingButtons(ratingButtonIds[6]);
							ratingValue = 7;
						}
						if (ratingTexts.size() > 6 && ratingTexts.get(6) != null) {
							ratingTextView.setText(ratingTexts.get(6));
						}
						selectRatingButtons(ratingButtonIds[7], ratingButtonIds[8], ratingButtonIds[9]);
					}
				});
			}

			// 8 button
			if (btnId8 != -1) {
				ratingButtonIds[7] = btnId8;
				button8.setTag(new Integer(0));
				applyButtonBackground(true, button8, starColor);

				button8.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Stars 1 to 8 take the mCampaignImg2 look and ratingValue becomes 8.
						resetRatingButtons(ratingButtonIds[0], ratingButtonIds[1], ratingButtonIds[2], ratingButtonIds[3], ratingButtonIds[4], ratingButtonIds[5],
								ratingButtonIds[6]);

						int selected = ((Integer) v.getTag()).intValue();
						if (selected == 0) {
							resetRatingButtons(ratingButtonIds[7]);
							ratingValue = 8;
						}
						if (ratingTexts.size() > 7 && ratingTexts.get(7) != null) {
							ratingTextView.setText(ratingTexts.get(7));
						}
						selectRatingButtons(ratingButtonIds[8], ratingButtonIds[9]);
					}
				});
			}

			// 9 button
			if (btnId9 != -1) {
				ratingButtonIds[8] = btnId9;
				button9.setTag(new Integer(0));
				applyButtonBackground(true, button9, starColor);

				button9.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Stars 1 to 9 take the mCampaignImg2 look and ratingValue becomes 9,
						// leaving only star 10 with mCampaignImg1.
						resetRatingButtons(ratingButtonIds[0], ratingButtonIds[1], ratingButtonIds[2], ratingButtonIds[3], ratingButtonIds[4], ratingButtonIds[5],
								ratingButtonIds[6], ratingButtonIds[7]);

						int selected = ((Integer) v.getTag()).intValue();
						if (selected == 0) {
							resetRatingButtons(ratingButtonIds[8]);
							ratingValue = 9;
						}
						if (ratingTexts.size() > 8 && ratingTexts.get(8) != null) {
							ratingTextView.setText(ratingTexts.get(8));
						}
						selectRatingButtons(ratingButtonIds[9]);
					}
				});
			}

			// 10 button
			if (btnId10 != -1) {
				ratingButtonIds[9] = btnId10;
				button10.setTag(new Integer(0));
				applyButtonBackground(true, button10, starColor);

				button10.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The last star fills every star and stands for the highest visible
						// rating; with starCount 5 the rating becomes 5 and the caption is
						// ratingTexts entry 4.
						resetRatingButtons(ratingButtonIds[0], ratingButtonIds[1], ratingButtonIds[2], ratingButtonIds[3], ratingButtonIds[4], ratingButtonIds[5],
								ratingButtonIds[6], ratingButtonIds[7], ratingButtonIds[8]);

						int selected = ((Integer) v.getTag()).intValue();
						if (selected == 0) {
							resetRatingButtons(ratingButtonIds[9]);
							ratingValue = starsShown;
						}
						if (ratingTexts.size() > starsShown - 1 && ratingTexts.get(starsShown - 1) != null) {
							ratingTextView.setText(ratingTexts.get(starsShown - 1));
						}

					}
				});
			}

			// Send button
			int actionButtonId = FenranexNotifier.getResourceId(this, "id", "actionButton");
			if (actionButtonId != -1) {
				Button submitBtn = (Button) findViewById(actionButtonId);

				String msg = "";
				String label = "";
				String bgClr = "";
				String sendLbl = "";

				if (customObjData != null) {
					try {
						// Reads stop at the first missing key, so without "m" no label, colour or
						// send text is read either.
						msg = customObjData.getString("m");
						label = customObjData.getString("at");
						bgClr = customObjData.getString("sbtnClr");
						sendLbl = customObjData.getString("sbtnTxt");

					} catch (Exception e) {

					}
				}

				// The tag carries the thank-you message shown as a toast when the button is
				// tapped.
				submitBtn.setTag(msg);
				if (label != null && label.length() > 0) {
					// The label is padded with a space on each side, then replaced entirely if
					// "sbtnTxt" is present.
					label = " " + label + " ";
					submitBtn.setText(label);
				}
				if (bgClr != null && bgClr.length() > 0) {
					submitBtn.setBackgroundColor(Color.parseColor(bgClr));
				}
				if (sendLbl != null && sendLbl.length() > 0) {

					submitBtn.setText(sendLbl);
				}
				submitBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String text = (String) v.getTag();
						if (text != null && text.length() > 0) {
							Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
						}

						// A submit counts as a click, then the rating goes out on its own task
						// before the activity closes.
						sendClickEvent();
						sendRatingEvent();
						isCmpgVisible = false;
						UIEventsHandler.this.finish();
					}
				});

			}

			// cancel button
			int cancelButtonId = FenranexNotifier.getResourceId(this, "id", "cancelButton");
			if (cancelButtonId != -1) {

				Button cancelButton = (Button) findViewById(cancelButtonId);
				String cancelBgClr = "";
				if (customObjData != null) {
					try {
						// The cancel button shares the submit button's "sbtnClr" colour.
						cancelBgClr = customObjData.getString("sbtnClr");
					} catch (Exception e) {

					}
				}
				if (cancelBgClr != null && cancelBgClr.length() > 0) {
					cancelButton.setBackgroundColor(Color.parseColor(cancelBgClr));
				}
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						sendDismissEvent();
						isCmpgVisible = false;
						UIEventsHandler.this.finish();
					}
				});

			}

		} catch (Exception ex) {

		}

	}

	/**
	 * Keeps the star colour in the static field read by resetRatingButtons and
	 * selectRatingButtons.
	 */
	private String storeRatingColor(String color) {
		ratingColor = color;
		return ratingColor;
	}

	/**
	 * Gives each listed button the mCampaignImg2 look (when a colour is stored) and sets its tag
	 * back to 0 in every case.
	 */
	private void resetRatingButtons(int... buttonIds) {

		for (int i = 0; i < buttonIds.length; ++i) {
			Button btn = (Button) findViewById(buttonIds[i]);

			if (ratingColor != null && ratingColor.length() > 0) {
				applyButtonBackground(false, btn, ratingColor);
			}

			btn.setTag(new Integer(0));
		}
	}

	/**
	 * Gives each listed button the tinted mCampaignImg1 look (when a colour is stored) and sets
	 * its tag back to 0 in every case.
	 */
	private void selectRatingButtons(int... buttonIds) {

		for (int i = 0; i < buttonIds.length; ++i) {
			Button btn = (Button) findViewById(buttonIds[i]);

			if (ratingColor != null && ratingColor.length() > 0) {
				applyButtonBackground(true, btn, ratingColor);
			}

			btn.setTag(new Integer(0));
		}
	}

	/**
	 * Makes every given view visible; a null entry would throw.
	 */
	private void showViews(View... views) {
		for (int i = 0; i < views.length; ++i) {
			View v = views[i];
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the survey's "txclr" colour to any TextView subclass; an empty colour changes
	 * nothing and a malformed one is caught silently.
	 */
	private void applyTextColorToView(View view){
		try {

			if (textColor != null && textColor.length() > 0) {
				
				// Button is tested first; its call is the same one the TextView branch makes.
				if (view instanceof Button) {
					((Button)view).setTextColor(Color.parseColor(textColor));
				}
				else if (view instanceof TextView) {
					((TextView)view).setTextColor(Color.parseColor(textColor));
				}
				else if (view instanceof EditText) {
					((EditText)view).setTextColor(Color.parseColor(textColor));
				}
				
			}	
		} catch (Exception ex) {

		}
	}
	
	// Survey view
	private void setupSurveyView() {

		try {
			JSONObject customObjData = null;
			try {
				customObjData = new JSONObject(this.campaignData);
			} catch (Exception ex) {

			}

			// Replaced just below by optString values, which are empty when the keys are absent,
			// and empty texts are not applied, so the layout's own button text then stays.
			String nextButtonText = "Next";
			String submitButtonText = "Submit";
			
			try {

				// Read first: without "q" the remaining settings keep their defaults and questions
				// stays null, which makes questions.length() below throw and ends setup.
				questions = customObjData.getJSONArray("q");
				nextButtonText =  customObjData.optString("nt");
				submitButtonText =  customObjData.optString("st");
				bgColor = customObjData.optString("bgclr");
				textColor = customObjData.optString("txclr");
				bottomBgColor = customObjData.optString("bobgclr");
				isSurvey = customObjData.optBoolean("isSurvey");
				// generate default answers
				answers = new JSONArray();
				for (int i = 0; i < questions.length(); ++i) {
					JSONObject j = new JSONObject();
					j.put("i", -1);
					j.put("t", "");
					answers.put(j);
				}

			} catch (Exception ex) {

			}

			RelativeLayout rl = (RelativeLayout) findViewById(FenranexNotifier.getResourceId(this, "id", "root_survey"));
			if (rl != null && bgColor.length() > 0) {
				rl.setBackgroundColor(Color.parseColor(bgColor));
			}
			
			View pager = findViewById(FenranexNotifier.getResourceId(this, "id", "questionPager"));
			// A survey gets a 5 px border of "bobgclr" on the pager, which relies on the pager's
			// background being a GradientDrawable; otherwise the pager background is removed.
			if(isSurvey){
				
				if(pager != null && bottomBgColor.length() > 0){		
					GradientDrawable gd = (GradientDrawable)pager.getBackground();
					gd.setStroke(5, Color.parseColor(bottomBgColor));
				}
				
			}
			else{
				if(pager != null){
					pager.setBackgroundResource(0);
				}
			}

			// -- Check to hide/show action button based on number of pages in view pager
			questionTagKey = FenranexNotifier.getResourceId(this, "id", "tag1");
			optionTagKey = FenranexNotifier.getResourceId(this, "id", "tag2");
			editTextTagKey = FenranexNotifier.getResourceId(this, "id", "tag3");
			
			int actionButtonId = FenranexNotifier.getResourceId(this, "id", "actionButton");
			Button submitButton = (Button) findViewById(actionButtonId);
			
			// Submit starts hidden unless there is exactly one question; onPageSelected shows it
			// on the last page.
			if (questions.length() != 1 && actionButtonId != -1) {
				submitButton.setVisibility(View.GONE);
			}

			if (submitButton != null) {
				if(submitButtonText != null && submitButtonText.length() > 0){
					submitButton.setText(submitButtonText);
				}
				applyTextColorToView(submitButton);
				submitButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// send survey event
						sendClickEvent();
						sendSurveyEvent();
						isCmpgVisible = false;
						UIEventsHandler.this.finish();
					}
				});
			}

			int nextButtonId = FenranexNotifier.getResourceId(this, "id", "nextButton");
			Button nextButton = (Button) findViewById(nextButtonId);
			// Next is hidden when the only page is also the last.
			if (questions.length() == 1 && nextButtonId != -1) {
				nextButton.setVisibility(View.GONE);
			}

			if (nextButton != null) {
				if(nextButtonText != null && nextButtonText.length() > 0){
					nextButton.setText(nextButtonText);
				}
				applyTextColorToView(nextButton);
				nextButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// move to next item
						int questionPagerId = FenranexNotifier.getResourceId(UIEventsHandler.this, "id", "questionPager");
						if (questionPagerId != -1) {
							ViewPager vp = (ViewPager) findViewById(questionPagerId);
							if (vp != null) {
								// Moves one page forward from the page last reported by
								// onPageSelected.
								vp.setCurrentItem(currentPage + 1);
							}
						}
					}
				});
			}

			int questionPagerId = FenranexNotifier.getResourceId(this, "id", "questionPager");
			if (questionPagerId != -1) {
				ViewPager questionsPager = (ViewPager) findViewById(questionPagerId);

				if (questionsPager != null) {
					int layoutId = FenranexNotifier.getResourceId(this, "layout", "fenranex_sdk_surveyview");
					// The adapter gets the same questions array as this field and reads answers
					// from the activity to restore earlier choices.
					questionsPager.setAdapter(new SurveyPagerAdapter(questions, layoutId, this));
				}

				CirclePageIndicator circle = (CirclePageIndicator) findViewById(FenranexNotifier.getResourceId(this, "id", "indicator"));

				circle.setViewPager(questionsPager);
				// pageChangeListener is registered with the indicator here, not set on the pager
				// directly.
				circle.setOnCustomListener(pageChangeListener);
			}

			// cancel button
			int cancelButtonId = FenranexNotifier.getResourceId(this, "id", "cancelButton");
			if (cancelButtonId != -1) {
				ImageView cancelButton = (ImageView) findViewById(cancelButtonId);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						sendDismissEvent();
						isCmpgVisible = false;
						UIEventsHandler.this.finish();
					}
				});
			}

		} catch (Exception ex) {

		}
	}

	public void openBrowser(String url) {
		try {
			if (!url.startsWith("https://") && !url.startsWith("http://")) {
				url = "http://" + url;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the browser start as its own task; a failure to start it is swallowed.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			startActivity(intent);

		} catch (Exception ex) {

		}
	}

	// custom adapter
	class SurveyPagerAdapter extends PagerAdapter {

		private JSONArray questions;
		private int layoutId;
		private Context context;

		public SurveyPagerAdapter(JSONArray questions, int layoutId, Context context) {
			this.questions = questions;
			this.layoutId = layoutId;
			this.context = context;
		}

		@Override
		public int getCount() {
			return questions.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			try {
				LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent and added to the container by hand below.
				ScrollView scrollView = (ScrollView) inflater.inflate(layoutId, null);
					if (scrollView != null) {
		
						// create and display question	
						
						try {
							JSONObject question = questions.getJSONObject(position);
							if (question != null) {

								String questionStr = question.getString("qt");
								if (questionStr != null) {
									// label for question
									int headerTitleId = FenranexNotifier.getResourceId(context, "id", "headerTitle");
									if (headerTitleId != -1) {
										TextView headerTitle = (TextView) scrollView.findViewById(headerTitleId);
										if (headerTitle != null) {
											
											applyTextColorToView(headerTitle);
											headerTitle.setText(questionStr);
										}
									}

								}
								
								// Both keys are required: if "t" or "oo" is missing, getString or
								// getBoolean throws and the page is added with only the question
								// text set.
								String type = question.getString("t");
								boolean isOther = question.getBoolean("oo");
								// anything other than a radio button choice is shown as text input
								boolean isTextInput = true;
								if (type != null && type.length() > 0) {

									// A text input always shows its field, so isOther is forced
									// on; "radiobuttonchoice" shows options, and any other type is
									// treated as text input whose field appears only if "oo" is
									// true.
									if (type.equalsIgnoreCase("textinput")) {
										isTextInput = true;
										isOther = true;

									} else if (type.equalsIgnoreCase("radiobuttonchoice")) {
										isTextInput = false;
									}
								}

								// re-load prev answer
								JSONObject answer = answers.getJSONObject(position);
								int selectedIndex = answer.getInt("i");
								String text = answer.getString("t");
								boolean enableOtherField = false;

								// radio group options
								int radioGroupId = FenranexNotifier.getResourceId(context, "id", "radioGroup");
								if (radioGroupId != -1) {
									final RadioGroup radioGroup = (RadioGroup) scrollView.findViewById(radioGroupId);
									if (radioGroup != null) {
										
										
										if (!isTextInput) {
											radioGroup.setVisibility(View.VISIBLE);
											// Declared outside the loop so after it ends index
											// equals the option count, which becomes the Other
											// button's option index; for three options Other gets
											// 3.
											int index = 0;
											
											JSONArray options = question.getJSONArray("qo");
											if (options != null && options.length() > 0) {
												for (index = 0; index < options.length(); ++index) {
													JSONObject option = options.getJSONObject(index);
													if (option != null) {
														String optionStr = option.getString("ot");
														// Options with empty text are skipped but still take
														// their index, so saved indexes keep matching
														// positions in "qo".
														if (optionStr != null && optionStr.length() > 0) {
															RadioButton rButton = new RadioButton(context);
															applyTextColorToView(rButton);
															rButton.setText(optionStr);
															rButton.setTag(questionTagKey, new Integer(position));
															rButton.setTag(optionTagKey, new Integer(index));

															// select button from previous selected value
															if (selectedIndex == index) {
																rButton.setChecked(true);
															}
															
															// Each option carries a reference to this page's
															// text field so its tap can disable the field.
															int editTextId = FenranexNotifier.getResourceId(context, "id", "editText");
															if (editTextId != -1) {
																EditText et = (EditText) scrollView.findViewById(editTextId);
																rButton.setTag(editTextTagKey, et);
															}

															rButton.setOnClickListener(new View.OnClickListener() {

																@Override
																public void onClick(final View view) {
																	RadioButton selectedRadioButton = (RadioButton) view;
																	int questionIndex = (Integer) selectedRadioButton.getTag(questionTagKey);
																	EditText et = (EditText) selectedRadioButton.getTag(editTextTagKey);
																	// Choosing a regular option disables the text field
																	// but keeps its saved text, which sendSurveyEvent
																	// then ignores.
																	et.setEnabled(false);
																	int ansIndex = ((Integer) selectedRadioButton.getTag(optionTagKey));
																	try {
																		// The saved answer is updated in place and written
																		// back at the same index.
																		JSONObject savedAnswer = (JSONObject) answers.get(questionIndex);
																		savedAnswer.put("i", ansIndex);
																		answers.put(questionIndex, savedAnswer);

																	} catch (Exception ex) {

																	}
																}
															});
															// add option to it's radio group
															radioGroup.addView(rButton);
														}
													}
												}
											}

											if (isOther) {
												RadioButton rButton = new RadioButton(context);
												applyTextColorToView(rButton);
												rButton.setText("Other");
												rButton.setTag(questionTagKey, new Integer(position));
												rButton.setTag(optionTagKey, new Integer(index));

												// other option
												if (selectedIndex == index) {
													rButton.setChecked(true);
													enableOtherField = true;
												}
												
												// textedit
												int editTextId = FenranexNotifier.getResourceId(context, "id", "editText");
												if (editTextId != -1) {
													EditText et = (EditText) scrollView.findViewById(editTextId);
													applyTextColorToView(et);
													rButton.setTag(editTextTagKey, et);
												}
												
												rButton.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(final View view) {
														RadioButton selectedRadioButton = (RadioButton) view;
														int questionIndex = (Integer) selectedRadioButton.getTag(questionTagKey);
														int ansIndex = ((Integer) selectedRadioButton.getTag(optionTagKey));

														// edit textbox
														EditText et = (EditText) selectedRadioButton.getTag(editTextTagKey);
														// Choosing Other enables the text field so the user
														// can type the custom answer.
														et.setEnabled(true);
														et.setFocusable(true);
														
														try {
															JSONObject savedAnswer = (JSONObject) answers.get(questionIndex);
															savedAnswer.put("i", ansIndex);
															answers.put(questionIndex, savedAnswer);
														} catch (Exception ex) {

														}
													}
												});

												// add option to it's radio group
												radioGroup.addView(rButton);
											}
										}
										else {
											radioGroup.setVisibility(View.GONE);
										}
									}
								}

								// textfield
								int editTextId = FenranexNotifier.getResourceId(context, "id", "editText");
								if (editTextId != -1) {
								
									EditText et = (EditText) scrollView.findViewById(editTextId);

									applyTextColorToView(et);
									
									// The question index tag lets AnswerTextWatcher find which
									// answer to update.
									et.setTag(questionTagKey, new Integer(position));
									// Disabled by default, the field is enabled only for a
									// restored Other choice or a text input question.
									et.setEnabled(false);
									// The restored text is set before the watcher is attached, so
									// restoring does not write the answer again.
									et.setText(text);

									if (enableOtherField)
										et.setEnabled(true);

									// Each page inflation creates a new EditText, so each field
									// gets one watcher.
									et.addTextChangedListener(new AnswerTextWatcher(et));

									if (et != null) {
										if (isOther) {
											et.setVisibility(View.VISIBLE);

											// A text input question keeps its field editable
											// whatever the saved index says.
											if (isTextInput) {
												et.setFocusable(true);
												et.setEnabled(true);
											}

											// getString throws when "st" is missing; the field's
											// visibility is already set by then, so only the hint
											// is lost.
											String hint = question.getString("st");
											if (hint != null && hint.length() > 0) {
												et.setHint(hint);
											}
										}
										else {
											et.setVisibility(View.GONE);
										}
									}

								}
								
							}
						} catch (Exception ex) {

						}


					}

				
					container.addView(scrollView);

				return scrollView;
			} catch (Exception ex) {
				// Returning null keeps a failing page from ending the pager's work with an
				// exception.
				return null;
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				// Only the view is removed; the answers remain in the activity's array for when
				// the page comes back.
				container.removeView((ScrollView) object);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Keeps one survey text field in sync with its entry in answers: text is saved after every
	 * edit and again when the field loses focus.
	 */
	private class AnswerTextWatcher implements TextWatcher {
		private EditText editText;

		private AnswerTextWatcher(final EditText editText) {
			this.editText = editText;
			// This focus listener replaces any earlier one on the field; it records the focused
			// field for onPageScrolled, shows the keyboard and moves the cursor to the end.
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				public void onFocusChange(View view, boolean hasFocus) {

					try {
						EditText et = (EditText) view;
						if (hasFocus) {
							activeEditText = et;
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.showSoftInput(activeEditText, InputMethodManager.SHOW_IMPLICIT);
							et.setSelection(et.getText().length());
						}
						else {

							saveAnswer(et.getText().toString());
						}
					}
					catch (Exception ex) {

					}

				}
			});
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		/**
		 * Saves the full text after each change, so answers always holds what is on screen.
		 */
		public void afterTextChanged(Editable s) {
			try {
				saveAnswer(s.toString());
			}
			catch (Exception ex) {

			}

		}

		private void saveAnswer(String str) {
			try {
				// The position comes from the question index tag set in instantiateItem; a missing
				// tag throws and the text is not saved.
				int position = (Integer) editText.getTag(questionTagKey);
				try {
					JSONObject savedAnswer = answers.getJSONObject(position);
					// Only "t" changes; the chosen option index stays as the radio buttons set it.
					savedAnswer.put("t", str);
					answers.put(position, savedAnswer);
				}
				catch (Exception ex) {

				}
			}
			catch (Exception ex) {

			}
		}
	}
}
