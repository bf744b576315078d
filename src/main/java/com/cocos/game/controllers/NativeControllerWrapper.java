/*
 * Bridges the native Android side and the game's script layer in both directions. The game calls
 * the static methods to buy products, show ads, log in to the Graph API, send analytics and store
 * progress. Native results come back as script strings built on EXECUTABLE_TS_COMPONENT, which the
 * bridge evaluates on the game thread. Constructing the wrapper stores the activity in shared
 * static state, starts billing (consuming leftover purchases and caching product JSON in
 * StaticData), and uploads saved crash logs. appLoaded then sends the cached product JSON and the
 * first signature to the game.
 */
package com.cocos.game.controllers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.cocos.game.AppActivity;
import com.cocos.game.ads_analytics.AdsController;
import com.cocos.game.ads_analytics.AmplitudeController;
import com.cocos.game.fb.FBGraphApi;
import com.cocos.game.fb.FBLogin;
import com.cocos.game.tools.DiskOperator;
import com.cocos.game.tools.NetworkController;
import com.cocos.game.ui_controls.AlertManager;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.PurchaseController;
import app.purchase.PurchaseController.ProductId;
import app.purchase.PurchaseController.ProductsCallback;
import app.purchase.PurchaseController.PurchaseListener;
import app.purchase.PurchaseController.PurchasesCallback;

public class NativeControllerWrapper
{


	/**
	 * A script expression that every callback to the game starts with; each one appends a method
	 * call and runs the whole string through CocosJavascriptJavaBridge.evalString.
	 */
	private	static final String	EXECUTABLE_TS_COMPONENT = "cc.find('Canvas').getComponent('NativeEventListener')";


	/**
	 * Static and shared by every method, so the last value passed to the constructor or
	 * setAppDelegate wins.
	 */
	private	static AppActivity	m_main_activity = null;
	private static PurchaseController	m_iap = null;
	private static FBLogin	m_fb_login = null;
	/**
	 * Keyed by ProductId.ordinal(), so getIAPItemByProductID can turn a key back into its constant
	 * with ProductId.values()[key]. The values are the short ids the game sends and receives, and
	 * both lookups scan this map linearly.
	 */
	private	static final	HashMap<Integer, String>	m_product_id_list = new HashMap()
	{
		{
			put(ProductId.TEST_PURCHASE_SUCCESS.ordinal(), "android.test.purchased");
			put(ProductId.TEST_PURCHASE_CANCELLED.ordinal(), "android.test.canceled");
			put(ProductId.TEST_PURCHASE_REFUNDED.ordinal(), "android.test.refunded");
			put(ProductId.TEST_PURCHASE_UNAVAILABLE.ordinal(), "android.test.item_unavailable");

			put(ProductId.PURCHASE_NONE.ordinal(), "null");
			put(ProductId.LIMITED_TIME_OFFER.ordinal(), "limited");

			put(ProductId.PURCHASE_MASTER_CHEF_PACK.ordinal(), "masterchef");
			put(ProductId.PURCHASE_HEAD_CHEF_PACK.ordinal(), "headchef");
			put(ProductId.PURCHASE_SOUS_CHEF_PACK.ordinal(), "souschef");
			put(ProductId.PURCHASE_APPRENTICE_PACK.ordinal(), "apprentice");
			put(ProductId.PURCHASE_STARTER_PACK.ordinal(), "starterpack");

			put(ProductId.PURCHASE_100_GEMS.ordinal(), "100gems");
			put(ProductId.PURCHASE_600_GEMS.ordinal(), "600gems");
			put(ProductId.PURCHASE_1300_GEMS.ordinal(), "1300gems");
			put(ProductId.PURCHASE_3400_GEMS.ordinal(), "3400gems");
			put(ProductId.PURCHASE_7000_GEMS.ordinal(), "7000gems");
			put(ProductId.PURCHASE_144000_GEMS.ordinal(), "144000gems");
		}
	};


	/**
	 * Sets the shared activity before initIAP so that PurchaseController gets a non-null activity.
	 * It then scans for crash logs in two places.
	 */
	public NativeControllerWrapper(AppActivity main_activity)
	{
		m_main_activity = main_activity;
		initIAP();
		// The root scan keeps only names containing "build_"; the "logs" scan takes every file,
		// which matches the logs/build_15_crash_N names written by saveErrorLog.
		checkIsErrorFileExist("", true);
		checkIsErrorFileExist("logs", false);
	}


	/**
	 * Expects items joined by "| ", each written as "key: value". For example, "level: 3| mode:
	 * hard" becomes [{key=level, value=3}, {key=mode, value=hard}].
	 */
	public static void analyticsSendEvent(String name, String events)
	{
		// split takes a regex, so the pipe is escaped to match a literal "|" followed by a space.
		String[]	events_array = events.split("\\| ");
		ArrayList<HashMap<String, String>>	events_result = new ArrayList<>();

		for (int i = 0; i < events_array.length; i++)
		{
			// An item without ": " yields a one-element array, and one_event[1] then throws
			// ArrayIndexOutOfBoundsException.
			String[]	one_event = events_array[i].split(": ");
			HashMap<String, String>	event_pair = new HashMap<>();
			event_pair.put("key", one_event[0]);
			event_pair.put("value", one_event[1]);
			events_result.add(event_pair);
		}
		AmplitudeController.getInstance().sendAnalytics(name, events_result);

	}


	/**
	 * Runs once the game has loaded. The splash screen is hidden first, then the product JSON and
	 * the map parameters are pushed to the game. sendIAPData sends whatever string StaticData
	 * holds at that moment, so it depends on the fetch in initIAP having finished.
	 */
	public static void appLoaded()
	{
		hideCustomSplashScreen();
		sendIAPData();
		sendMapParameters();
		FBGraphApi	facebook_api = new FBGraphApi();
		if (facebook_api.isLoggedIn()) // if user is already logged in - fetch parameters immediately
			facebook_api.sendMeRequest();
	}


	public static void didCloseAd()
	{
		Log.d("NativeControllerWrapper", "didCloseAd");

		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".didCloseAd();";
		final byte[]	utf_string_data = TYPESCRIPT_FUNCTION.getBytes(StandardCharsets.UTF_8);

		// Script calls are queued on the game thread instead of being run on the caller's thread,
		// such as the ad SDK's callback thread.
		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	/**
	 * The error text is escaped because it sits inside a single-quoted script literal; a quote in
	 * it would otherwise end the string early.
	 */
	public static void failedToDisplayAdwithError(String error)
	{
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".failedToDisplayAdwithError('" + escapeForJs(error) + "');";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	/**
	 * Matching ignores case, so "600GEMS" resolves to PURCHASE_600_GEMS. Any id not in the map,
	 * and the literal "null", resolve to PURCHASE_NONE.
	 */
	private static ProductId getIAPItemByProductID(String product_id)
	{
		ProductId	result = ProductId.PURCHASE_NONE;
		Iterator iter = m_product_id_list.entrySet().iterator();

		while (iter.hasNext())
		{
			Map.Entry pair = (Map.Entry) iter.next();
			String	storedProductId = (String) pair.getValue();
			if (storedProductId.equalsIgnoreCase(product_id))
			{
				Integer id = (Integer) pair.getKey();
				// This works only because every key was stored as an ordinal.
				result = ProductId.values()[id];
				break;
			}
		}
		return (result);
	}


	/**
	 * Reverse lookup that returns the short id for a constant, or "" when the constant has no
	 * entry.
	 */
	private static String getProductIDByIAPItem(ProductId id)
	{
		String	result = "";
		Iterator iter = m_product_id_list.entrySet().iterator();

		while (iter.hasNext())
		{
			Map.Entry pair = (Map.Entry) iter.next();
			Integer item = (Integer) pair.getKey();
			if (item == id.ordinal())
			{
				result = (String) pair.getValue();
				break;
			}
		}
		return (result);
	}

	/**
	 * Separates a script error message into a TypeError detail and the remaining lines. For
	 * example, "TypeError: x is undefined\n at run" gives details_in " x is undefined" and
	 * details_message "at run".
	 */
	public static void handleErrorMessage(String error)
	{
		// The delimiter is a newline followed by a space, so lines without the leading space stay
		// joined together.
		String[] main_strings = error.split("\n ");
		String details_in = "(no information)";
		String details_message = "";
		for (String s : main_strings) {
			String[] s2 = s.split(":");
			// Only the text between the first and second colon is kept as the detail.
			if(s2.length > 1 && s2[0].equals("TypeError")){
				details_in = s2[1];
			}else{
				if(details_message.length() > 0){
					details_message += "\n" + s;
				}else{
					details_message = s;
				}
			}
		}
		// With no non-TypeError lines, the whole original text is stored as the stack.
		if(details_message.length() == 0){
			details_message = error;
		}
		String details = "(no location information)";
		// The values go in as location, message and stack, in that order, so the TypeError detail
		// ends up on the "Message:" line.
		saveErrorLog(details, details_in, details_message);
	}
	

	private static void hideCustomSplashScreen()
	{
		if (m_main_activity != null)
			m_main_activity.hideCustomSplashScreen();
	}


	/**
	 * Starts two asynchronous billing jobs on a new PurchaseController. The first consumes every
	 * purchase still owned, so consumable packs can be bought again. The second builds the product
	 * JSON that sendIAPData later delivers.
	 */
	public static void initIAP()
	{
		m_iap = new PurchaseController(m_main_activity);

		m_iap.queryPurchasesWhenReady(new PurchasesCallback()
		{
			@Override
			public void onPurchasesLoaded(List purchases)
			{
				for(int i = 0; i < purchases.size(); i++) {
					Purchase p = (Purchase) purchases.get(i);
					// The consume result is ignored; a purchase whose consume fails comes back the
					// next time this query runs.
					m_iap.consumePurchase(p.getPurchaseToken(), result -> {});
					Log.d("LLLOOG", "requestNonConsumedPurchases: " + purchases.size());
				}
			}

			@Override
			public void onFailure()
			{
				Log.d("LLLOOG", "requestNonConsumedPurchases: " + "FAILED");
			}
		});

		// The JSON is built only when result is true; on failure, StaticData keeps its previous
		// string.
		m_iap.fetchProductsWhenReady(new ProductsCallback()
		{
			@Override
			public void onResult(Boolean result, List products)
			{
				if(result)
				{
					String result_pairs = "";
					for (int i = 0; i < products.size(); i++) {
						ProductDetails one_product = (ProductDetails) products.get(i);
						double price_in_usd = m_iap.getPrice(one_product.getProductId());

						// Keeps only digits, spaces and dots, so "US$4.99" becomes "4.99".
						String product_price = one_product.getOneTimePurchaseOfferDetails().getFormattedPrice().replaceAll("[^0-9 .]", "");
						// The store id's package prefix is removed, so names match the ids in
						// m_product_id_list.
						String product_id = one_product.getProductId().substring(one_product.getProductId().lastIndexOf('.') + 1);
						String	product_info_string = "";
						// Items are comma-joined, with no comma before the first. An id with no
						// dot has lastIndexOf -1, so it is kept whole.
						if (result_pairs.length() > 0)
						{
							product_info_string = result_pairs + ", ";
							product_info_string += "{\"name\":\"" + product_id + "\",\"price\":\"" + product_price + "\",\"price_in_usd\":" + price_in_usd + "}";
						}
						else
						{
							product_info_string += "{\"name\":\"" + product_id + "\",\"price\":\"" + product_price + "\",\"price_in_usd\":" + price_in_usd + "}";
						}
						result_pairs = product_info_string;
					}
					// The result looks like
					// {"purchases_list":[{"name":"100gems","price":"0.99","price_in_usd":0.99}]},
					// where price_in_usd is written as an unquoted double.
					final String	IAP_DATA = "{\"purchases_list\":" + "[" + result_pairs + "]}";
					StaticData.getInstance().setPurchaseJsonStr(IAP_DATA);
				}
			}
		});
	}


	public static void inviteFriendsByFacebook()
	{
		if (m_fb_login == null)
			m_fb_login = new FBLogin(m_main_activity);
		m_fb_login.shareLinkByMessenger();
	}


	public static void loginFacebook()
	{
		if (m_fb_login == null)
			m_fb_login = new FBLogin(m_main_activity);
		m_fb_login.facebookLogin();
		m_main_activity.setCallbackManager(m_fb_login.getCallbackManager());
	}


	/**
	 * An id not in m_product_id_list reports transactionFailed at once, without contacting the
	 * store. Each listener outcome maps to exactly one transaction callback to the game.
	 */
	public static void purchaseItemWithID(String id)
	{
		ProductId product_id = getIAPItemByProductID(id);

		if (product_id == ProductId.PURCHASE_NONE)
		{
			transactionFailed();
			return;
		}

		m_iap.startPurchase(product_id, new PurchaseListener()
		{
			@Override
			public void onPurchased(ProductId productId, String purchaseToken)
			{
				transactionCompleted(productId);
				// The game is notified first; the purchase is then consumed so the same consumable
				// can be bought again.
				m_iap.consumePurchase(purchaseToken, result -> ignoreResult(result));
			}

			// the consumption result is not used
			private void ignoreResult(Boolean result)
			{

			}

			@Override
			public void onError(int error)
			{
				transactionFailed();
			}

			@Override
			public void onUserCancelled()
			{
				transactionCanceledByUser();
			}

			@Override
			public void onItemAlreadyOwned()
			{
				transactionFailedAlreadyOwned();
			}
		});
	}


	public static String readGameProgress()
	{
		Log.d("readGameProgress", "start");

		String result = StaticData.getInstance().getSaveDataJson();

		Log.d("readGameProgress", "data :" + result);
		return (result);
	}


	// the name of the Build.VERSION_CODES field whose value is this device's SDK level
	private static String codeName() {
		// Returns the first field in reflection order whose value equals the SDK level, so several
		// fields sharing one value give just one name.
		for (Field field : Build.VERSION_CODES.class.getFields()) {
			try {
				if (field.getInt(null) == Build.VERSION.SDK_INT) return field.getName();
			} catch (Exception e) {
				// not a static int constant (an instrumented class may hold other public fields)
			}
		}
		return "";
	}

	/**
	 * Writes one log entry as lines headed Build, Device info, Date, Location, Message and Stack.
	 * The first lines of the Stack entry are what checkIsErrorFileExist parses at the next start.
	 */
	public static void saveErrorLog(String location, String message, String stack){
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
		String codeName=codeName();
		String device = "["+manufacturer +"/"+model+"]/"+Build.VERSION.SDK_INT+"("+ codeName +")";
		Calendar calendar = Calendar.getInstance();
		final int BUILD = 15;
		String build = "Build :1.1.3 (" + BUILD + ")";
		String deviceInfo = "Device info: " +device;
		String date = "Date: "+new SimpleDateFormat("dd/MM/yyy HH:mm:ss").format(calendar.getTime());
		location = "Location: " + location;
		message = "Message: " + message;
		stack = "Stack: " + stack;
		String text = build+"\n"+deviceInfo+"\n"+date+"\n"+location+"\n"+message+"\n"+stack;
		boolean shouldAddNewFile = true;
		int i = 0;
		// Tries logs/build_15_crash_0, then _1 and so on, until it finds an unused name, so
		// existing logs are never overwritten.
		while (shouldAddNewFile){
			if(!DiskOperator.isDirectoryExist("logs")){
				DiskOperator.createDirectory("logs");
			}
			String fileName = "logs/build_" + BUILD + "_crash_" + i;
			if(!DiskOperator.isFileExist(fileName)){
				DiskOperator.saveTextToFile(text, fileName);
				shouldAddNewFile = false;
			}
			i++;
		}
	}

	/**
	 * Uploads each readable crash log and deletes the unreadable ones. Uploaded files are deleted
	 * only after the server accepts them, so failed uploads are retried on the next construction.
	 */
	private void checkIsErrorFileExist(String path, boolean needFilter){
		ArrayList<String> files = DiskOperator.getContentsOfDirectory(path,true,false);

		// The i-- after remove keeps the next element from being skipped when the list shifts
		// left.
		if(needFilter){
			for (int i = 0; i < files.size(); i++) {
				String fileTest = files.get(i);
				if(!fileTest.contains("build_")){
					files.remove(i);
					i--;
				}
			}
		}
		// With path "", the listed name is used as is; otherwise it is prefixed with the
		// directory.
		for (int i = 0; i < files.size(); i++) {
			String currentPath = files.get(i);
			if(path.length()>0){
				currentPath = path+"/"+files.get(i);
			}
			String text = DiskOperator.readTextFromFile(currentPath);
			// A null read means the file could not be read, and it is deleted instead of sent.
			if(text!=null){
				String[] lines = text.split("\n");
				String title = "undefined";
				String stack = "";

				// builds a short crash title from the "Stack" line of the log
				for (String l:lines) {
					String[] main_lines = l.split(":");
					// A line such as "Stack: [obj]run@src/game.js:40" splits into "
					// [obj]run@src/game.js" and "40". The function becomes "run", the title
					// becomes "game.js", and the result is "run(game.js:40)".
					if(main_lines[0].equals("Stack") && main_lines.length>1){
						String[] stackStep1 = main_lines[1].split("@");
						String[] stackStep2 = stackStep1[0].split("]");
						String stackFunction = "";
						if(stackStep2.length > 0){
							stackFunction = stackStep2[stackStep2.length - 1];
						}
						if(stackStep1.length>1) {
							// The "]" branch needs a bracketed prefix before the function name.
							// Otherwise, when the line has at least four colon-separated parts,
							// the last two space-separated words of the second part are used.
							if (stackStep2.length > 1) {
								String[] pathStep1 = stackStep1[1].split("/");
								if (pathStep1.length > 0) {
									title = pathStep1[pathStep1.length - 1];
								}
								stack = stackFunction + "(" + title + ":" + main_lines[main_lines.length - 1] + ")";
							} else if (main_lines.length > 3) {
								String[] stackStep3 = main_lines[1].split(" ");
								if (stackStep3.length >= 2) {
									stack = stackStep3[stackStep3.length - 2] + stackStep3[stackStep3.length - 1] + ":" + main_lines[2] + ")";
								}
							}
						}
					}
				}
				// When no Stack line could be parsed, the title is sent instead, which is
				// "undefined" unless a file name was found.
				if(stack.length() == 0){
					stack = title;
				}
				// 15 is the same build number that saveErrorLog puts in file names and headers.
				sendCrashLogToServer(stack, 15,text,currentPath);
			}else{
				if(needFilter){
					DiskOperator.deleteFile(files.get(i));
				}else{
					DiskOperator.deleteFile(path+"/"+files.get(i));
				}
			}
		}
	}

	/**
	 * Posts the title, build number and full log text. The file path travels as the request's user
	 * data, so the callback deletes exactly the file that was sent.
	 */
	private void sendCrashLogToServer(String errorLocation, int build, String errorLog,String currentPath){
		HashMap<String, Object> post_data = new HashMap<>();
		post_data.put("title", errorLocation);
		post_data.put("build_number", build);
		post_data.put("data", errorLog);

		NetworkController network_controller = new NetworkController();
		network_controller.sendPostRequest("https://api-host.example/api/CrashLog/createCrashLog", post_data
				, (response, user_data) -> {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int responseCode = (int) jsonObject.get("error_code");
						// Only error_code 0 deletes the file; any other code, or a response that
						// is not JSON, leaves it for a later retry.
						if(responseCode == 0){
							DiskOperator.deleteFile(currentPath);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}, (error, user_data) -> {
					network_controller.getLastResponseCode();
				}, currentPath);
	}


	/**
	 * Opens a chooser for a plain-text email to support. The subject is built from the same device
	 * and build details as the crash log, and a toast is shown if no handler is found.
	 */
	private static void sendEmail()
	{
		String[] recipients = {"support@mail.example"};

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setData(Uri.parse("mailto:"));
		intent.setType("text/plain");
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
		String codeName=codeName();
		final int BUILD = 15;
		String subject="TheCookingGame (version 1.1.3 (" + BUILD + "))-[" +manufacturer +"/"+model+"]/"+Build.VERSION.SDK_INT+"("+codeName+")";
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		try {
			if (m_main_activity != null)
			{
				startActivitySafely(m_main_activity, Intent.createChooser(intent, "Send mail..."));
			}
		} catch (ActivityNotFoundException ex) {
			if (m_main_activity != null)
			{
				Toast.makeText(m_main_activity, "There is no email client installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}


	private static void sendIAPData()
	{
		// The product JSON is put between single quotes without escaping, which works because the
		// strings built in initIAP contain no single quote.
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".storeInitialized('" + StaticData.getInstance().getPurchaseJsonStr() + "');";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	/**
	 * Sends only the first signature from SignatureController, and nothing at all when the list is
	 * empty or no activity is set.
	 */
	private static void sendMapParameters()
	{
		if (m_main_activity != null)
		{
			SignatureController sign = new SignatureController(m_main_activity);
			List<String>	signatures = sign.getSignatures();
			if (signatures.size() > 0)
			{
				final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".sendParameteresForMap('" + signatures.get(0) + "');";

				Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
				CocosHelper.runOnGameThread(script);
			}
		}
	}


	/**
	 * Graph API response text is escaped so that it survives as a single-quoted script literal.
	 */
	public static void sendMeResponse(String data)
	{
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".parseGraphApiResponse('" + escapeForJs(data) + "');";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	public static void setIsUserLoginFB(boolean is_login)
	{
		// The boolean reaches the game as the string 'true' or 'false', not as a script boolean.
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".setIsUserLoginFB('" + is_login + "');";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	public static void showInterstitialAd(String some_parameter)
	{
		Log.d("NativeControllerWrapper", "showInterstitialAd");
		// Each ad callback forwards to the matching script notification; nothing is forwarded on
		// reward completion for an interstitial.
		AdsController ac = AdsController.getInstanceForActivity(m_main_activity);
		ac.showInterstitial(new AdsController.AdsProtocol() {
			@Override
			public void onHidden() {
				didCloseAd();
			}

			@Override
			public void onShownAd() {
				interstitialAdHasBeenShown();
			}

			@Override
			public void onFailed(String error) {
				failedToDisplayAdwithError(error);
			}

			@Override
			public void onRewardedCompleted() {

			}
		});
	}


	/**
	 * The listener drives the game through didCloseAd, didRewardUser, failedToDisplayAdwithError
	 * and rewardedAdHasBeenFinished. A false return from showRewarded shows a native alert instead
	 * of calling the game.
	 */
	public static void showRewardedAd(String some_parameter)
	{
		Log.d("NativeControllerWrapper", "showRewardedAd");
		AdsController ac = AdsController.getInstanceForActivity(m_main_activity);
		boolean result = ac.showRewarded(new AdsController.AdsProtocol() {
			@Override
			public void onHidden() {
				didCloseAd();
			}

			@Override
			public void onShownAd() {
				didRewardUser();
			}

			@Override
			public void onFailed(String error) {
				failedToDisplayAdwithError(error);
			}

			@Override
			public void onRewardedCompleted() {
				rewardedAdHasBeenFinished();
			}
		});
		if(!result){
			new AlertManager(m_main_activity).show("No ads available.","Please try again later.");
		}
	}


	/**
	 * Sends the short store id, for example "600gems", by reverse lookup in m_product_id_list.
	 */
	public static void transactionCompleted(ProductId product_id)
	{
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".transactionCompleted('" + getProductIDByIAPItem(product_id) + "');";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	public static void transactionRestored(ProductId product_id)
	{
		// Uses the string form of the ProductId, not the short id that transactionCompleted sends.
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".transactionRestored('" + product_id + "');";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	/**
	 * The JSON is handed to StaticData without checks; readGameProgress returns it from the same
	 * place.
	 */
	public static void writeGameProgressWithJsonDataString(String json_data)
	{
		StaticData.getInstance().setSaveDataJsonString(json_data);

		Log.d("writeGameProgress", "data :" + json_data);
	}


	public static void analyticsSendUserPropertiesKey(String key, String value)
	{
		AmplitudeController.getInstance().sendAnalyticsUserProperty(key, value);
	}


	public static void didRewardUser()
	{
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".didRewardUser();";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	public static void interstitialAdHasBeenShown()
	{
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".interstitialAdHasBeenShown();";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	public static void openSupportUrl(String url)
	{
		sendEmail();
	}


	public static void rewardedAdHasBeenFinished()
	{
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".rewardedAdHasBeenFinished();";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	/**
	 * Replaces the shared activity used by ads, billing, login and email without creating any
	 * controllers.
	 */
	public static void setAppDelegate(AppActivity main_activity)
	{
		m_main_activity = main_activity;
	}


	/**
	 * The failure and cancel callbacks pass an empty string so the script function always gets one
	 * argument.
	 */
	public static void transactionCanceledByUser()
	{
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".transactionCanceledByUser('');";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	public static void transactionFailed()
	{
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".transactionFailedWithErrorCode('');";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	public static void transactionFailedAlreadyOwned()
	{
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".transactionFailedAlreadyOwned('');";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	/**
	 * An instance method, unlike the other callbacks, so the caller needs a wrapper object.
	 */
	public void advertisingSdkInitialized()
	{
		final	String	TYPESCRIPT_FUNCTION = EXECUTABLE_TS_COMPONENT + ".advertisingSdkInitialized();";

		Runnable script = () -> CocosJavascriptJavaBridge.evalString(TYPESCRIPT_FUNCTION);
		CocosHelper.runOnGameThread(script);
	}


	public void sendError(String location, String message, String details)
	{
		Log.d("Error","message error");
	}

	// escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeForJs(String value)
	{
		if (value == null)
			return null;
		// The backslash is doubled first; otherwise the backslashes added for quotes and line
		// breaks would be doubled again. For example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Logs a fixed line, does nothing for a null intent, and passes the intent to
	 * BrandSafetyUtils.detectAdClick before starting it from the given context.
	 */
	public static void startActivitySafely(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		BrandSafetyUtils.detectAdClick(intent, "com.chukong.cocosplay");
		context.startActivity(intent);
	}
}
