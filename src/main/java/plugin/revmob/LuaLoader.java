/*
 * Connects a Lua program to the RevMob ad SDK on Android, turning Lua calls into SDK work on the
 * UI thread and SDK callbacks back into Lua events. Lua calls init first, which keeps a registry
 * reference to its listener, starts a session and creates the shared ad map; every other Lua
 * function refuses to run until that reference exists. load creates one SDK ad object per
 * placementId and stores it with its type and a loaded flag, SDK callbacks set that flag or drop
 * the entry, and show, hide and isLoaded read it. Each event is posted to the UI thread, then
 * handed to the Corona runtime dispatcher so the Lua listener runs on the Lua side. Resuming drops
 * every stored ad but banners, and exiting clears the map, the listener reference and the
 * dispatcher.
 */
package plugin.revmob;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.RevMobTestingMode;
import com.revmob.RevMobUserGender;
import com.revmob.ads.banner.RevMobBanner;
import com.revmob.ads.interstitial.RevMobFullscreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.library"
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	
	/**
	 * The single SDK session object, set on the UI thread by init and startSession and cleared in
	 * onExiting; it stays null until the runnable posted by init has run.
	 */
	private static RevMob revmob;
	/**
	 * Maps each placementId to that ad's own map of view, layout, type and loaded flag; at most
	 * one ad per placementId is kept. It is created by init before init checks its arguments, and
	 * is static so it is shared by every instance of this class.
	 */
	private static Map<String, Object> revmobAdsDict;
	
	/** Lua registry ID to the Lua function to be called when the ad request finishes. */
	private int fListener;
	
	// Plugin Name
	private final String kName = "plugin.revmob";
	
	// Corona Lua Event
	private final String kEvent = "adsRequest";
	
	// Compatibility with Corona Beacon
	private final String kProviderName = "revmob";
	/**
	 * Sent with the plugin name on each request and impression report.
	 */
	private final String kVersionNumber = "1";
	
	// Event Key
	private final String CORONA_LOG_TAG = "Corona";
	
	// Ads Type Constants
	private final String BANNER_AD_NAME = "banner";
	private final String INTERSTITIAL_AD_NAME = "interstitial";
	private final String VIDEO_AD_NAME = "video";
	private final String REWARDED_VIDEO_AD_NAME = "rewardedVideo";
	
	// Properties Keys
	private final String HAS_LOADED_KEY = "hasLoaded";
	/**
	 * Inner ad map keys: the SDK ad object, the ad type string given to load(), and for banners
	 * only the RelativeLayout that holds the banner in the overlay.
	 */
	private final String AD_VIEW_KEY = "adView";
	private final String AD_UNIT_TYPE_KEY = "adType";
	private final String BANNER_LAYOUT = "layout";
	
	// Saved Context
	private CoronaRuntimeTaskDispatcher fRuntimeTaskDispatcher;
	
	// Init Method properties
	private String revmobAppId = null;

	/**
	 * One instance is created per session and per ad, and each SDK callback becomes a Lua event
	 * carrying this instance's ad type and placementId. Callbacks that report loaded, dismissed or
	 * finished act only while the placementId still has an entry in the ad map, so after hide,
	 * clearAds or onExiting they stay silent.
	 */
	private class RevMobListenerClass extends RevMobAdsListener{
		
		// Event Keys
		private final String SESSION_STARTED_EVENT = "sessionStarted";
		/**
		 * Values written to the event's phase field; Lua code compares against these exact
		 * strings.
		 */
		private final String SESSION_FAILED_EVENT = "sessionFailed";
		private final String LOADED_EVENT = "loaded";
		private final String FAILED_EVENT = "failed";
		private final String DISPLAYED_EVENT = "displayed";
		private final String CLICKED_EVENT = "clicked";
		private final String HIDDEN_EVENT = "hidden";
		private final String VIDEO_PLAYBACK_STARTED_EVENT = "videoPlaybackBegan";
		private final String VIDEO_PLAYBACK_ENDED_EVENT = "videoPlaybackEnded";
		private final String VIDEO_NOT_FULLY_DOWNLOADED = "videoNotFullyDownloaded";
		private final String REWARED_VIDEO_PLAYBACK_STARTED_EVENT = "rewardedVideoPlaybackBegan";
		private final String REWARED_VIDEO_PLAYBACK_ENDED_EVENT = "rewardedVideoPlaybackEnded";
		private final String REWARED_VIDEO_NOT_FULLY_DOWNLOADED = "rewardedVideoNotFullyDownloaded";
		private final String REWARED_VIDEO_COMPLETED_EVENT = "rewardedVideoCompleted";
		private final String REWARED_VIDEO_PRE_ROLL_DISPLAYED = "rewardedVideoPreRollDisplayed";
		
		// Response keys
		private final String kPlacementId;
		/**
		 * Both stay null on the listener made by init and startSession, so session events carry no
		 * type and no placementId.
		 */
		private final String kAdType;
	
		/**
		 * Null arguments are allowed and simply give null fields.
		 */
		public RevMobListenerClass(String placementId, String adType){
			super();
			
			if(placementId != null){
				kPlacementId = placementId;
			} else {
				kPlacementId = null;
			}
			if (adType != null){
				kAdType = adType;
			} else {
				kAdType = null;
			}
		}
		
		@Override
		public void onRevMobSessionIsStarted() {
	        // Session events use the two-argument dispatch, so the Lua event has only phase, type
	        // (null here) and provider.
	        dispatchLuaEvent(SESSION_STARTED_EVENT, kAdType);
		}
		
		@Override
		public void onRevMobSessionNotStarted(String errorMessage)
		{
			// The SDK's errorMessage is not forwarded; Lua receives only the sessionFailed phase.
			dispatchLuaEvent(SESSION_FAILED_EVENT, kAdType);
		}
		
		@Override
		public void onRevMobAdReceived(){
			// The loaded flag set here is what isLoaded and show test; without it show only logs
			// that the ad has not loaded.
			if(revmobAdsDict.containsKey(kPlacementId)){
				Map<String, Object> adDict = (Map<String, Object>)revmobAdsDict.get(kPlacementId);
				adDict.put(HAS_LOADED_KEY, true);
				
				dispatchLuaEvent(LOADED_EVENT, kAdType, kPlacementId, null);
			}
		}
		
		@Override
		public void onRevMobAdNotReceived(String errorMessage){
			// Dropping the entry lets Lua call load() again for the same placementId, since load
			// refuses any placementId that is already stored.
			if(revmobAdsDict.containsKey(kPlacementId)){
				revmobAdsDict.remove(kPlacementId);
			}
	        // This is the only callback that passes an error message, so it is the only source of
	        // events with isError and response.
	        dispatchLuaEvent(FAILED_EVENT, kAdType, kPlacementId, errorMessage);
		}
		
		@Override
		public void onRevMobAdDisplayed(){
			// Only "displayed" events from interstitials are dispatched here;
			// banners dispatch theirs from show()
			if(kAdType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)){
		        // For videos and rewarded videos no displayed event is sent at all; their playback
		        // phases stand in for it.
		        dispatchLuaEvent(DISPLAYED_EVENT, kAdType, kPlacementId, null);
			}
			
			// Report Impressions to the beacon
			CoronaBeacon.sendDeviceDataToBeacon(
				fRuntimeTaskDispatcher,
				kName,
				kVersionNumber,
				"impression",
				kPlacementId,
				null
			);
		}
		
		@Override
		public void onRevMobAdDismissed(){
			// Removing the entry means an interstitial or video that was shown and dismissed must
			// be loaded again before the next show.
			if(revmobAdsDict.containsKey(kPlacementId)){
				revmobAdsDict.remove(kPlacementId);
				dispatchLuaEvent(HIDDEN_EVENT, kAdType, kPlacementId, null);
			}
		}
		
		/**
		 * Sent whether or not the placementId is still stored.
		 */
		@Override
		public void onRevMobAdClicked(){
	        dispatchLuaEvent(CLICKED_EVENT, kAdType, kPlacementId, null);
		}
		
		@Override
		public void onRevMobVideoLoaded(){
			// Same handling as onRevMobAdReceived, for ads created with createVideo.
			if(revmobAdsDict.containsKey(kPlacementId)){
				Map<String, Object> adDict = (Map<String, Object>)revmobAdsDict.get(kPlacementId);
				adDict.put(HAS_LOADED_KEY, true);
				
				dispatchLuaEvent(LOADED_EVENT, kAdType, kPlacementId, null);
			}
			
		}
		
		/**
		 * Reported as-is; the entry and its loaded flag are left untouched.
		 */
		@Override
		public void onRevMobVideoNotCompletelyLoaded(){
			dispatchLuaEvent(VIDEO_NOT_FULLY_DOWNLOADED, kAdType, kPlacementId, null);
		}
		
		@Override
		public void onRevMobVideoStarted(){
			dispatchLuaEvent(VIDEO_PLAYBACK_STARTED_EVENT, kAdType, kPlacementId, null);
		}
		
		@Override
		public void onRevMobVideoFinished(){
			dispatchLuaEvent(VIDEO_PLAYBACK_ENDED_EVENT, kAdType, kPlacementId, null);
		}
		
		@Override
		public void onRevMobRewardedVideoLoaded(){
			// Same handling as onRevMobAdReceived, for ads created with createRewardedVideo.
			if(revmobAdsDict.containsKey(kPlacementId)){
				Map<String, Object> adDict = (Map<String, Object>)revmobAdsDict.get(kPlacementId);
				adDict.put(HAS_LOADED_KEY, true);
				
				dispatchLuaEvent(LOADED_EVENT, kAdType, kPlacementId, null);
			}
		}
		
		/**
		 * The rewarded variants use their own phase names, so Lua can tell them from plain video
		 * events.
		 */
		@Override
		public void onRevMobRewardedVideoNotCompletelyLoaded(){
			dispatchLuaEvent(REWARED_VIDEO_NOT_FULLY_DOWNLOADED, kAdType, kPlacementId, null);
		}
		
		@Override
		public void onRevMobRewardedVideoStarted(){
			dispatchLuaEvent(REWARED_VIDEO_PLAYBACK_STARTED_EVENT, kAdType, kPlacementId, null);
		}
		
		@Override
		public void onRevMobRewardedVideoCompleted(){
			dispatchLuaEvent(REWARED_VIDEO_COMPLETED_EVENT, kAdType, kPlacementId, null);
		}
		
		@Override
		public void onRevMobRewardedVideoFinished(){
			// Like onRevMobAdDismissed, the end of a rewarded video drops the entry, so it must be
			// loaded again before the next show.
			if(revmobAdsDict.containsKey(kPlacementId)){
				revmobAdsDict.remove(kPlacementId);
				dispatchLuaEvent(REWARED_VIDEO_PLAYBACK_ENDED_EVENT, kAdType, kPlacementId, null);
			}
		}
		
		@Override
		public void onRevMobRewardedPreRollDisplayed(){
			dispatchLuaEvent(REWARED_VIDEO_PRE_ROLL_DISPLAYED, kAdType, kPlacementId, null);
		}
		
	}
	
	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader()
	{
		// Initialize member variables.
		fListener = -1;
		
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}
	
	/**
	 * Registers the library's Lua functions.
	 * 
	 * @param L Reference to the Lua state that the Lua function to be called is located in.
	 * @return Returns the number of values to be returned by the Lua function.
	 */
	@Override
	public int invoke(LuaState L)
	{
		
		// These names become the fields of the Lua library table, each under the string its
		// getName returns.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new init(),
			new startSession(),
			new setUserDetails(),
			new load(),
			new isLoaded(),
			new show(),
			new hide()
		};
		
		// Index 1 holds the module name that require passed in, so the table is registered under
		// the name Lua asked for.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		
		// The registered library table is left on the stack and is what require returns.
		return 1;
	}

	/**
	 * Runs when the Corona runtime loads; the dispatcher created here is what every later event
	 * and beacon report goes through.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Create a task dispatcher for this object. If the object becomes invalid
		// this task dispatcher will also be invalidated.
		if(fRuntimeTaskDispatcher == null){
			// Created only while the field is null; onExiting nulls it, so a runtime loaded after
			// exit gets a fresh dispatcher.
			fRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
		}
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/**
	 * On resume every non-banner ad is dropped, so interstitials and videos must be loaded again
	 * after the app returns to the foreground.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {
		clearAds();
	}

	/**
	 * After this, every Lua function except init logs its error and returns, because fListener is
	 * -1 again; init can then set everything up afresh.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		
		// Remove the Lua listener reference.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		// Resetting to -1 marks the plugin as not initialised and lets a later init proceed.
		fListener = -1;
		
		// Clear the stored Ads. The emptied map is kept, so an SDK answer that arrives after
		// exit finds no entry and is dropped.
		if(revmobAdsDict != null){
			revmobAdsDict.clear();
		}
		// Clearing the session object makes setUserDetails a no-op until init runs again.
		revmob = null;
		// Queued events test this field and are dropped once it is null.
		fRuntimeTaskDispatcher = null;
	}
	
	/**
	 * This method dispatches a Lua event to our callback (dictionary version).  
	 * dispatchLuaEvent() is used by the callback methods in the listener to the RevMob library, 
	 * as well as in the library's Lua functions.
	 * @param phase Event phase to dispatch
	 * @param type Ad type
	 */
	public void dispatchLuaEvent(final String phase, final String type) {
		// The activity can be null when none is available; the event is then silently lost.
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		
		if(coronaActivity != null){
			// The event is first posted to the UI thread, so it is queued behind any UI work the
			// same Lua call posted earlier, such as the session start in init.
			Runnable runnableActivity = new Runnable(){
				public void run(){
					// After onExiting() the dispatcher is gone, and a late event is dropped.
					if(fRuntimeTaskDispatcher == null){
						return;
					}
					
					// The dispatcher runs the task on the Corona runtime so the Lua state is only
					// touched there.
					fRuntimeTaskDispatcher.send(
						new CoronaRuntimeTask(){
							
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								try {
									// The table built below is named adsRequest; each field is set
									// only when its value is not null, so Lua sees absent keys
									// rather than empty strings.
									LuaState L = runtime.getLuaState();
									
									CoronaLua.newEvent( L, kEvent );
									
									if(phase != null){
										L.pushString(phase);
										L.setField(-2, "phase");
									}

									if(type != null){
										L.pushString(type);
										L.setField(-2, "type");
									}
									
									if(kProviderName != null){
										L.pushString(kProviderName);
										L.setField(-2, "provider");
									}

									// Calls the listener referenced by fListener with the event
									// table on top of the stack.
									CoronaLua.dispatchEvent(L, fListener, 0);
									
								} catch (Exception ex){
									ex.printStackTrace();
								}
							}
						}
					);
				}
			};
			// A call made from the UI thread is run at once; from any other thread it is queued.
			coronaActivity.runOnUiThread(runnableActivity);
		}
	}
	
	/**
	 * This method dispatches a Lua event to our callback (dictionary version).  
	 * dispatchLuaEvent() is used by the callback methods in the listener to the RevMob library, 
	 * as well as in the library's Lua functions.
	 * @param phase Event phase to dispatch
	 * @param type Ad type
	 * @param placementId Ad name in string format
	 * @param errorMessage Error message in string format
	 */
	public void dispatchLuaEvent(final String phase, final String type, final String placementId, final String errorMessage) {
		// Same path as the two-argument version, adding placementId and, for errors, isError and
		// response.
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		
		if(coronaActivity != null){
			Runnable runnableActivity = new Runnable(){
				public void run(){
					// After onExiting() the dispatcher is gone, and a late event is dropped.
					if(fRuntimeTaskDispatcher == null){
						return;
					}
					
					fRuntimeTaskDispatcher.send(
						new CoronaRuntimeTask(){
							
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								try {
									LuaState L = runtime.getLuaState();
									
									// Example for a failed banner: phase failed, type banner, the
									// placementId, isError true, response set to the SDK message,
									// and provider revmob.
									CoronaLua.newEvent( L, kEvent );
									
									if(phase != null){
										L.pushString(phase);
										L.setField(-2, "phase");
									}

									if(type != null){
										L.pushString(type);
										L.setField(-2, "type");
									}
									
									// Null for session-level events, whose listener has no
									// placementId.
									if(placementId != null){
										L.pushString(placementId);
										L.setField(-2, "placementId");
									}
									
									// isError is only ever set to true; events without a message
									// simply lack the key.
									if(errorMessage != null){
										L.pushBoolean(true);
										L.setField(-2, "isError");
										L.pushString(errorMessage);
										L.setField(-2, "response");
									}
									
									if(kProviderName != null){
										L.pushString(kProviderName);
										L.setField(-2, "provider");
									}

									// Exceptions from building or dispatching the event are
									// printed and do not reach the SDK callback that sent it.
									CoronaLua.dispatchEvent(L, fListener, 0);
									
								} catch (Exception ex){
									ex.printStackTrace();
								}
							}
						}
					);
				}
			};
			// Called from both SDK callbacks and Lua functions, so the posting thread varies.
			coronaActivity.runOnUiThread(runnableActivity);
		}
	}
	
	/**
	 * Run on resume; banners survive because they live in the overlay view, while every other ad
	 * is removed. Each stored entry has a type, as load stores entries only after setting it.
	 */
	private int clearAds(){
		
		// Clear all RevMob Ads except banners
		
		if(revmobAdsDict != null){
			// Removing through the iterator is what allows deleting while walking the map.
			Iterator<Map.Entry<String, Object>> it = revmobAdsDict.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				// Example: entries "a" of type banner and "b" of type video leave only "a", since
				// the type test ignores case.
				Map<String, Object> adDict = (Map<String, Object>)revmobAdsDict.get(entry.getKey());
			
				Boolean isBannerAd = ((String)adDict.get(AD_UNIT_TYPE_KEY)).equalsIgnoreCase(BANNER_AD_NAME);
				if(!isBannerAd){
					// Once removed, loaded and dismissed callbacks for that placementId no longer
					// send events.
					it.remove();
					// Emptying the inner map also drops its reference to the SDK ad object.
					adDict.clear();
				}
			}
		}
		
		// The result is always 0 and onResumed ignores it.
		return 0;
	}
	
	/**
	 * Lua signature init(listener, options); options.appId is required and options.testMode is
	 * optional. A second call after a successful init does nothing and sends no event.
	 */
	private class init implements NamedJavaFunction {
		
		@Override
		public String getName() {
			return "init";
		}
		
		@Override
		public int invoke(LuaState L) {
			// Stays null unless options.testMode is given, which makes the session run with
			// testing disabled.
			String testMode = null;
			// Guards against running init twice; after a failed check fListener stays -1, so init
			// may be called again.
			if(fListener == -1){
				
				// Create ads dictionary
				// The Lua thread reads it while the UI thread changes it, hence the synchronised map.
				revmobAdsDict = Collections.synchronizedMap(new HashMap<String, Object>());
				
				// Check the Corona Lua Listener; it is kept once every option has passed
				if(!CoronaLua.isListener( L, 1, "revmob" )){
					// Each failed check logs and returns before the listener reference is taken,
					// so none of the other functions will run.
					Log.i(CORONA_LOG_TAG, "ERROR: revmob.init() listener expected, got " + L.typeName(1));
					return 0;
				}
				
				// The field reads below use index -1 and so expect options, at index 2, to be the
				// top of the stack.
				if(L.type(2) != LuaType.TABLE){
					Log.i(CORONA_LOG_TAG, "ERROR: revmob.init(listener, options) options (table) expected, got " + L.typeName( 2 ));
					return 0;
				}
				
				// Pushes options.appId on top of the options table.
				L.getField( -1, "appId" );
				if(L.type( -1 ) != LuaType.STRING){
					Log.i(CORONA_LOG_TAG, "ERROR: revmob.init(listener, options) options.appId (string) expected, got " + L.typeName(-1));
					return 0;
				}
				
				// Stored for startSession, which starts a new session with the same appId.
				final String appId = L.toString(-1);
				revmobAppId = appId;
				// Pops appId so the options table is on top again for the testMode read.
				L.pop(1);
				
				// testMode is optional, hence a nil value is allowed
				L.getField( -1, "testMode" );
				// A missing or nil testMode is accepted; any other non-string value aborts init.
				if(!L.isNoneOrNil(-1)){
					if(L.type( -1 ) != LuaType.STRING){
						Log.i(CORONA_LOG_TAG, "ERROR: revmob.init(listener, options) options.testMode should be a string, got " + L.typeName(-1));
						return 0;
					}
					testMode = L.toString(-1);
				}
				
				// Pops testMode and the options table, so the listener at index 1 is still there
				// for the reference taken next.
				L.pop(2);
				
				// Set Corona Lua Listener
				fListener = CoronaLua.newRef(L, 1);
				
				// A final copy is needed because the runnable below captures it.
				final String kTestMode = testMode;
				
				// Without an activity the session is not started, but the init event below is
				// still sent.
				CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
				if(coronaActivity != null){
					Runnable runnableActivity = new Runnable(){
						public void run(){
			    			// RevMob Ads Initialization
			    			// Session starting before any other Ad calls
			    			revmob = RevMob.startWithListener(coronaActivity, new RevMobListenerClass(null, null), appId);
				    		// Matching ignores case; withAds and withoutAds pick the two testing
				    		// modes and any other string, like null, disables testing.
				    		if(kTestMode != null && kTestMode.equalsIgnoreCase("withAds")){
				    			revmob.setTestingMode(RevMobTestingMode.WITH_ADS);
				    		} else if (kTestMode != null && kTestMode.equalsIgnoreCase("withoutAds")){
				    			revmob.setTestingMode(RevMobTestingMode.WITHOUT_ADS);
				    		} else {
				    			revmob.setTestingMode(RevMobTestingMode.DISABLED);
				    		}
						}
					};
					// The session runnable is queued before the init event's runnable, so revmob
					// is assigned by the time Lua receives the init phase.
					coronaActivity.runOnUiThread(runnableActivity);
				}
				
				// Sent with phase init and no type.
				dispatchLuaEvent("init", null);
			}
			
			return 0;
			
		}
		
	}
	
	/**
	 * Lua signature startSession(); it starts another session with the appId kept by init and
	 * replaces the shared session object.
	 */
	private class startSession implements NamedJavaFunction {
		
		@Override
		public String getName() {
			return "startSession";
		}
		
		@Override
		public int invoke(LuaState L) {
			
			// Every Lua function except init starts with this check, which passes only after init
			// has succeeded and before onExiting.
			if(fListener == -1){
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.startSession() you must call revmob.init() before making any other revmob.* Api calls");
				return 0;
			}
			
			// revmobAppId is set by any init that got past the appId check, so it is not null once
			// fListener is set.
			if(revmobAppId != null){
				final String kRevmobAppId = revmobAppId;
				
				CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
				if(coronaActivity != null){
					Runnable runnableActivity = new Runnable(){
						public void run(){
			    			// Start a new RevMob session with the stored appId
			    			revmob = RevMob.startWithListener(coronaActivity, new RevMobListenerClass(null, null), kRevmobAppId);
			    			
						}
					};
					// Ads loaded after this call are created from the new session object.
					coronaActivity.runOnUiThread(runnableActivity);
				}
			}
			
			return 0;
		}
		
	}
	
	/**
	 * Lua signature setUserDetails(options); each present field is passed to the session, and the
	 * first malformed field aborts the call with fields read before it already applied.
	 */
	private class setUserDetails implements NamedJavaFunction {
		
		@Override
		public String getName() {
			return "setUserDetails";
		}
		
		@Override
		public int invoke(LuaState L) {
			
			if(fListener == -1){
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) you must call revmob.init() before making any other revmob.* Api calls");
				return 0;
			}
			
			// The session is assigned on the UI thread after init returns, so a call made before
			// that runnable has run does nothing and logs nothing.
			if(revmob == null){
				return 0;
			}
			
			// Field reads use index -1, which is the options table only when it is the sole
			// argument.
			if(L.type( 1 ) == LuaType.TABLE){
				
				// A gender that is not a string leaves the session's gender unchanged.
				L.getField(-1, "gender");
				if(L.type(-1) == LuaType.STRING){
					String gender = L.toString(-1);
					
					// Comparison ignores case, and any other string, including an empty one,
					// becomes UNDEFINED.
					if(gender.equalsIgnoreCase("female")) {
						revmob.setUserGender(RevMobUserGender.FEMALE);
					} else if(gender.equalsIgnoreCase("male")) {
						revmob.setUserGender(RevMobUserGender.MALE);
					} else {
						revmob.setUserGender(RevMobUserGender.UNDEFINED);
					}
				}
				
				// Each field is popped before the next is read, keeping the options table on top.
				L.pop(1);
				L.getField(-1, "userPage");
				if(L.type(-1) == LuaType.STRING){
					revmob.setUserPage(L.toString(-1));
				}
				
				L.pop(1);
				L.getField(-1, "userAgeRange");
				// An absent userAgeRange is skipped; a present one must be a table holding numeric
				// min and max.
				if(!L.isNoneOrNil(-1)){
					if(L.type(-1) != LuaType.TABLE){
						Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userAgeRange must be a table");
						return 0;
					} 

					L.getField(-1, "min");
					if(L.type(-1) != LuaType.NUMBER){
						Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userAgeRange.min must be a number");
						return 0;
					}
					
					// The cast drops any fraction, so 17.9 becomes 17.
					int min = (int)L.toNumber(-1);
					// min is applied before max is checked, so a bad max still leaves the new min
					// in place.
					revmob.setUserAgeRangeMin(min);
					L.pop(1);
					
					L.getField(-1, "max");
					if(L.type(-1) != LuaType.NUMBER){
						Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userAgeRange.max must be a number");
						return 0;
					}
					
					int max = (int)L.toNumber(-1);
					// The two values are passed on as given, with no check that min is at most
					// max.
					revmob.setUserAgeRangeMax(max);
					L.pop(1);
				}
				
				// Pops userAgeRange, or the nil pushed in its place.
				L.pop(1);
				L.getField(-1, "userBirthday");
				if(!L.isNoneOrNil(-1)){
					if(L.type(-1) != LuaType.TABLE){
						Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userBirthday must be a table");
						return 0;
					} 
					
					L.getField(-1, "year");
					if(L.type(-1) != LuaType.NUMBER){
						Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userBirthday.year must be a number");
						return 0;
					}
					
					// year, month and day must all be numbers, each truncated to an int, before
					// the birthday is set.
					int year = (int)L.toNumber(-1);
					L.pop(1);
					
					L.getField(-1, "month");
					if(L.type(-1) != LuaType.NUMBER){
						Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userBirthday.month must be a number");
						return 0;
					}
					
					int month = (int)L.toNumber(-1);
					L.pop(1);
					
					L.getField(-1, "day");
					if(L.type(-1) != LuaType.NUMBER){
						Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userBirthday.day must be a number");
						return 0;
					}
					
					int day = (int)L.toNumber(-1);
					L.pop(1);
					
					// The month is given from 1 to 12, and GregorianCalendar counts months from zero.
					revmob.setUserBirthday(new GregorianCalendar(year, month - 1, day));
				}
				
				L.pop(1);
				L.getField(-1, "userInterests");
				// Index 2 used below is the userInterests table only when options was the single
				// argument, since it is pushed right above it.
				if(!L.isNoneOrNil(-1)){
					if(L.type(-1) != LuaType.TABLE){
						Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userInterests must be a table");
						return 0;
					}

					// The length is the Lua sequence length, so an empty table or one with no
					// element at key 1 is refused.
					if(L.length(2) <= 0){
						Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userInterests table must not be empty");
						return 0;
					}
					
					ArrayList<String> userInterests = new ArrayList<String>();
					
					// Example: three strings read from keys 1, 2 and 3 give a list of three
					// interests in that order.
					for (int i = 0; i < L.length(2); i++){
						// Each element is pushed and left on the stack, which is discarded when
						// the function returns.
						L.rawGet(2, i + 1);
						
						if(L.type(-1) != LuaType.STRING){
							Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userInterests table must only contain strings");
							return 0;
						}
						
						userInterests.add(L.toString(-1));
					}
					
					// The list is handed over only after every element has proved to be a string.
					revmob.setUserInterests(userInterests);
					L.pop(1);
				}
				
				// The function returns no values to Lua in any case.
				L.pop(1);
				
				return 0;
				
			} else {
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options (table) expected, got " + L.typeName( 1 ));
				return 0;
			}
		}
		
	}
	
	/**
	 * Lua signature load(adUnitType, placementId); it creates the SDK ad on the UI thread and
	 * stores it as not yet loaded, and the SDK's loaded or failed callback later reports the
	 * outcome.
	 */
	private class load implements NamedJavaFunction {
		
		@Override
		public String getName() {
			return "load";
		}
		
		@Override
		public int invoke(LuaState L) {
			
			if(fListener == -1){
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.load(adUnitType, placementId) you must call revmob.init() before making any other revmob.* Api calls");
				return 0;
			}
			
			// Ensure the first parameter is a string, in this case the adUnitType
			// Get the String e.g "banner", "interstitial", "video" or "rewardedVideo"
			final String adUnitType;
			// adUnitType is matched without regard to case, against banner, interstitial, video
			// and rewardedVideo.
			if( L.type(1) == LuaType.STRING )
			{
				adUnitType = L.toString(1);
			} else {
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.load(adUnitType, placementId) adUnitType (string) expected, got " + L.typeName(1));
				return 0;
			}
			
			// Check if the placementId is of the right type
			final String placementId;
			// The placementId is both the SDK placement and the key in the ad map.
			if(L.type(2) == LuaType.STRING)
			{
				placementId = L.toString(2);
			} else {
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.load(adUnitType, placementId) placementId (string) expected, got " + L.typeName(2));
				return 0;
			}
			
			// Only placementIds whose entry is already stored are refused. The entry is added
			// later on the UI thread, which checks again.
			if(revmobAdsDict.containsKey(placementId))
			{
				// Ad already exists
				return 0;
			}
			
			// Report requests to the beacon
			CoronaBeacon.sendDeviceDataToBeacon(
				fRuntimeTaskDispatcher,
				kName,
				kVersionNumber,
				"request",
				placementId,
				null
			);
			
			// The beacon report above is sent before the activity and type are checked, so it also
			// goes out for loads that create nothing.
			final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
    		if(coronaActivity != null){
    			Runnable runnableActivity = new Runnable(){
    				public void run(){
    	    			// Another load() of this placementId may have stored its entry since the
    	    			// check above.
    	    			if(revmobAdsDict.containsKey(placementId)){
    	    				return;
    	    			}
    	    			
    	    			// Create ad
    			    	Map<String, Object> adDict = new HashMap<String, Object>();
	    	    		// Each ad gets its own listener carrying its placementId and type, so
	    	    		// callbacks can find its entry.
	    	    		if (adUnitType.equalsIgnoreCase(BANNER_AD_NAME)){
	    	    			// remember revmob is already initialized with an appId
	    	    			RevMobBanner bannerAd = revmob.createBanner(coronaActivity, placementId, new RevMobListenerClass(placementId, adUnitType));

	    	    			// Create a Ad view layout with RelativeLayout that
	    	    			// will contain the embedded RevMob Ad
	    	    			RelativeLayout bannerLayout = new RelativeLayout(coronaActivity);
	    	    			// WRAP_CONTENT lets the banner keep its own size, and the layout's
	    	    			// gravity, set later in show, decides where it sits.
	    	    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	    			bannerAd.setLayoutParams(params);
	    	    			bannerLayout.addView(bannerAd, params);
	    	    			// Adding to the overlay puts the banner above the Corona content; its
	    	    			// layout stays there until hide removes it.
	    	    			coronaActivity.getOverlayView().addView(bannerLayout);
	    	    			// The banner stays invisible until show makes it visible.
	    	    			bannerAd.setVisibility(View.GONE);
	    	    			
	    			    	// Store the bannerAd view AND its layout to hide and show it whenever necessary
	    			    	adDict.put(AD_VIEW_KEY, bannerAd);
	    			    	// The layout is kept so show can set its gravity and hide can take it
	    			    	// out of the overlay.
	    			    	adDict.put(BANNER_LAYOUT, bannerLayout);
	    	    		} else if (adUnitType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)){
	    	    			// Interstitials, videos and rewarded videos are all kept as
	    	    			// full-screen ad objects and differ only in the session method that
	    	    			// creates them.
	    	    			RevMobFullscreen interstitialAd = revmob.createFullscreen(coronaActivity, placementId, new RevMobListenerClass(placementId, adUnitType));
			    	    	adDict.put(AD_VIEW_KEY, interstitialAd);
	    	    		} else if (adUnitType.equalsIgnoreCase(VIDEO_AD_NAME)){
	    	    			RevMobFullscreen videoAd = revmob.createVideo(coronaActivity, placementId, new RevMobListenerClass(placementId, adUnitType));
	    	    			adDict.put(AD_VIEW_KEY, videoAd);
	    	    		} else if (adUnitType.equalsIgnoreCase(REWARDED_VIDEO_AD_NAME)){
	    	    			RevMobFullscreen rewardedVideoAd = revmob.createRewardedVideo(coronaActivity, placementId, new RevMobListenerClass(placementId, adUnitType));
	    	    			adDict.put(AD_VIEW_KEY, rewardedVideoAd);
	    	    		} else {
	    	    			// An unknown type leaves the inner map without a view, so nothing is
	    	    			// stored and load can be retried with a valid type.
	    	    			Log.i(CORONA_LOG_TAG, "ERROR: Unsupported Ad unit type");
	    	    		}
	    	    		
    	    			// Only a supported type reaches this point, so every stored entry has a
    	    			// view, a type and a loaded flag.
    	    			if(adDict.containsKey(AD_VIEW_KEY)){
    	    				// Set additional values
	    	    			adDict.put(AD_UNIT_TYPE_KEY, adUnitType);
	    	    			// Starts false; the SDK's loaded callback sets it to true for this
	    	    			// placementId.
	    	    			adDict.put(HAS_LOADED_KEY, false);
	    	    			
	    	    			// Store the Ad for later reference
	    	    			revmobAdsDict.put(placementId, adDict);
    	    			}
    	    			
    				}
    			};
    			coronaActivity.runOnUiThread(runnableActivity);
    		}
			
			return 0;
		}
		
	}
	
	
	/**
	 * Lua signature isLoaded(placementId); it returns one boolean and answers from the stored flag
	 * without asking the SDK.
	 */
	private class isLoaded implements NamedJavaFunction {
		
		@Override
		public String getName() {
			return "isLoaded";
		}
		
		@Override
		public int invoke(LuaState L) {
			
			if(fListener == -1){
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.isLoaded(placementId) you must call revmob.init() before making any other revmob.* Api calls");
				return 0;
			}
			
			// Required parameters must be present
			if( L.type(1) != LuaType.STRING )
			{
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.isLoaded(placementId) placementId (string) expected, got " + L.typeName(1));
				return 0;
			}
			
			String placementId = L.toString(1);
			
			// Ensure the ad exists before start
			Boolean hasLoaded = false;
			// An unknown placementId gives false; so does a load whose entry the UI thread has not
			// stored yet.
			if(revmobAdsDict.containsKey(placementId))
			{
				Map<String, Object> adDict = (Map<String, Object>)revmobAdsDict.get(placementId);
				// Comparing with Boolean.TRUE turns a missing flag into false rather than failing.
				hasLoaded = (Boolean.TRUE.equals(adDict.get(HAS_LOADED_KEY)));
			} 
			
			// The single value returned to Lua; the error paths above return nothing.
			L.pushBoolean(hasLoaded);
			return 1;
		}
		
	}
	
	/**
	 * Lua signature show(placementId, options); options.yAlign only matters for banners.
	 * Full-screen ads are shown through the SDK, and banners are made visible here.
	 */
	private class show implements NamedJavaFunction {
		
		@Override
		public String getName() {
			return "show";
		}
		
		@Override
		public int invoke(LuaState L) {
			
			if(fListener == -1){
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.show(placementId, options) you must call revmob.init() before making any other revmob.* Api calls");
				return 0;
			}
			
			// Required parameters must be present
			if( L.type(1) != LuaType.STRING )
			{
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.show(placementId, options) placementId (string) expected, got " + L.typeName(1));
				return 0;
			}
			
			final String placementId = L.toString(1);
			
			// Default when options or options.yAlign is missing.
			String bannerAlignY = "top";
			// The yAlign read uses index -1, which is the options table only when it is the top of
			// the stack.
			if(L.type(2) == LuaType.TABLE){
				
				L.getField( -1, "yAlign" );
				
				if(L.type( -1 ) == LuaType.STRING){
					bannerAlignY = L.toString(-1);
				} else {
					Log.i(CORONA_LOG_TAG, "WARNING: revmob.show(placementId, options) options.yAlign (string) expected, got " + L.typeName(-1));
				}
				// Pops yAlign and the options table.
				L.pop(2);
			}
			
			final String kBannerAlignY = bannerAlignY;
			
			// Which placementId and alignment to use is fixed now; whether the ad exists and has
			// loaded is checked later on the UI thread.
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
    		if(coronaActivity != null){
    			Runnable runnableActivity = new Runnable(){
    				public void run(){
    	    			
		    			// Ensure the ad exists before start
		    			if(revmobAdsDict.containsKey(placementId))
		    			{
		    				Map<String, Object> adDict = (Map<String, Object>)revmobAdsDict.get(placementId);
		    				
		    				String adUnitType = (String)adDict.get(AD_UNIT_TYPE_KEY);
		    				Boolean hasLoaded = (Boolean.TRUE.equals(adDict.get(HAS_LOADED_KEY)));
		    				// An unknown placementId is ignored without a log, while a stored but
		    				// unloaded ad logs a warning.
		    				if(hasLoaded){
		    		    		// Only banners use the alignment; full-screen ads ignore it.
		    		    		if (adUnitType.equalsIgnoreCase(BANNER_AD_NAME)) {
		    		    			// process y alignment
		    		    			String bannerAlignY = "top";
		    		    			Boolean validAlignment = false;
		    		    			// Matching ignores case, so Bottom picks bottom, while an
		    		    			// unknown value such as middle falls back to top with a
		    		    			// warning.
		    		    			String[] bannerAlignOptions = new String[] { "top", "center", "bottom"};
		    		    			for(String alignment : bannerAlignOptions){
		    		    				if(kBannerAlignY.equalsIgnoreCase(alignment)){
		    		    					bannerAlignY = alignment;
		    		    					validAlignment = true;
		    		    					break;
		    		    				}
		    		    			}

		    		    			if(!validAlignment){
		    		    				bannerAlignY = "top";
		    		    				Log.i(CORONA_LOG_TAG, "WARNING: Invalid banner alignment specified. Using the default alignment 'top'");
		    		    			}

		    		    			// Fetch banner Ad
		    		    			RevMobBanner bannerAd = (RevMobBanner)adDict.get(AD_VIEW_KEY);

		    		    			// Gravity on the layout positions the banner inside it, and
		    		    			// the layout spans the overlay it was added to.
		    		    			RelativeLayout bannerLayout = (RelativeLayout)adDict.get(BANNER_LAYOUT);
				    	    	
		    		    			if(bannerAlignY.equalsIgnoreCase("top")) {
		    		    				bannerLayout.setGravity(Gravity.TOP);
		    		    			} else if(bannerAlignY.equalsIgnoreCase("center")) {
		    		    				bannerLayout.setGravity(Gravity.CENTER);
		    		    			} else if(bannerAlignY.equalsIgnoreCase("bottom")) {
		    		    				bannerLayout.setGravity(Gravity.BOTTOM);
		    		    			}

		    		    			// Make the banner visible; its layout positions it
		    		    			bannerAd.setVisibility(View.VISIBLE);
		    		    			// Banners send their displayed event from here, while
		    		    			// interstitials send theirs from the SDK callback.
		    		    			dispatchLuaEvent("displayed", adUnitType, placementId, null);
		    		    		} else if(adUnitType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)) {
		    		    			RevMobFullscreen interstitialAd = (RevMobFullscreen)adDict.get(AD_VIEW_KEY);
		    		    			// The displayed, clicked and dismissed events for this ad come
		    		    			// from its listener.
		    		    			interstitialAd.show();
		    		    		} else if (adUnitType.equalsIgnoreCase(VIDEO_AD_NAME) || adUnitType.equalsIgnoreCase(REWARDED_VIDEO_AD_NAME)) {
		    		    			RevMobFullscreen videoAd = (RevMobFullscreen)adDict.get(AD_VIEW_KEY);
		    		    			// Video and rewarded video share one path because both are
		    		    			// stored as full-screen objects.
		    		    			videoAd.show();
		    			    	}
		    				} else {
				    	    	// Logged when the entry exists but the loaded callback has not
				    	    	// arrived.
				    	    	Log.i(CORONA_LOG_TAG, "WARNING: revmob.show(placementId, options) the Ad has not loaded yet");
		    				}
		    			}
    				}
    			};
    			coronaActivity.runOnUiThread(runnableActivity);
    		}
			
			return 0;
		}
		
	}
	
	/**
	 * Lua signature hide(placementId); only a loaded banner can be hidden, and hiding removes it
	 * completely, so showing it again needs a new load.
	 */
	private class hide implements NamedJavaFunction {
		
		@Override
		public String getName() {
			return "hide";
		}
		
		@Override
		public int invoke(LuaState L) {
			
			if(fListener == -1){
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.hide(placementId) you must call revmob.init() before making any other revmob.* Api calls");
				return 0;
			}
			
			// Required parameters must be present
			if ( L.type(1) != LuaType.STRING )
			{
				Log.i(CORONA_LOG_TAG, "ERROR: revmob.hide(placementId) placementId (string) expected, got " + L.typeName(1));
				return 0;
			}
			
			// The ad lookup and removal run later on the UI thread, in order after any earlier
			// load or show for the same placementId.
			final String placementId = L.toString(1);
			
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
    		if(coronaActivity != null){
    			Runnable runnableActivity = new Runnable(){
    				public void run(){
				
    					// Ensure the ad exists before hiding
    					if(revmobAdsDict.containsKey(placementId)) {
    						// An unknown placementId falls through without any log.
    						Map<String, Object> adDict = (Map<String, Object>)revmobAdsDict.get(placementId);

    						String adUnitType = (String)adDict.get(AD_UNIT_TYPE_KEY);
    						Boolean hasLoaded = (Boolean.TRUE.equals(adDict.get(HAS_LOADED_KEY)));
    						// A banner that has not loaded yet is left in the overlay and in the
    						// map.
    						if(hasLoaded){
    							// Interstitials and videos are closed by the user, and their
    							// dismissal callback removes their entry.
    							if (adUnitType.equalsIgnoreCase(BANNER_AD_NAME)) {
	    							RevMobBanner bannerAd = (RevMobBanner)adDict.get(AD_VIEW_KEY);
	
	    							// No hidden event is sent for banners from here.
	    							bannerAd.hide(false);
	    							// Its layout leaves the overlay too, as a new load() adds another.
	    							coronaActivity.getOverlayView().removeView((View)adDict.get(BANNER_LAYOUT));
    		    			
	    							// Remove it from the saved Ad views
	    							revmobAdsDict.remove(placementId);
    							} else {
    								// Full-screen ads stay stored and keep their loaded flag.
    								Log.i(CORONA_LOG_TAG, "WARNING: Only banner Ads can be hidden");
    							}
    						} else {
    							Log.i(CORONA_LOG_TAG, "WARNING: revmob.hide(placementId) the Ad has not loaded yet");
    						}
    					}
				    	
    				}
    			};
    			coronaActivity.runOnUiThread(runnableActivity);
    		}
			
			return 0;
		}
		
	}
	
}
