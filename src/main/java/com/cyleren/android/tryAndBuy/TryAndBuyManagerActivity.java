/*
 * Decides whether a paid app may start, returning RESULT_OK with an "isAllowedToPlay" extra when
 * the product is owned or free trial play remains, and otherwise showing a list that offers the
 * trial and a purchase. Configuration comes from the launching intent's extras, billing goes
 * through BillingClient, and trial counters live in the "tryNBuyPreference" shared preferences.
 * Those counters are mirrored to a hidden file on external storage and, when cloud save is on and
 * the player is signed in, to app-state key 0 as Base64 JSON. On start, synchronizePreferences
 * copies the most advanced of the three copies over the others, and finish writes the result back
 * out. Billing setup and sign-in callbacks can arrive in either order, so two flags record which
 * came first and let the later one start the state load.
 */
package com.cyleren.android.tryAndBuy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.cyleren.android.billing.Base64;
import com.cyleren.android.billing.BillingClient;
import com.cyleren.android.billing.IabHelper;
import com.cyleren.android.billing.IabResult;
import com.cyleren.android.billing.Purchase;
import com.cyleren.android.service.CustomHTTPClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Receives the app-state load and conflict callbacks; the Play services connection callbacks are
 * implemented empty.
 */
public class TryAndBuyManagerActivity extends BaseGameActivity implements OnStateLoadedListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Created in onCreate, disposed in finish and then set to null.
     */
    private BillingClient mBillingClient = null;
    private String mProductId = null;
    /**
     * Set on the first sign-in failure that starts a user-initiated sign-in, so a second failure
     * goes to the mandatory dialog or continues without cloud data instead of retrying.
     */
    private boolean isUserInitiatedSigninRequested = false;
    private boolean mSignedIn = false;
    private boolean isSigninMandatory = false;
    /**
     * When false, sign-in callbacks are ignored, no app-state load is started and savePrefToCloud
     * writes nothing.
     */
    private  boolean useCloudSave = false;
    private ProgressDialog mWaitingDialog;
    private Bundle mConfigBundle = null;
    /**
     * Trial limits are parsed from string extras. Wherever the code compares copies, mFreeDays > 0
     * selects date-based comparison and anything else compares remaining session counts, while
     * getFreeTrialText tests mFreeSessions > 0 instead.
     */
    private int mFreeSessions = 0;
    private int mFreeDays = 0;

    /**
     * Built only when external storage is writable, otherwise it stays null; the file reads and
     * writes that use it sit in try blocks that discard exceptions.
     */
    private String mExternalStorageFileName = null;
    private String mProductPrice = null;
    /**
     * True only after billing setup succeeded and the product is not owned; the sign-in callbacks
     * check it to know that the state load may start.
     */
    private boolean canInitiateCloudSave = false;
	/**
	 * Set by either sign-in callback, so a billing setup that finishes later knows mSignedIn
	 * already holds the sign-in outcome.
	 */
	private boolean isSigningCallBackReceived = false;
	/**
	 * Keeps a repeated tap on the trial row from running finishAndStartDeveloperActivity twice.
	 */
	private boolean isTryTheAppPressed = false;
    /**
     * Built on first use and reused afterwards, so repeated sign-in failures show the same dialog
     * instead of stacking new ones.
     */
    private Dialog signInMandatoryDialog;
	
	/**
	 * Base of every analytics GET hit; getScreenTrackingUrl and getPurchaseUrl append further
	 * parameters, each starting with '&'.
	 */
	private String analyticsUrl = "http://www.google-analytics.com/collect?v=1&tid=UA-XXXXXXXX-X";
    private String mVenderName = null;
	
	/**
	 * Resolves its row layout and text view id by name through getIdentifier, so both resources
	 * must exist in the host package. Recycled rows reuse the TextView cached in the ViewHolder
	 * tag.
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {
		List<String> objects;

		public MyArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(
						TryAndBuyManagerActivity.this).inflate(
						getResources().getIdentifier(
								"cyleren_list_item_text_view_layout", "layout",
								getPackageName()), null);
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) convertView.findViewById(getResources()
						.getIdentifier("textView1", "id", getPackageName()));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.textView.setText(objects.get(position));

			return convertView;
		}
	}

    static class ViewHolder {
		TextView textView;

    }

    /**
     * CLIENT_APPSTATE asks the base activity for the app-state client that loadState, updateState
     * and resolveState use later.
     */
    public TryAndBuyManagerActivity() {
        super(CLIENT_APPSTATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        mConfigBundle = getIntent().getExtras();
        // The non-cancelable dialog stays up until billing setup and, with cloud save, the state
        // load have decided what to show; every exit path dismisses it.
        mWaitingDialog = new ProgressDialog(this);
        mWaitingDialog.setMessage("Please Wait..");
        mWaitingDialog.setCancelable(false); 
        mWaitingDialog.show();

        if(TryAndBuyUtils.canWriteToExternalStorage(TryAndBuyManagerActivity.this)){
            // The file name is "." followed by the MD5 of the package name, placed in the external
            // storage root.
            mExternalStorageFileName = Environment.getExternalStorageDirectory()+System.getProperty("file.separator")+"."+
                    TryAndBuyUtils.getMD5(getPackageName());
        }
       mVenderName = mConfigBundle.getString("vender");
		{
	        useCloudSave = mConfigBundle.getBoolean("useCloudSave");
	        isSigninMandatory = mConfigBundle.getBoolean("signinMandatory");
	        mProductId = mConfigBundle.getString("productId");//product id of paid version
	        // freeSessions and freeDays must be present as numeric strings; a missing or
	        // non-numeric extra makes parseInt throw here.
	        mFreeSessions = Integer.parseInt(mConfigBundle.getString("freeSessions"));
	        mFreeDays = Integer.parseInt(mConfigBundle.getString("freeDays"));
	        String appLicenseKey = mConfigBundle.getString("appLicenseKey");
	        
	       // Setup ends in one of three ways: failure shows a dialog that finishes the activity,
	       // an owned product grants play at once, and otherwise the trial flow continues.
	       mBillingClient = new BillingClient(TryAndBuyManagerActivity.this,appLicenseKey, new BillingClient.IBillingSetupInterface() {
	
			@Override
			public void setupFinished(boolean isSuccess) {
				// Both OK and cancel call finish without setting a result, so the caller gets the
				// default canceled result.
				if(!isSuccess){
	                    // Oh noes, there was a problem.
	                	canInitiateCloudSave = false;
	                	if (mWaitingDialog.isShowing()) {
							mWaitingDialog.dismiss();
						}
	                	
	                	AlertDialog.Builder adb = new AlertDialog.Builder(TryAndBuyManagerActivity.this);
	                    adb.setMessage("This App requires the latest version of the Google Play Store or you may not be logged in to it.");
	                    adb.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                        	dialog.dismiss();
	                        	finish();
	                        }
	                    });
	                    adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        @Override
	                        public void onCancel(DialogInterface dialog) {
	                            dialog.dismiss();
	                            finish();
	                        }
	                    });
	                    adb.show();
	                    return;
	                }
	
	                // An owner skips trial bookkeeping and the try-and-buy screen entirely.
	                if(mBillingClient.isSkuPurchased(mProductId)){
	                    // The item is purchased! don't worry about anything else it's time to Play!!
	                	canInitiateCloudSave = false;
	                    if (mWaitingDialog.isShowing()) {
							mWaitingDialog.dismiss();
						}
	                    finishAndStartDeveloperActivity();
	                }else{
	                	// Get the Price
						mProductPrice = mBillingClient.getItemPrice(mProductId);
						canInitiateCloudSave = true;
						
						// With cloud save on, the flow continues here only when the sign-in
						// callback has already arrived. Otherwise onSignInSucceeded or
						// onSignInFailed continues it, since canInitiateCloudSave is now true.
						if(!useCloudSave)
						{
							handlePrefAndStartTryNBuy(null);
						}else{
							if(isSigningCallBackReceived){
									
									if(!mSignedIn){
										handleSigninFailed();
									}else{
										// Loads key 0, the same key savePrefToCloud writes; the
										// data arrives in onStateLoaded.
										getAppStateClient().loadState(TryAndBuyManagerActivity.this, 0);
									}
							}
						}
	                }
			}
		});
	        mBillingClient.startSetup();
		}

    }

    /**
     * loadedBundle holds the cloud copy, or null when cloud save is off, sign-in failed or nothing
     * was stored.
     */
    private void handlePrefAndStartTryNBuy(Bundle loadedBundle){
        //check for precence of preferences and push if needed
        synchronizePreferences(loadedBundle);

        SharedPreferences mPref = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE);
        
        // No copy existed anywhere, so this is treated as a first run and the counters are seeded
        // from the configured limits.
        if(mPref.getAll().size() == 0){
            TryAndBuyUtils.initializePreference(this, mFreeSessions, mFreeDays);
        }

        mPref = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE);
        
        // Once tampering is detected the flag is stored, so it is synced to the file and cloud
        // like any other key and keeps only the buy option on every later run.
        if(TryAndBuyUtils.isPreferenceTampered(this, mFreeSessions, mFreeDays)){
            mPref.edit().putBoolean("showBuyButtonOnly", true).commit();
        }
 
      //check if showBuySceenForFreeTrial is set to true then show trynBuy screen else continue with the normal flow
        if(mConfigBundle.getBoolean("showBuySceenForFreeTrial") ||
                !TryAndBuyUtils.isFreeGamePlayAvailable(getApplicationContext()) || mPref.getBoolean("showBuyButtonOnly", false)){

            if (mWaitingDialog.isShowing()) {
				mWaitingDialog.dismiss();
			}
            
            showTryAndBuyScreen();
        }else{
            if (mWaitingDialog.isShowing()) {
				mWaitingDialog.dismiss();
			}
        	finishAndStartDeveloperActivity();
        }
    }

    private void  showTryAndBuyScreen(){
        //showing try and buy screen
        
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(getResources().getIdentifier("cyleren_trynbuy_layout",  "layout", getPackageName()), null);
        TextView descriptionText = (TextView) view.findViewById(getResources().getIdentifier("discription", "id", getPackageName()));
        // promoText is optional; without it the description view is removed from the layout.
        if(mConfigBundle.containsKey("promoText")){
        	descriptionText.setText(mConfigBundle.getString("promoText"));
        }else{
        	descriptionText.setVisibility(View.GONE);
        }
        

        ((ImageView) view.findViewById(getResources().getIdentifier("appIcon", "id", getPackageName()))).setImageResource(getApplicationInfo().icon);
        ((TextView) view.findViewById(getResources().getIdentifier("appName", "id", getPackageName()))).setText(TryAndBuyUtils.getApplicationName(TryAndBuyManagerActivity.this));

        setContentView(view);
        String items[] = null;
        String buyText =  mConfigBundle.getString("buyText");
        SharedPreferences mPref = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE);
        ListView myListView = (ListView) findViewById(getResources().getIdentifier("tryAndBuyList", "id", getPackageName()));


        // With trial play left there are two rows, trial at 0 and buy at 1; otherwise a single buy
        // row sits at position 0. For example, buyText "Buy" and price "$1.99" give the row "Buy
        // at $1.99".
        if(TryAndBuyUtils.isFreeGamePlayAvailable(this) && !mPref.getBoolean("showBuyButtonOnly", false)){
            if(mProductPrice != null){
                items = new String[2];
                items[0] = getFreeTrialText();
                items[1] = buyText+" at "+mProductPrice;
            }else{
                items = new String[2];
                items[0] = getFreeTrialText();
                items[1] = buyText;
            }

        }else{
            items = new String[1];
            TextView trialOver = (TextView) view.findViewById(getResources().getIdentifier("trialExostedMessage", "id", getPackageName()));
            trialOver.setText("Free trials completed");
            trialOver.setVisibility(View.VISIBLE);

            if(mProductPrice != null){
                items[0] = buyText+" at "+mProductPrice;
            }else{
                items[0] = buyText;
            }
        }

        ArrayList<String> itemList = new ArrayList<String>();
        for (String s : items) {
            itemList.add(s);
        }
        MyArrayAdapter adapter = new MyArrayAdapter(TryAndBuyManagerActivity.this, android.R.layout.simple_list_item_1, itemList);

        myListView.setAdapter(adapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id) {
            	// Position 0 is either the trial row or the only buy row, so the trial state is
            	// checked again at tap time to tell which was tapped.
            	if(pos == 0){
            		SharedPreferences mPref = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE);
                    if(TryAndBuyUtils.isFreeGamePlayAvailable(getApplicationContext()) && !mPref.getBoolean("showBuyButtonOnly", false)){
                    	//Free play still available, start developer activity
                    	if(!isTryTheAppPressed){
                    		isTryTheAppPressed = true;
                    		finishAndStartDeveloperActivity();
                    	}
                        
                    }else{
                        doBilling();
                    }
            	}else if(pos == 1){
            		doBilling();
            	}
                
            }
        });
        // The user agent is read before the thread starts; the hit is sent off the main thread and
        // any failure is only printed.
        final String userAgent = TryAndBuyUtils.getUserAgent(this);
        //SCREEN TRACKING AND HIT
        new Thread() {
            public void run() {

                try {
                	CustomHTTPClient.executeHttpGet(getScreenTrackingUrl(),userAgent);
                	
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Both success and response 7 grant play, but only a real success sends the purchase analytics
     * event. Any other result leaves the screen up for another try. This path does not call
     * updateFreePlayPeriod, unlike finishAndStartDeveloperActivity.
     */
    private void doBilling(){
        mBillingClient.purchaseSKU(mProductId, new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase info) {

                // 7: item already owned
                if(result.isSuccess() || result.getResponse() == 7){
                	//report purchase
                	if(result.isSuccess()){
                		final String userAgent = TryAndBuyUtils.getUserAgent(TryAndBuyManagerActivity.this);
                		// Setup may not have fetched a price; it is fetched again here so the
                		// event can carry it.
                		if(mProductPrice == null){
                    		mProductPrice = mBillingClient.getItemPrice(mProductId);
                    	}
	                	new Thread() {
	                        public void run() {
	
	                            try {
	                            	CustomHTTPClient.executeHttpGet(getPurchaseUrl(mProductPrice),userAgent);
	                            }catch(Exception e){
	                                e.printStackTrace();
	                            }
	
	                        }
	                }.start();
                	}
                	

                    Bundle b = new Bundle();
                    b.putBoolean("isAllowedToPlay",true);
                    // The grant is returned by adding "isAllowedToPlay" to the launching intent
                    // and setting it as the result.
                    setResult(RESULT_OK, getIntent().putExtras(b));
                    finish();

                }

            }
        });
    }

    /**
     * Used both for owners and for trial plays. It calls TryAndBuyUtils.updateFreePlayPeriod
     * before returning RESULT_OK, so every grant through this path goes through trial bookkeeping
     * first.
     */
    private void finishAndStartDeveloperActivity(){
    	mBillingClient.dispose();
    	if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
			mWaitingDialog.dismiss();
		}
        Bundle b = new Bundle();
        b.putBoolean("isAllowedToPlay",true);
        TryAndBuyUtils.updateFreePlayPeriod(this);
        setResult(RESULT_OK, getIntent().putExtras(b));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only request code 1003 is passed to the billing client; other results are left to the
        // base class.
        if (requestCode == 1003) {
        	mBillingClient.handleActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void finish() {
        super.finish();
        
        // lastUsedDate is what sync and conflict resolution compare for day-based trials, so
        // stamping it on each exit makes this device's copy the newest.
        if(mFreeDays > 0){
            SharedPreferences.Editor mEdit = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).edit();
            mEdit.putLong("lastUsedDate", System.currentTimeMillis()).commit();
        }
        try {
            // Failures, including when no external path was built, are discarded so that finishing
            // continues.
            TryAndBuyUtils.saveSharedPreferencesToFile(TryAndBuyManagerActivity.this, new File(mExternalStorageFileName), "tryNBuyPreference");
        } catch (Exception e) {

        }
        
        savePrefToCloud();
        
        if (mBillingClient != null) 
            mBillingClient.dispose();
        
        mBillingClient = null;
    }

    /**
     * Builds an appview hit whose "cd" value is the package name and version code joined by " : "
     * and URL-encoded. The random "z" value makes each URL unique.
     */
    private String getScreenTrackingUrl(){
        String url = analyticsUrl;

        url += "&t=appview";
        url +=getCommonAnalyticsPeram(); 

        try {
            url += "&cd="+URLEncoder.encode(getPackageName()+" : "+TryAndBuyUtils.getAppVersion(getApplicationContext()),"UTF-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }

        url += "&z="+new Random().nextLong();
        return url;
    }


    @Override
    public void onSignInFailed() {
    	// Records the outcome in both cases. The failure is handled here only when billing setup
    	// is already done; otherwise setupFinished reads mSignedIn and handles it.
    	if(useCloudSave){
	    	 mSignedIn = false;
	    	 isSigningCallBackReceived = true;
	    		 if(canInitiateCloudSave){
	    			 handleSigninFailed();
	    		 }
    	}
    }

    @Override
    public void onSignInSucceeded() {
    	
    	// Same ordering rule as onSignInFailed: the cloud load starts here only if billing setup
    	// has already finished.
    	if(useCloudSave){
	    	mSignedIn = true;
	    	isSigningCallBackReceived = true;
	    		if (canInitiateCloudSave) {
	    			getAppStateClient().loadState(this, 0);
	    		}
    	}

    }

    @Override
    public void onStateConflict(int stateKey, String ver, byte[] localData, byte[] serverData) {
        //resolve
        Bundle localBundle = convertCloudDataToBundle(localData);
        Bundle serverBundle = convertCloudDataToBundle(serverData);

        if(mFreeDays > 0){
            if(localBundle.getLong("lastUsedDate") > serverBundle.getLong("lastUsedDate")){
                getAppStateClient().resolveState(this, stateKey, ver, localData);
            }else{
                getAppStateClient().resolveState(this, stateKey, ver, serverData);
            }
        }else{
            if(localBundle.getInt("freeSessions") > serverBundle.getInt("freeSessions")){
                getAppStateClient().resolveState(this, stateKey, ver, localData);
            }else{
                getAppStateClient().resolveState(this, stateKey, ver, serverData);
            }
        }
    }

    @Override
    public void onStateLoaded(int statusCode, int stateKey, byte[] data) {
          if(data != null){

              Bundle loadedBundle = convertCloudDataToBundle(data);
              handlePrefAndStartTryNBuy(loadedBundle);
          }else{

              handlePrefAndStartTryNBuy(null);
         }
    }

    /**
     * The connection callbacks are required by the interfaces but do nothing; sign-in results come
     * through onSignInSucceeded and onSignInFailed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onDisconnected() {
    }
    
    /**
     * OK and cancel both dismiss the waiting dialog and finish without a result, so the caller
     * receives the default canceled result.
     */
    private void showSignInMandatoryDialog(){
        if(signInMandatoryDialog != null){
            if(!signInMandatoryDialog.isShowing()){
                signInMandatoryDialog.show();
            }
        }
        else{   
            AlertDialog.Builder builder = new AlertDialog.Builder(TryAndBuyManagerActivity.this);
            builder.setMessage("Google Authentication Failed");

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();

					}
                    dialog.dismiss();
                    finish();
                }
            });

            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                    dialog.dismiss();
                    finish();

                }
            });

            signInMandatoryDialog = builder.create();
            signInMandatoryDialog.show();
        }
    }

    /**
     * The external file is loaded into the temporary "CylerenTempPref" preferences so that all
     * three copies can be read the same way. The copies are tried in a fixed order: internal, then
     * external, then cloud. The first copy that is non-empty and at least as advanced as every
     * other non-empty copy wins and is written over the others, so ties favour internal. If all
     * three are empty nothing is copied, and the caller then seeds fresh values.
     */
    private void synchronizePreferences(Bundle bundle){


        boolean isExtPrefEmpty = true;
        if(TryAndBuyUtils.canWriteToExternalStorage(TryAndBuyManagerActivity.this)){
            try {
                TryAndBuyUtils.loadSharedPreferencesFromFile(this, new File(mExternalStorageFileName), "CylerenTempPref");
                isExtPrefEmpty = getSharedPreferences("CylerenTempPref", MODE_PRIVATE).getAll().isEmpty();

            } catch (Exception e) {


            }
            
        }

        boolean isCloudPrefEmpty = true;
        if(bundle != null){
            isCloudPrefEmpty = bundle.isEmpty();

        }

        boolean isInternalPrefEmpty = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).getAll().isEmpty();

        // Internal wins, so it is pushed to both the file and the cloud.
        if(!isInternalPrefEmpty && isIntLatestThenAll(bundle, isExtPrefEmpty, isCloudPrefEmpty)){
        	try {
                TryAndBuyUtils.saveSharedPreferencesToFile(TryAndBuyManagerActivity.this, new File(mExternalStorageFileName), "tryNBuyPreference");
            } catch (Exception e) {

            }
            savePrefToCloud();
            //Local Internal Preference is latest
        }else if(!isExtPrefEmpty && isExtLatestThenAll(bundle, isInternalPrefEmpty, isCloudPrefEmpty)){
           SharedPreferences mPref = getSharedPreferences("CylerenTempPref", MODE_PRIVATE);
           SharedPreferences.Editor mEdit = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).edit();

            // Clearing first drops keys left over from the other trial mode, so only the keys for
            // the current mode are copied across.
            mEdit.clear();

            if(mFreeDays > 0)
            {
                mEdit.putInt("freeDays", mPref.getInt("freeDays", 0));
                mEdit.putLong("firstUsedDate", mPref.getLong("firstUsedDate", 0));
                mEdit.putLong("lastUsedDate", mPref.getLong("lastUsedDate", 0));
            }else{
                mEdit.putInt("freeSessions", mPref.getInt("freeSessions", 0));
            }
            if(mPref.contains("showBuyButtonOnly")){
                mEdit.putBoolean("showBuyButtonOnly", mPref.getBoolean("showBuyButtonOnly", true));
            }
            
            mEdit.commit();
            savePrefToCloud();
        }else if(!isCloudPrefEmpty && isCloudLatestThenAll(bundle, isInternalPrefEmpty, isExtPrefEmpty)){
            SharedPreferences.Editor mEdit = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).edit();
            mEdit.clear();
            if(mFreeDays > 0){
                mEdit.putInt("freeDays", bundle.getInt("freeDays"));
                mEdit.putLong("firstUsedDate", bundle.getLong("firstUsedDate"));
                mEdit.putLong("lastUsedDate", bundle.getLong("lastUsedDate"));
            }else{
                mEdit.putInt("freeSessions", bundle.getInt("freeSessions"));
            }
            if(bundle.containsKey("showBuyButtonOnly")){
            	mEdit.putBoolean("showBuyButtonOnly", bundle.getBoolean("showBuyButtonOnly"));
            }

            
            mEdit.commit();
            try {
                TryAndBuyUtils.saveSharedPreferencesToFile(TryAndBuyManagerActivity.this, new File(mExternalStorageFileName), "tryNBuyPreference");
            } catch (Exception e) {

            }
        }

        // The temporary copy is cleared so the next run reloads it from the file instead of
        // reading stale values.
        getSharedPreferences("CylerenTempPref", MODE_PRIVATE).edit().clear().commit();
    }




    /**
     * "Latest" means further along: for day trials a later or equal lastUsedDate, for session
     * trials fewer or equal remaining freeSessions. For example, internal 2 left against external
     * 4 left gives 2 <= 4, so the result is true. When the other copy lacks the key, the result
     * stays true.
     */
    private boolean isIntLatestThenExt(){
        SharedPreferences mPref = getSharedPreferences("CylerenTempPref", MODE_PRIVATE);
        boolean status = true;

        if(mFreeDays > 0){
            if(mPref.contains("lastUsedDate")){
                status = (getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).getLong("lastUsedDate", 0) 
                        >= getSharedPreferences("CylerenTempPref", MODE_PRIVATE).getLong("lastUsedDate", 0)); 
            }

        }else{
            if(mPref.contains("freeSessions")){
                status = (getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).getInt("freeSessions", 0) 
                        <= getSharedPreferences("CylerenTempPref", MODE_PRIVATE).getInt("freeSessions", 0)); 
            }
        }
        return status;
    }


    /**
     * Mirror of isIntLatestThenExt, except the missing-key check is on the internal copy: if
     * internal lacks the key, external counts as newer.
     */
    private boolean isExtLatestThenInt(){
        SharedPreferences mPref = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE);
        boolean status = true;

        if(mFreeDays > 0){
            if(mPref.contains("lastUsedDate")){
                status = (getSharedPreferences("CylerenTempPref", MODE_PRIVATE).getLong("lastUsedDate", 0) 
                        >= getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).getLong("lastUsedDate", 0)); 
            }

        }else{
            if(mPref.contains("freeSessions")){
                status = (getSharedPreferences("CylerenTempPref", MODE_PRIVATE).getInt("freeSessions", 0) 
                        <= getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).getInt("freeSessions", 0)); 
            }
        }
        return status;
    }

    /**
     * Same rule against the cloud bundle; when the bundle lacks the relevant key, internal counts
     * as newer.
     */
    private boolean isIntLatestThenCloud(Bundle cloudBundle){
        boolean status = true;


        if(mFreeDays > 0){
            if(cloudBundle.containsKey("lastUsedDate")){
                status = (getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).getLong("lastUsedDate", 0) 
                        >= cloudBundle.getLong("lastUsedDate", 0)); 
            }

        }else{
            if(cloudBundle.containsKey("freeSessions")){
                status = (getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).getInt("freeSessions", 0) 
                        <= cloudBundle.getInt("freeSessions", 0)); 
            }
        }
        return status;

    }

    /**
     * The cloud counts as newer when internal lacks the relevant key; otherwise the cloud needs a
     * later-or-equal date or a fewer-or-equal session count.
     */
    private boolean isCloudLatestThenInt(Bundle cloudBundle){
        SharedPreferences mPref = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE);
        boolean status = true;


        if(mFreeDays > 0){
            if(mPref.contains("lastUsedDate")){
                status = (cloudBundle.getLong("lastUsedDate", 0) 
                        >= getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).getLong("lastUsedDate", 0)); 
            }

        }else{
            if(mPref.contains("freeSessions")){
                status = (cloudBundle.getInt("freeSessions", 0) 
                        <= getSharedPreferences("tryNBuyPreference", MODE_PRIVATE).getInt("freeSessions", 0)); 
            }
        }
        return status;

    }

    /**
     * Same as isCloudLatestThenInt, but compared against the temporary external copy.
     */
    private boolean isCloudLatestThenExt(Bundle cloudBundle){
        SharedPreferences mPref = getSharedPreferences("CylerenTempPref", MODE_PRIVATE);
        boolean status = true;


        if(mFreeDays > 0){
            if(mPref.contains("lastUsedDate")){
                status = (cloudBundle.getLong("lastUsedDate", 0) 
                        >= getSharedPreferences("CylerenTempPref", MODE_PRIVATE).getLong("lastUsedDate", 0)); 
            }

        }else{
            if(mPref.contains("freeSessions")){
                status = (cloudBundle.getInt("freeSessions", 0) 
                        <= getSharedPreferences("CylerenTempPref", MODE_PRIVATE).getInt("freeSessions", 0)); 
            }
        }
        return status;

    }

    /**
     * External counts as newer when the cloud bundle lacks the relevant key.
     */
    private boolean isExtLatestThenCloud(Bundle cloudBundle){
        boolean status = true;


        if(mFreeDays > 0){
            if(cloudBundle.containsKey("lastUsedDate")){
                status = (getSharedPreferences("CylerenTempPref", MODE_PRIVATE).getLong("lastUsedDate", 0) 
                        >= cloudBundle.getLong("lastUsedDate", 0)); 
            }

        }else{
            if(cloudBundle.containsKey("freeSessions")){
                status = (getSharedPreferences("CylerenTempPref", MODE_PRIVATE).getInt("freeSessions", 0) 
                        <= cloudBundle.getInt("freeSessions", 0)); 
            }
        }
        return status;

    }

    /**
     * Compares only against copies that are not empty; with both others empty the result is true.
     * The three isXLatestThenAll methods share this shape.
     */
    private boolean isIntLatestThenAll(Bundle cloudBundle, boolean isExtPrefEmpty, boolean isCloudPrefEmpty){
        boolean status = true;


        if(isExtPrefEmpty && isCloudPrefEmpty){
            //Local Internal Preference is the only one
        }else if(!isExtPrefEmpty && isCloudPrefEmpty){
            //Cloud is Empty
            status = isIntLatestThenExt();
        }else if(isExtPrefEmpty && !isCloudPrefEmpty){
            //External Pref is Empty
            status = isIntLatestThenCloud(cloudBundle);
        }else{
            status = (isIntLatestThenExt() && isIntLatestThenCloud(cloudBundle));
        }

        return status;
    }

    /**
     * Same shape as isIntLatestThenAll, with the external copy as the candidate.
     */
    private boolean isExtLatestThenAll(Bundle cloudBundle, boolean isIntPrefEmpty, boolean isCloudPrefEmpty){
        boolean status = true;


        if(isIntPrefEmpty && isCloudPrefEmpty){
            //External Preference is the only one
        }else if(!isIntPrefEmpty && isCloudPrefEmpty){
            //Cloud is Empty
            status = isExtLatestThenInt();
        }else if(isIntPrefEmpty && !isCloudPrefEmpty){
            //Internal Pref is Empty
            status = isExtLatestThenCloud(cloudBundle);
        }else{
            status = (isExtLatestThenInt() && isExtLatestThenCloud(cloudBundle));
        }

        return status;
    }

    /**
     * Same shape, with the cloud bundle as the candidate; it is only called when the bundle is
     * non-empty.
     */
    private boolean isCloudLatestThenAll(Bundle cloudBundle, boolean isIntPrefEmpty, boolean isExtPrefEmpty){
        boolean status = true;


        if(isIntPrefEmpty && isExtPrefEmpty){
            //Cloud Preference is the only one
        }else if(!isIntPrefEmpty && isExtPrefEmpty){
            //External Pref is Empty
            status = isCloudLatestThenInt(cloudBundle);
        }else if(isIntPrefEmpty && !isExtPrefEmpty){
            //Internal Pref is Empty
            status = isCloudLatestThenExt(cloudBundle);
        }else{
            status = (isCloudLatestThenInt(cloudBundle) && isCloudLatestThenExt(cloudBundle));
        }

        return status;
    }


    /**
     * Writes only when cloud save is on and the player is signed in. Only keys present in the
     * preferences go into the JSON, so the -1 and true defaults are never stored. The JSON text is
     * Base64-encoded and its bytes are written, and any exception drops the write.
     */
    private void savePrefToCloud(){

    	if(useCloudSave)
    	{
    		if(mSignedIn){
            SharedPreferences mPref = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE);
            JSONObject object = new JSONObject();
            try {
                    if(mPref.contains("freeSessions")){
                        object.put("freeSessions", mPref.getInt("freeSessions", -1));
                    }

                    if(mPref.contains("freeDays")){
                        object.put("freeDays", mPref.getInt("freeDays", -1));
                    }

                    if(mPref.contains("firstUsedDate")){
                        object.put("firstUsedDate", mPref.getLong("firstUsedDate", -1));
                    }

                    if(mPref.contains("lastUsedDate")){
                        object.put("lastUsedDate", mPref.getLong("lastUsedDate", -1));
                    }
                    
                    if(mPref.contains("showBuyButtonOnly")){
                        object.put("showBuyButtonOnly", mPref.getBoolean("showBuyButtonOnly", true));
                    }

                    String finalString = object.toString();

                    String encodedPref = Base64.encode(finalString.getBytes());

                    // Key 0 matches the loadState calls, so the next load reads back this blob.
                    getAppStateClient().updateState(0, encodedPref.getBytes());

            } catch (Exception e1) {

            }
    		}

    	}
            

    }

    /**
     * Reverses savePrefToCloud, copying only the keys present. It returns null when Base64 or JSON
     * parsing fails before the Bundle exists, and a partly filled Bundle if a later value has the
     * wrong type.
     */
    private Bundle convertCloudDataToBundle(byte[] data){
        Bundle b = null;
        try{
            JSONObject object = new JSONObject(new String(Base64.decode(data)));
            b = new Bundle();
            if(object.has("freeSessions"))
                b.putInt("freeSessions", object.getInt("freeSessions"));
            if(object.has("freeDays"))
                b.putInt("freeDays", object.getInt("freeDays"));
            if(object.has("firstUsedDate"))
                b.putLong("firstUsedDate", object.getLong("firstUsedDate"));
            if(object.has("lastUsedDate"))
                b.putLong("lastUsedDate", object.getLong("lastUsedDate"));
            if(object.has("showBuyButtonOnly"))
            	b.putBoolean("showBuyButtonOnly", object.getBoolean("showBuyButtonOnly"));

        }catch(Exception e){

        }

        return b;
    }

    /**
     * Session trials show the stored count, falling back to mFreeSessions. Day trials compute
     * expiry as firstUsedDate plus mFreeDays days; a missing firstUsedDate counts from now, which
     * shows the full period.
     */
    private String getFreeTrialText(){
				
    	String freePlayText = mConfigBundle.getString("freePlayText");
    	
    	SharedPreferences mPref = getSharedPreferences("tryNBuyPreference", MODE_PRIVATE);
		
		String outputFreeText = null;
		
		if(mFreeSessions > 0){
			outputFreeText = freePlayText+" - "+mPref.getInt("freeSessions", mFreeSessions)+" tries left";
		}else{
			long currentFreePlayExpiryDate = mPref.getLong("firstUsedDate", System.currentTimeMillis()) + mFreeDays* 24L*60*60*1000;
			long freePlayRemaining = currentFreePlayExpiryDate - System.currentTimeMillis();
			
			// Integer division truncates. With 3 free days and 1.9 days left, daysRemaining is 1
			// and the text reads "1 Day left". With 0.5 days left, the hour branch gives "12 Hours
			// left", and under one hour gives the fixed less-than text.
			int daysRemaining = (int)(freePlayRemaining/(24*60*60*1000L));
			
			if(daysRemaining == 0){
				int hoursRemaining = (int)(freePlayRemaining/(60*60*1000L));
				if(hoursRemaining > 1){
					outputFreeText = freePlayText+" - "+hoursRemaining+" Hours left";
				}else if(hoursRemaining == 1){
					outputFreeText = freePlayText+" - "+hoursRemaining+" Hour left";
				}else{
					outputFreeText = freePlayText+" - "+"less then 1 Hour left";
				}
			}else if(daysRemaining > 1){
				outputFreeText = freePlayText+" - "+daysRemaining+" Days left";
			}else{
				outputFreeText = freePlayText+" - "+daysRemaining+" Day left";
			}
		}
		return outputFreeText;
    }
    /**
     * On the first failure with a network, one user-initiated sign-in is started and its outcome
     * returns through the sign-in callbacks. With no network, the mandatory dialog appears even
     * when sign-in is optional. After the retry, the result depends only on isSigninMandatory.
     */
    private void handleSigninFailed(){
    	if(useCloudSave)
    	{
    		if(!isUserInitiatedSigninRequested){
		            if(TryAndBuyUtils.isNetworkPresent(getApplicationContext())){
		            	isUserInitiatedSigninRequested = true;
		        		beginUserInitiatedSignIn();
		            }else{       

		            	showSignInMandatoryDialog();
		            }
    		}else{
					if(isSigninMandatory){
							showSignInMandatoryDialog();
					}else{
							handlePrefAndStartTryNBuy(null);
					}
				}
    	}else{
    		// This branch runs with cloud save off and applies the same mandatory-or-continue rule
    		// without retrying sign-in.
    		if(isSigninMandatory){
    			showSignInMandatoryDialog();
    		}else{
    			handlePrefAndStartTryNBuy(null);
    		}
    	}
			
	}
	
	/**
	 * Builds an event hit: "ec" is the package name and version code joined by " : ", and "ea" is
	 * the URL-encoded price. Like the screen hit, it ends with a random "z" value.
	 */
	private String getPurchaseUrl(String price){
        String url = analyticsUrl;

        url += "&t=event";
        url +=getCommonAnalyticsPeram(); 

        try {
            url += "&ec="+URLEncoder.encode(getPackageName()+" : "+TryAndBuyUtils.getAppVersion(getApplicationContext()),"UTF-8");
        } catch (UnsupportedEncodingException e2) {

            e2.printStackTrace();
        }

        try {
            url += "&ea="+URLEncoder.encode(price,"UTF-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }

        url += "&z="+new Random().nextLong();
        return url;
    }
	
	/**
	 * Builds the shared parameters, each prefixed with '&' so they append straight after the hit
	 * type. It adds cid from the device identifier, sr from the screen size, an from the package
	 * name, ul from the device language and av from the version code. Each value is URL-encoded
	 * and left out when empty, or when the version code is 0.
	 */
	private String getCommonAnalyticsPeram(){
		String common = "";
        
        String identifier = TryAndBuyUtils.getDeviceIdentifier(getApplicationContext());
        
        if(!TextUtils.isEmpty(identifier)){
            try {
                common += "&cid="+URLEncoder.encode(identifier, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        String screenSize = TryAndBuyUtils.getScreenSize(getWindowManager());
        if(!TextUtils.isEmpty(screenSize)){
            try {
                common +="&sr="+URLEncoder.encode(screenSize,"UTF-8");
                
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
        }
        
        String applicationName = getPackageName();
        if(!TextUtils.isEmpty(applicationName)){
            try {
                common +="&an="+URLEncoder.encode(applicationName,"UTF-8");
                
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
        }
        
        String language = TryAndBuyUtils.getDeviceLanguage(); 
        if(!TextUtils.isEmpty(language)){
            try {
                common +="&ul="+URLEncoder.encode(language,"UTF-8");
                
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        int versionCode = TryAndBuyUtils.getAppVersion(getApplicationContext());
        if(versionCode != 0){
            try {
                common +="&av="+URLEncoder.encode(""+versionCode,"UTF-8");
                
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
		return common;
	}
}
