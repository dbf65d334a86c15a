/*
 * Each test runs the plugin the way a game does: it starts a CoronaActivity whose main.lua is GAME
 * plus a chunk, keeps the loaded runtime, then runs more Lua and drains the main looper so that
 * the SDK's posted answers reach the Lua listener. The listener appends each event as "phase type
 * placementId" to the global events table, which events() reads and empties. revmobLog reads what
 * was logged under the tag RevMob, and bannerLayout reads the overlay's first child. exit destroys
 * the activity after each test unless the test has already done so and set the field to null.
 */
package plugin.revmob;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.sun.net.httpserver.HttpServer;

import beacon.BeaconServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaTable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the plugin as a game does: Lua in the stand-in engine, and the events its listener gets. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * tostring keeps a nil type or placementId from breaking the concatenation, so init is
	 * recorded as "init nil nil". last holds the whole event for fields such as provider, isError
	 * and response.
	 */
	private static final String GAME = "revmob = require 'plugin.revmob'\n"
		+ "events = {}\n"
		+ "function listener(event)\n"
		+ "  last = event\n"
		+ "  events[#events + 1] = event.phase .. ' ' .. tostring(event.type) .. ' ' .. tostring(event.placementId)\n"
		+ "end\n";
	/**
	 * A valid init, which answers with init and then sessionStarted.
	 */
	private static final String INIT = "revmob.init(listener, {appId = 'app'})\n";

	private ActivityController<CoronaActivity> activity;
	private CoronaRuntime runtime;

	/** Starts the activity with the game's script, then runs the main looper. */
	private void start(String lua) {
		activity = Robolectric.buildActivity(CoronaActivity.class, new Intent().putExtra("main.lua", GAME + lua)).setup();
		// setup has already loaded the runtime, so addRuntimeListener calls onLoaded at once and
		// runtime is set here. onDestroy clears this listener together with the others.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			public void onLoaded(CoronaRuntime loaded) {
				runtime = loaded;
			}

			public void onStarted(CoronaRuntime r) {}

			public void onSuspended(CoronaRuntime r) {}

			public void onResumed(CoronaRuntime r) {}

			public void onExiting(CoronaRuntime r) {}
		});
		// The SDK posts its answers to the main looper, so the init events reach events only after
		// this idle.
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs more of the game's Lua, then the main looper. */
	private String lua(String chunk) {
		// The chunk runs in the game's own globals, so revmob, listener, events and last are in
		// scope. Only its first return value comes back, as a string. The idle afterwards lets
		// answers posted by the chunk reach the listener.
		String result = runtime.getLuaState().globals().load(chunk).call().tojstring();
		idle();
		return result;
	}

	/** The events that the listener got since the last call, as "phase type placementId". */
	private List<String> events() {
		LuaTable events = (LuaTable) runtime.getLuaState().globals().get("events");
		List<String> got = new ArrayList<String>();
		for (int i = 1; i <= events.length(); i++) {
			got.add(events.get(i).tojstring());
		}
		// The reset chunk idles too, so events delivered during that idle go into the new table
		// and show up on the next call.
		lua("events = {}");
		return got;
	}

	private List<String> revmobLog() {
		List<String> got = new ArrayList<String>();
		// The tag is the one the SDK's setUserDetail logs under: enums by name, integers, the
		// birthday as yyyy-MM-dd and lists by toString.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RevMob")) {
			got.add(item.msg);
		}
		return got;
	}

	private RelativeLayout bannerLayout() {
		return (RelativeLayout) activity.get().getOverlayView().getChildAt(0);
	}

	@After
	public void exit() {
		// The field is null when a test has destroyed the activity itself.
		if (activity != null) {
			activity.pause().stop().destroy();
		}
	}

	@Test
	public void requireReturnsTheApi() {
		start("");
		// Checks each of the seven API names with type().
		assertEquals("function function function function function function function", lua("local t = {} "
			+ "for _, f in ipairs {'init', 'startSession', 'setUserDetails', 'load', 'isLoaded', 'show', 'hide'} do "
			+ "t[#t + 1] = type(revmob[f]) end return table.concat(t, ' ')"));
	}

	@Test
	public void initStartsTheSession() {
		start(INIT);
		assertEquals(asList("init nil nil", "sessionStarted nil nil"), events());
		assertEquals("revmob", lua("return last.provider"));
	}

	@Test
	public void initChecksItsArgumentsAndRunsOnce() {
		// A nil listener, non-table options, a non-string appId and a non-string testMode each
		// give no event at all. The empty appId then gives init and sessionFailed. The valid init
		// after it adds nothing, so init runs once even after a failed session.
		start("revmob.init(nil, {appId = 'app'})\n"
			+ "revmob.init(listener, 5)\n"
			+ "revmob.init(listener, {appId = 5})\n"
			+ "revmob.init(listener, {appId = 'app', testMode = 1})\n");
		assertEquals(emptyList(), events());
		lua("revmob.init(listener, {appId = ''}) revmob.init(listener, {appId = 'app'})");
		assertEquals(asList("init nil nil", "sessionFailed nil nil"), events());
	}

	@Test
	public void startSessionStartsANewSessionAfterInit() {
		// startSession before init gives nothing. events() throws away init's events, so only the
		// later startSession's answer is compared.
		start("revmob.startSession()\n" + INIT);
		events();
		lua("revmob.startSession()");
		assertEquals(asList("sessionStarted nil nil"), events());
	}

	@Test
	public void setUserDetailsHandsEachDetailToTheSdk() {
		start(INIT);
		// 'FeMale' is logged as FEMALE, so the gender is matched regardless of case. The assertion
		// expects month = 1 to give January (1990-01-15).
		lua("revmob.setUserDetails({gender = 'FeMale', userPage = 'page', userAgeRange = {min = 18, max = 34},"
			+ " userBirthday = {year = 1990, month = 1, day = 15}, userInterests = {'racing', 'puzzles'}})");
		assertEquals(asList("userGender=FEMALE", "userPage=page", "userAgeRangeMin=18", "userAgeRangeMax=34",
			"userBirthday=1990-01-15", "userInterests=[racing, puzzles]"), revmobLog());
	}

	@Test
	public void setUserDetailsRefusesEmptyOrNonStringInterests() {
		start(INIT);
		lua("revmob.setUserDetails({userInterests = {}}) revmob.setUserDetails({userInterests = {'racing', 7}})");
		assertEquals(emptyList(), revmobLog());
	}

	@Test
	public void loadsEachAdTypeAndIsLoadedTurnsTrue() {
		start(INIT);
		events();
		// isLoaded is still false inside the same chunk because each loaded answer is posted and
		// runs only during the idle after it. The type is matched regardless of case but echoed as
		// given.
		assertEquals("false", lua("revmob.load('banner', 'b') revmob.load('Interstitial', 'i') "
			+ "revmob.load('video', 'v') revmob.load('REWARDEDVIDEO', 'r') return tostring(revmob.isLoaded('b'))"));
		assertEquals(asList("loaded banner b", "loaded Interstitial i", "loaded video v", "loaded REWARDEDVIDEO r"), events());
		// 'x' was never loaded, so it reads false.
		assertEquals("true true true true false", lua("local t = {} for _, p in ipairs {'b', 'i', 'v', 'r', 'x'} do "
			+ "t[#t + 1] = tostring(revmob.isLoaded(p)) end return table.concat(t, ' ')"));
	}

	@Test
	public void aFailedLoadIsReportedAndMayBeRepeated() {
		// 'WITHOUTADS' selects the WITHOUT_ADS mode, so every load fails.
		start("revmob.init(listener, {appId = 'app', testMode = 'WITHOUTADS'})");
		events();
		lua("revmob.load('interstitial', 'i')");
		assertEquals(asList("failed interstitial i"), events());
		// The failed event carries isError true and the SDK's message as response. The placement
		// is not stored, so the second load is tried again.
		assertEquals("true No ad: testing mode is WITHOUT_ADS false",
			lua("return tostring(last.isError) .. ' ' .. last.response .. ' ' .. tostring(revmob.isLoaded('i'))"));
		lua("revmob.load('interstitial', 'i')");
		assertEquals(asList("failed interstitial i"), events());
	}

	@Test
	public void loadStoresNothingForAnUnknownTypeAndIgnoresAStoredPlacement() {
		start(INIT);
		events();
		// The unknown type 'popup' gives no event and stores nothing, so 'p' can load later as a
		// banner. Loading 'b' again as a video gives no event.
		lua("revmob.load('popup', 'p') revmob.load('banner', 'b') revmob.load('video', 'b')");
		lua("revmob.load('banner', 'p')");
		assertEquals(asList("loaded banner b", "loaded banner p"), events());
	}

	@Test
	public void showsTheBannerWhereYAlignAsksAndReportsItsClicks() {
		start(INIT + "revmob.load('banner', 'b')");
		events();
		View banner = bannerLayout().getChildAt(0);
		// A loaded banner is already in the layout but stays GONE until it is shown.
		assertEquals(View.GONE, banner.getVisibility());
		lua("revmob.show('b', {yAlign = 'bottom'})");
		assertEquals(asList("displayed banner b"), events());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(Gravity.BOTTOM, bannerLayout().getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		lua("revmob.show('b', {yAlign = 'sideways'})");
		// An unknown yAlign falls back to top.
		assertEquals(Gravity.TOP, bannerLayout().getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		events();
		banner.performClick();
		// performClick calls the click listener at once; the idle lets any answer it posts reach
		// Lua.
		idle();
		assertEquals(asList("clicked banner b"), events());
	}

	@Test
	public void showsAnInterstitialOnceItHasLoaded() {
		start(INIT);
		events();
		// show runs in the same chunk, before the loaded answer is delivered, so it shows nothing.
		// Only the second show gives displayed and hidden, and the shown ad is forgotten
		// afterwards.
		lua("revmob.load('interstitial', 'i') revmob.show('i')");
		assertEquals(asList("loaded interstitial i"), events());
		lua("revmob.show('i')");
		assertEquals(asList("displayed interstitial i", "hidden interstitial i"), events());
		assertEquals("false", lua("return tostring(revmob.isLoaded('i'))"));
	}

	@Test
	public void playsVideosThroughAndForgetsThem() {
		start(INIT + "revmob.load('video', 'v') revmob.load('rewardedVideo', 'r')");
		events();
		lua("revmob.show('v') revmob.show('r')");
		// onRevMobAdDisplayed is called for both videos but gives no event for either. The
		// rewarded video also ends without a hidden event.
		assertEquals(asList("videoPlaybackBegan video v", "videoPlaybackEnded video v", "hidden video v",
			"rewardedVideoPreRollDisplayed rewardedVideo r", "rewardedVideoPlaybackBegan rewardedVideo r",
			"rewardedVideoCompleted rewardedVideo r", "rewardedVideoPlaybackEnded rewardedVideo r"), events());
		assertEquals("false false", lua("return tostring(revmob.isLoaded('v')) .. ' ' .. tostring(revmob.isLoaded('r'))"));
	}

	@Test
	public void hideHidesAndForgetsOnlyABanner() {
		start(INIT + "revmob.load('banner', 'b') revmob.load('interstitial', 'i')");
		lua("revmob.show('b')");
		View banner = bannerLayout().getChildAt(0);
		// hide on a banner makes it GONE and forgets it. hide on an interstitial leaves it loaded.
		lua("revmob.hide('b') revmob.hide('i')");
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals("false true", lua("return tostring(revmob.isLoaded('b')) .. ' ' .. tostring(revmob.isLoaded('i'))"));
	}

	@Test
	public void resumeDropsEveryAdButBanners() {
		start(INIT + "revmob.load('banner', 'b') revmob.load('interstitial', 'i')");
		// CoronaActivity sends onResumed only after a pause, so both calls are needed for the
		// resume to reach the plugin.
		activity.pause().resume();
		events();
		assertEquals("true false", lua("return tostring(revmob.isLoaded('b')) .. ' ' .. tostring(revmob.isLoaded('i'))"));
		lua("revmob.load('interstitial', 'i')");
		assertEquals(asList("loaded interstitial i"), events());
	}

	@Test
	public void exitFreesTheListenerAndDropsTheSdksLaterAnswers() {
		start(INIT);
		// The one reference is the Lua listener kept by init.
		assertEquals(1, runtime.getLuaState().refs.size());
		// Called without an idle, so the banner's loaded answer is still queued when the activity
		// is destroyed. The idle after destroy delivers it late, and no reference may remain
		// afterwards.
		runtime.getLuaState().globals().load("revmob.load('banner', 'b')").call();
		activity.pause().stop().destroy();
		activity = null;
		idle();
		assertEquals(emptyList(), new ArrayList<Object>(runtime.getLuaState().refs.values()));
	}

	@Test
	public void reportsRequestsAndImpressionsToTheBeaconThatTheSettingGives() throws Exception {
		BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
		// Port 0 takes any free port. Each request body is queued as one line.
		HttpServer server = BeaconServer.start(0, reports::add);
		try {
			// This load runs before the property is set, and CoronaBeacon sends nothing without
			// it, so 'unset' never reaches the server.
			start(INIT + "revmob.load('interstitial', 'unset')");
			System.setProperty("corona.beacon.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			lua("revmob.load('interstitial', 'i')");
			lua("revmob.show('i')");
			Set<String> got = new HashSet<String>();
			// Each report is sent on its own thread, so they arrive in no fixed order, hence the
			// set. The loop ends once no report comes for two seconds.
			for (String report; (report = reports.poll(2, TimeUnit.SECONDS)) != null; ) {
				JSONObject json = new JSONObject(report);
				got.add(json.getString("eventType") + " " + json.getString("placementId") + " " + json.getString("pluginName"));
			}
			assertEquals(new HashSet<String>(asList("request i plugin.revmob", "impression i plugin.revmob")), got);
		} finally {
			// Clears the setting so that later tests send no reports.
			System.clearProperty("corona.beacon.url");
			server.stop(0);
		}
	}
}
