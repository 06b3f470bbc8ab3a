/*
 * Turns next, previous and play/pause requests into intents for a music player, chosen by the
 * player package stored in the settings. When that package matches one of the four built-in
 * players, each command starts the matching command action on all four built-in service components
 * in turn. Otherwise, or if any of those starts throws, it falls back to a down/up pair of
 * media-button key events. That pair goes to the specific package and class in the settings when
 * both are set, and otherwise goes out as ordered broadcasts to any receiver. Settings are read
 * again on every command, so a change applies without rebuilding the controller.
 */
package com.fenredex.android.tactileplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * This class provides the ability to select different methods of controlling
 * the media player. Different media players handle the media intents differently
 * so the most consistent are used according to the type of media player.
 */
public class MediaIntentController {
	// Stock Player
	public static final String STOCK_SERVICE_PACKAGE = "com.android.music";
	public static final String STOCK_SERVICE_CLASS = "com.android.music.MediaPlaybackService";
	public static final String STOCK_NEXT_ACTION = "com.android.music.musicservicecommand.next";
	public static final String STOCK_PREV_ACTION = "com.android.music.musicservicecommand.previous";
	public static final String STOCK_TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";
	
	// SAMSUNG INTERNAL Player
	public static final String SAMSUNG_INT_SERVICE_PACKAGE = "com.android.music";
	/**
	 * Same package and the same three action strings as the stock entry; only the service class
	 * differs, so these two components are told apart by class alone.
	 */
	public static final String SAMSUNG_INT_SERVICE_CLASS = "com.android.music.player.service.CorePlayerService";
	public static final String SAMSUNG_INT_NEXT_ACTION = "com.android.music.musicservicecommand.next";
	public static final String SAMSUNG_INT_PREV_ACTION = "com.android.music.musicservicecommand.previous";
	public static final String SAMSUNG_INT_TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";
	
	// SAMSUNG CUSTOM Player
	public static final String SAMSUNG_CUST_SERVICE_PACKAGE = "com.sec.android.app.music";
	public static final String SAMSUNG_CUST_SERVICE_CLASS = "com.sec.android.app.music.player.service.CorePlayerService";
	public static final String SAMSUNG_CUST_NEXT_ACTION = "com.sec.android.app.music.musicservicecommand.next";
	public static final String SAMSUNG_CUST_PREV_ACTION = "com.sec.android.app.music.musicservicecommand.previous";
	public static final String SAMSUNG_CUST_TOGGLEPAUSE_ACTION = "com.sec.android.app.music.musicservicecommand.togglepause";
	
	// HTC Player
	public static final String HTC_SERVICE_PACKAGE = "com.htc.music";
	public static final String HTC_SERVICE_CLASS = "com.htc.music.MediaPlaybackService";
	public static final String HTC_NEXT_ACTION = "com.htc.music.musicservicecommand.next";
	public static final String HTC_PREV_ACTION = "com.htc.music.musicservicecommand.previous";
	public static final String HTC_TOGGLEPAUSE_ACTION = "com.htc.music.musicservicecommand.togglepause";
	
	/**
	 * Context for every startService and broadcast call, and also the context handed to the
	 * settings object.
	 */
	private final TactilePlayerService tpService;
	private final TactilePlayerSettings settings;
	
	/**
	 * Each component is built once in the constructor from its fixed package/class pair and reused
	 * for every command intent.
	 */
	private final ComponentName stockComp;
	private final ComponentName samIntComp;
	private final ComponentName samCustComp;
	private final ComponentName htcComp;
	
	/**
	 * Constructor
	 * @param tpService the tpService this controller is being passed from
	 */
	public MediaIntentController(TactilePlayerService tpService) {
		this.tpService = tpService;
		// The controller keeps no copy of the chosen player; it asks this settings object on each
		// command.
		this.settings = new TactilePlayerSettings(tpService);
		
		stockComp = new ComponentName(STOCK_SERVICE_PACKAGE, STOCK_SERVICE_CLASS);
		samIntComp = new ComponentName(SAMSUNG_INT_SERVICE_PACKAGE, SAMSUNG_INT_SERVICE_CLASS);
		samCustComp = new ComponentName(SAMSUNG_CUST_SERVICE_PACKAGE, SAMSUNG_CUST_SERVICE_CLASS);
		htcComp = new ComponentName(HTC_SERVICE_PACKAGE, HTC_SERVICE_CLASS);
	}

	public void next() {
		TactilePlayerSettings.log("Next");
		
		// The equals checks below need a non-null package; a null would throw before any intent is
		// sent.
		final String selectedPackage = settings.getSpecificPlayerPackage();
		
		if ((selectedPackage.equals(STOCK_SERVICE_PACKAGE)) ||
		    (selectedPackage.equals(SAMSUNG_INT_SERVICE_PACKAGE)) ||
		    (selectedPackage.equals(SAMSUNG_CUST_SERVICE_PACKAGE)) ||
		    (selectedPackage.equals(HTC_SERVICE_PACKAGE))) {
			
			// Every built-in component gets the command, not just the selected one. startService
			// on a service that is not installed returns without throwing, so the chain goes on.
			// Any exception skips the remaining calls and runs the media-button path, and the
			// earlier calls have already been sent.
			try {
				stockNext();
				samIntNext();
				samCustNext();
				htcNext();
			}
			catch (Exception e) {
				mediaButtonNext();
			}
		}
		// Any other media player is controlled through media button intents
		else { mediaButtonNext(); }
	}
	
	/**
	 * Same branching as next(), using the previous-track actions and KEYCODE_MEDIA_PREVIOUS.
	 */
	public void prev() {
		TactilePlayerSettings.log("Prev");
		
		final String selectedPackage = settings.getSpecificPlayerPackage();
	
		if ((selectedPackage.equals(STOCK_SERVICE_PACKAGE)) ||
			(selectedPackage.equals(SAMSUNG_INT_SERVICE_PACKAGE)) ||
			(selectedPackage.equals(SAMSUNG_CUST_SERVICE_PACKAGE)) ||
			(selectedPackage.equals(HTC_SERVICE_PACKAGE))) {
				
			try {
				stockPrev();
				samIntPrev();
				samCustPrev();
				htcPrev();
			}
			catch (Exception e) {
				mediaButtonPrev();
			}
		}
		else { mediaButtonPrev(); }
	}
	
	/**
	 * Same branching as next(), using the toggle-pause actions and KEYCODE_MEDIA_PLAY_PAUSE.
	 */
	public void togglePausePlay() {
		TactilePlayerSettings.log("Toggle");
		
		final String selectedPackage = settings.getSpecificPlayerPackage();
	
		if ((selectedPackage.equals(STOCK_SERVICE_PACKAGE)) ||
				(selectedPackage.equals(SAMSUNG_INT_SERVICE_PACKAGE)) ||
				(selectedPackage.equals(SAMSUNG_CUST_SERVICE_PACKAGE)) ||
				(selectedPackage.equals(HTC_SERVICE_PACKAGE))) {
					
			try {
				stockToggle();
				samIntToggle();
				samCustToggle();
				htcToggle();
			}
			catch (Exception e) {
				mediaButtonToggle();
			}
		}
		else { mediaButtonToggle(); }
	}
	
	/**
	 * Nothing to release: the controller holds only final references and registers nothing.
	 */
	public void destroy() {
	}
	
	/**
	 * Builds a full press and release of one key. The down event is dated one millisecond earlier:
	 * an uptime of 50000 gives a down event at 49999, and an up event whose downTime is 49999 and
	 * eventTime is 50000.
	 */
	private Intent[] buildMediaKeyIntents (final int keyCode) {
        long eventtime = SystemClock.uptimeMillis();
        long downtime = eventtime - 1;
        
        // Both intents get the same explicit component when one is configured; otherwise they stay
        // implicit and reach every matching receiver.
        ComponentName comp = loadOtherComponent();
        
        Intent downIntent;
        Intent upIntent;
        
        final KeyEvent downEvent = new KeyEvent(downtime, downtime,
            KeyEvent.ACTION_DOWN, keyCode, 0);
        downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
        if(comp != null)
        	downIntent.setComponent(comp);
        final KeyEvent upEvent = new KeyEvent(downtime, eventtime,
            KeyEvent.ACTION_UP, keyCode, 0);
        upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
        if(comp != null)
        	upIntent.setComponent(comp);
        
        return new Intent[] { downIntent, upIntent };
	}
	
	/**
	 * Returns a component only when the package and the class both differ from their "none set"
	 * values. Any exception from the ComponentName constructor is swallowed and leaves null, which
	 * callers treat as "no specific player".
	 */
	private ComponentName loadOtherComponent () {
		final String playerPackage = settings.getSpecificPlayerPackage();
		final String playerClass = settings.getSpecificPlayerClass();
		
		ComponentName comp = null;
		if(!playerPackage.equals(TactilePlayerSettings.NO_SPECIFIC_PACKAGE_NAME_SET) &&
				!playerClass.equals(TactilePlayerSettings.NO_SPECIFIC_CLASS_NAME_SET)) {
			try {
				comp = new ComponentName(playerPackage, playerClass);
			} catch (Exception e) {
			}
		}
		return comp;
	}

	private void mediaButtonNext () {
		TactilePlayerSettings.log("MB Next");
		
		final Intent[] nextIntents = buildMediaKeyIntents(KeyEvent.KEYCODE_MEDIA_NEXT);
		
		// The settings are read again here, after the intents were built. A null result picks
		// ordered broadcasts of the implicit pair, and a component picks plain broadcasts. Down is
		// always sent before up.
		if(loadOtherComponent() == null) {
			// Ordered delivery hands the intent to receivers one at a time by priority; the null
			// argument means receivers need no permission.
			tpService.sendOrderedBroadcast(nextIntents[0], null);
			tpService.sendOrderedBroadcast(nextIntents[1], null);
		}
		else {
			tpService.sendBroadcast(nextIntents[0]);
			tpService.sendBroadcast(nextIntents[1]);
		}
	}

	private void mediaButtonPrev () {
		TactilePlayerSettings.log("MB Prev");
		
		final Intent[] prevIntents = buildMediaKeyIntents(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		
		// Same choice between ordered and plain broadcasts as mediaButtonNext.
		if(loadOtherComponent() == null) {
			tpService.sendOrderedBroadcast(prevIntents[0], null);
			tpService.sendOrderedBroadcast(prevIntents[1], null);
		}
		else {
			tpService.sendBroadcast(prevIntents[0]);
			tpService.sendBroadcast(prevIntents[1]);
		}
	}
	
	private void mediaButtonToggle () {
		TactilePlayerSettings.log("MB Toggle");
		
		final Intent[] toggleIntents= buildMediaKeyIntents(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		
		// Same choice between ordered and plain broadcasts as mediaButtonNext.
		if(loadOtherComponent() == null) {
			tpService.sendOrderedBroadcast(toggleIntents[0], null);
			tpService.sendOrderedBroadcast(toggleIntents[1], null);
		}
		else {
			tpService.sendBroadcast(toggleIntents[0]);
			tpService.sendBroadcast(toggleIntents[1]);
		}
	}
	
	/**
	 * Explicit service intent: the command travels as the action string to the fixed component and
	 * is started with startService, not broadcast. The other eleven helpers below follow this
	 * pattern with their own action and component.
	 */
	private void stockNext () {
		final Intent stockNext = new Intent(STOCK_NEXT_ACTION);
		stockNext.setComponent(stockComp);
		tpService.startService(stockNext);
	}
	
	private void stockPrev () {
		final Intent stockPrev = new Intent(STOCK_PREV_ACTION);
		stockPrev.setComponent(stockComp);
		tpService.startService(stockPrev);
	}
	
	private void stockToggle () {
		final Intent stockToggle = new Intent(STOCK_TOGGLEPAUSE_ACTION);
		stockToggle.setComponent(stockComp);
		tpService.startService(stockToggle);
	}
	
	private void samIntNext () {
		final Intent samIntNext = new Intent(SAMSUNG_INT_NEXT_ACTION);
		samIntNext.setComponent(samIntComp);
		tpService.startService(samIntNext);
	}
	
	private void samIntPrev () {
		final Intent samIntPrev = new Intent(SAMSUNG_INT_PREV_ACTION);
		samIntPrev.setComponent(samIntComp);
		tpService.startService(samIntPrev);
	}
	
	private void samIntToggle () {
		final Intent samIntToggle = new Intent(SAMSUNG_INT_TOGGLEPAUSE_ACTION);
		samIntToggle.setComponent(samIntComp);
		tpService.startService(samIntToggle);
	}
	
	private void samCustNext () {
		final Intent samCustNext = new Intent(SAMSUNG_CUST_NEXT_ACTION);
		samCustNext.setComponent(samCustComp);
		tpService.startService(samCustNext);
	}
	
	private void samCustPrev () {
		final Intent samCustPrev = new Intent(SAMSUNG_CUST_PREV_ACTION);
		samCustPrev.setComponent(samCustComp);
		tpService.startService(samCustPrev);
	}
	
	private void samCustToggle () {
		final Intent samCustToggle = new Intent(SAMSUNG_CUST_TOGGLEPAUSE_ACTION);
		samCustToggle.setComponent(samCustComp);
		tpService.startService(samCustToggle);
	}
	
	private void htcNext () {
		final Intent htcNext = new Intent(HTC_NEXT_ACTION);
		htcNext.setComponent(htcComp);
		tpService.startService(htcNext);
	}
	
	private void htcPrev () {
		final Intent htcPrev = new Intent(HTC_PREV_ACTION);
		htcPrev.setComponent(htcComp);
		tpService.startService(htcPrev);
	}
	
	private void htcToggle () {
		final Intent htcToggle = new Intent(HTC_TOGGLEPAUSE_ACTION);
		htcToggle.setComponent(htcComp);
		tpService.startService(htcToggle);
	}
}
