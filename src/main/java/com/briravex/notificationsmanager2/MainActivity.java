/*
 * Main screen that lists the stored notification rules and holds the on/off switch for the
 * monitoring service. onCreate wires the switch, the list adapter, the floating add-rule button
 * with its two rule-type options, and the ads. onResume runs initialize, which enables the
 * broadcast receiver, may show a reminder once per activity instance, and reloads the rules sorted
 * by priority. Each row is a RuleDataListItem that opens the rule editor on tap and a context menu
 * on long press or from its options view; the menu actions act on iActiveRuleDataListItem, which
 * showContextMenu sets first. In the unpaid version new rules are capped, and both editor screens
 * open only from the interstitial ad's onAdClosed callback, with their results returning through
 * onActivityResult.
 */
package com.briravex.notificationsmanager2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ButtonWithOptions;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements AbsListView.OnScrollListener, 
	CompoundButton.OnCheckedChangeListener, ButtonWithOptions.OnButtonWithOptionsListener, Animation.AnimationListener {
    /**
     * Request codes let onActivityResult tell apart the permission screen, the rule editor and the
     * preferences screen; any other code goes to Main.
     */
    private static final int AUTH_NOTIFICATIONS_LISTENER_REQUEST_CODE = 103;
    
    private static final int RULE_PREFERENCES_ACTIVITY_REQUEST_CODE = 101;
    private static final int PREFERENCES_ACTIVITY_REQUEST_CODE = 102;
    
    /**
     * Rule cap when hasPayedFor is false; addNewRule refuses once the list already holds this many
     * rules.
     */
    private static final int MAX_NUMBER_OF_RULES_SUPPORTED_AT_DEMO_VERSION = 1;
    
    /**
     * Mirror of the stored "service-enabled" preference; onCheckedChanged compares the switch
     * against it to decide whether anything changed.
     */
    private boolean iServiceEnabled;
    private MainActivityBroadcastReceiver iReceiver;
    private EnhancedArrayAdapter iAdapter;
    private ButtonWithOptions iAddRuleButton;
    private Animation iShowAddRuleButtonAnimation, iHideAddRuleButtonAnimation;
    /**
     * True while the hide animation has run, so scroll callbacks start each animation only once
     * per scroll or idle transition.
     */
    private boolean iAddRuleButtonHidden = false;
    /**
     * Row whose context menu is open; onCreateContextMenu and onContextItemSelected read it, so
     * showContextMenu must set it before opening the menu.
     */
    private RuleDataListItem iActiveRuleDataListItem = null;
    /**
     * Per-instance flags so each reminder dialog shows at most once while this activity lives,
     * even though initialize runs on every resume.
     */
    private boolean iServiceNotEnabledAdvertisementDisplayed = false;
    private boolean iPermissionNotGrantedAdvertisementDisplayed = false;
    /**
     * True while the rule-type options are shown; onCreateOptionsMenu then inflates nothing, so
     * the action bar has no menu items.
     */
    private boolean iAddNewRuleSelectorVisible = false;
    /**
     * Kept so the receiver can pass the same listener again when the pro-version state changes.
     */
    private AdLoadedListener iAdLoadedListener;
    private InterstitialAd iInterstitialAd;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        iReceiver = new MainActivityBroadcastReceiver(this);
        iAdapter = new EnhancedArrayAdapter(this);
        ((Switch) findViewById(R.id.checkbox)).setOnCheckedChangeListener(this);
        // The switch starts inverted so the listener applies the stored state and its colors
        ((Switch) findViewById(R.id.checkbox)).setChecked(! (iServiceEnabled = ApplicationPreferences.getBoolean("service-enabled", false)));
        ((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
        ((ListView) findViewById(R.id.list)).setOnScrollListener(this);
        ((ListView) findViewById(R.id.list)).setEmptyView(findViewById(R.id.no_rules_defined));
		iAddRuleButton = new ButtonWithOptions(this, findViewById(R.id.add_rule_icon), findViewById(R.id.select_rule_type_layout),
				new View[] {findViewById(R.id.add_play_sound_rule), findViewById(R.id.add_delete_rule)}, findViewById(R.id.add_play_sound_rule), this);
        iShowAddRuleButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.show_add_rule_button);
        iShowAddRuleButtonAnimation.setAnimationListener(this);
        iHideAddRuleButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_add_rule_button);
        iHideAddRuleButtonAnimation.setAnimationListener(this);
        LogUtilities.show(this, "Class created");
        iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
        // If setChecked above did not change the switch state, no callback fired; this direct call
        // then syncs the switch and applies the colors. If the callback already ran, isChecked
        // equals iServiceEnabled and this call does nothing.
        onCheckedChanged((Switch) findViewById(R.id.checkbox), ((Switch) findViewById(R.id.checkbox)).isChecked());
        AdsUtilities.setAdsVisibility(this, iAdLoadedListener = new AdLoadedListener(this));
    }
    
    @Override
    protected void onDestroy() {
    	// Ads are released before super.onDestroy tears the activity down.
    	AdsUtilities.destroyAds(MainActivity.this);
        super.onDestroy();
        LogUtilities.show(this, "Class destroyed");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
        // Collapses the rule-type options on every return to the screen before initialize reloads
        // the list.
        iAddRuleButton.hide(true);
        initialize();
    }
    
    @Override
    protected void onPause() {
        // Pairs with iReceiver.enable in initialize, so the receiver only listens while the
        // activity is resumed.
        iReceiver.disable();
        AdsUtilities.pauseAds(this);
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        // Back first closes the open rule-type options and only leaves the screen when none are
        // showing.
        if (iAddRuleButton.isShowingOptions()) iAddRuleButton.hide(false);
        else super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (! iAddNewRuleSelectorVisible) {
            getMenuInflater().inflate(R.menu.main_activity, menu);
            // The buy entry is shown only when purchasing is possible and nothing has been paid;
            // the receiver rebuilds the menu when billing availability changes.
            menu.findItem(R.id.buy_it).setVisible(Main.getInstance().canBuyProVersion() && ! Main.getInstance().hasPayedFor());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.buy_it:
            Main.getInstance().buyProVersion(this);
            break;
        case R.id.preferences:
            showPreferences();
            break;
        }
        return true;
    }
    
    /**
     * The view is registered only long enough to open the menu, so it does not keep a context menu
     * for later long presses.
     */
    private void showContextMenu(RuleDataListItem item, View view) {
        iActiveRuleDataListItem = item;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }
    
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.rule_data, menu);
        menu.setHeaderTitle(R.string.options);
        menu.findItem(R.id.toggle_rule_state).setTitle(iActiveRuleDataListItem.isEnabled() ? R.string.disable_rule : R.string.enable_rule);
        int position = iAdapter.getItemPosition(iActiveRuleDataListItem);
        // The list is sorted by ascending priority value, so the first row cannot move up and the
        // last cannot move down.
        menu.findItem(R.id.increase_priority).setVisible(position > 0);
        menu.findItem(R.id.decrease_priority).setVisible(position < (iAdapter.getCount()-1));
        super.onCreateContextMenu(menu, view, menuInfo);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.increase_priority:
            iActiveRuleDataListItem.increasePriority();
            break;
        case R.id.decrease_priority:
            iActiveRuleDataListItem.decreasePriority();
            break;
        case R.id.toggle_rule_state:
            iActiveRuleDataListItem.toggleState();
            break;
        case R.id.delete_rule:
        	iActiveRuleDataListItem.delete();
            break;
        }
        return(true);
    }
    
    @Override public void onAnimationRepeat(Animation animation) {}
    public void onAnimationStart(Animation animation) {}
    
    @Override
    public void onAnimationEnd(Animation animation) {
	    // The same listener serves both animations; the show animation leaves the icon visible,
	    // and the hide animation leaves it GONE.
	    findViewById(R.id.add_rule_icon).setVisibility((iShowAddRuleButtonAnimation == animation) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scrolling hides the add button and returning to idle shows it again; clearAnimation
        // stops a running animation before the opposite one starts.
        if ((scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && ! iAddRuleButtonHidden) {
            View v = findViewById(R.id.add_rule_icon);
            v.clearAnimation();
            v.startAnimation(iHideAddRuleButtonAnimation);
            iAddRuleButtonHidden = true;
        } else if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && iAddRuleButtonHidden) {
            View v = findViewById(R.id.add_rule_icon);
            v.clearAnimation();
            v.startAnimation(iShowAddRuleButtonAnimation);
            iAddRuleButtonHidden = false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean enable) { 
        // Runs only when the switch differs from iServiceEnabled, so the nested callbacks from the
        // setChecked calls below find the states equal and return at once.
        if (enable != iServiceEnabled) {
            // Only a real press, or the simulated press from onActivityResult, may change the
            // service state; any other change is reverted to iServiceEnabled.
            if (checkBox.isPressed()) {
                boolean hasPermissions = MainService.hasPermissions(this);
                // Enabling without notification-listener access opens the permission screen and
                // unchecks the switch; iServiceEnabled stays false and the change is retried from
                // onActivityResult.
                if (enable && ! hasPermissions) {
                    if (enable) {
                        MainService.startAuthActivity(this, AUTH_NOTIFICATIONS_LISTENER_REQUEST_CODE);
                        checkBox.setChecked(false);
                    }
                } else {
                    // Stores the new state and then applies it to MainService, in that order.
                    ApplicationPreferences.putBoolean("service-enabled", iServiceEnabled = enable);
                    MainService.setServiceState(this);
                }
            } else checkBox.setChecked(iServiceEnabled);
            // Text and colors always follow iServiceEnabled, not the requested value, so a refused
            // enable still shows the off colors.
            checkBox.setText(iServiceEnabled ? R.string.monitorize_notifications_on : R.string.monitorize_notifications_off);
            // Secondary color when monitoring is on, red when off; the action bar, the three
            // add-rule circles and the status bar all use it.
            int colorID = ColorUtilities.getColorFromResource(this, iServiceEnabled ? R.color.secondary : R.color.red);
            checkBox.setBackgroundColor(colorID);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorID));
            findViewById(R.id.add_rule_icon).setBackgroundResource(
            		iServiceEnabled ? R.drawable.secondary_color_circle: R.drawable.red_color_circle);
            findViewById(R.id.add_play_sound_rule_icon).setBackgroundResource(
            		iServiceEnabled ? R.drawable.secondary_color_circle: R.drawable.red_color_circle);
            findViewById(R.id.add_delete_rule_icon).setBackgroundResource(
            		iServiceEnabled ? R.drawable.secondary_color_circle : R.drawable.red_color_circle);
            StatusBarUtilities.setColor(this, colorID);
        }
    }
	
	@Override
	public void onOptionClick(View option) {
		switch (option.getId()) {
		case R.id.add_play_sound_rule:
			iAddRuleButton.hide(false);
			addNewRule(ApplicationPreferences.RuleData.RULE_TYPE_PLAY_SOUND);
			break;
		case R.id.add_delete_rule:
			iAddRuleButton.hide(false);
			addNewRule(ApplicationPreferences.RuleData.RULE_TYPE_DELETE);
			break;
		}
	}

	@Override
	public void onOptionsVisibilityChanged(boolean visible) {
		// Shows the rule-type title while the options are open and rebuilds the menu so
		// onCreateOptionsMenu hides its items.
		setTitle((iAddNewRuleSelectorVisible = visible) ? R.string.rule_type : R.string.app_name);
		invalidateOptionsMenu();
	}
	
    private void addNewRule(final String type) {
        boolean canStart = true;
        // Example with the cap at 1: an empty list lets the first rule start, while one existing
        // rule gives count 1 >= 1 and shows the premium dialog instead.
        if (! Main.getInstance().hasPayedFor()) {
        	LogUtilities.show(this, String.format("%d monitorized apps of a maximum of %d", iAdapter.getCount(), MAX_NUMBER_OF_RULES_SUPPORTED_AT_DEMO_VERSION));
        	if (iAdapter.getCount() >= MAX_NUMBER_OF_RULES_SUPPORTED_AT_DEMO_VERSION) {
        		Main.getInstance().showPremiumFeatureDialog(this, getString(R.string.max_number_of_rules_reached_in_the_free_version,
        			getResources().getQuantityString(R.plurals.rules_count, MAX_NUMBER_OF_RULES_SUPPORTED_AT_DEMO_VERSION, MAX_NUMBER_OF_RULES_SUPPORTED_AT_DEMO_VERSION)), null);
        		canStart = false;
        	}
        }
        if (canStart) {
			LogUtilities.show(this, "Starting settings activity for a new monitorized app");
            startRuleDataPreferencesActivity(type);
        } else LogUtilities.show(this, "Can't monitorize a new app");
    }

    /**
     * data is either a rule-type String for a new rule or an existing RuleDataListItem whose
     * identifier is passed; any other type opens the editor with neither extra.
     */
    private void startRuleDataPreferencesActivity(final Object data) {
        // The editor opens only inside onAdClosed of the listener handed to showInterstitialAd.
        AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
			@Override
			public void onAdClosed() {
				Intent intent = new Intent(getBaseContext(), RulePreferencesActivity.class);
				if (data instanceof String) intent.putExtra("rule-type", (String) data);
				else if (data instanceof RuleDataListItem) intent.putExtra("identifier", ((RuleDataListItem) data).getRuleData().getIdentifier());
				startActivityForResult(intent, RULE_PREFERENCES_ACTIVITY_REQUEST_CODE);
			}
		});
    }
    
    private void showPreferences() {
    	AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
			@Override
			public void onAdClosed() {
				startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), PREFERENCES_ACTIVITY_REQUEST_CODE);
			}
		});
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A rule editor result that is not RESULT_OK matches neither test and is passed to
        // Main.onActivityResult.
        if ((requestCode == RULE_PREFERENCES_ACTIVITY_REQUEST_CODE) && (resultCode == RESULT_OK)) loadMonitorizedApps();
        else if ((requestCode == AUTH_NOTIFICATIONS_LISTENER_REQUEST_CODE) && MainService.hasPermissions(this)) {
            ((Switch) findViewById(R.id.checkbox)).setPressed(true);
            ((Switch) findViewById(R.id.checkbox)).setChecked(true);
        } else Main.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    
    private void loadMonitorizedApps() {
        // Rebuilds every row from storage, so row objects are discarded on each reload.
        List<RuleDataListItem> dataItems = new ArrayList<RuleDataListItem>();
        for (ApplicationPreferences.RuleData ruleData : ApplicationPreferences.RuleData.get()) dataItems.add(new RuleDataListItem(iAdapter, ruleData));
        // Collections.sort is stable, so rules with equal priority keep the order RuleData.get
        // returned.
        Collections.sort(dataItems, new RuleDataListItemsComparator());
        iAdapter.reload(dataItems);
    }
    
    private void initialize() {
        // Nothing is enabled or loaded unless Main.checkRunnable returns true; the list is filled
        // only once isRunnableChecked also holds.
        if (Main.getInstance().checkRunnable(this)) {
            iReceiver.enable();
            if (Main.getInstance().isRunnableChecked()) {
            	// At most one reminder per resume: the disabled-service reminder comes first, and
            	// the permission reminder can only show on a later resume.
            	if (! iServiceNotEnabledAdvertisementDisplayed && ! ApplicationPreferences.getBoolean("service-enabled", false)) {
    			ShowMessageDialog.show(this, getString(R.string.information), getString(R.string.remember_to_activate_application_message));
    			iServiceNotEnabledAdvertisementDisplayed = true;
            	} else if (! iPermissionNotGrantedAdvertisementDisplayed && ! MainService.hasPermissions(this)) {
        		ShowMessageDialog.show(this, getString(R.string.information), getString(R.string.remember_to_allow_permissions_message),
        				getString(R.string.authorize_now), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainService.startAuthActivity(MainActivity.this, AUTH_NOTIFICATIONS_LISTENER_REQUEST_CODE);
					}
				});
        		iPermissionNotGrantedAdvertisementDisplayed = true;
            	}
            	loadMonitorizedApps();
            }
        }
    }
    
    /**
     * Listens for the pro-version and billing-availability actions while enabled, refreshing ads
     * or the options menu.
     */
    private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
        public MainActivityBroadcastReceiver(Context context) {
            super(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtilities.show(this, "Received event " + action);
            if (action.equals(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED)) {
            	// Paying for the pro version can change whether ads should show, so their
            	// visibility is recomputed.
            	AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
            } else if (action.equals(InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED)) {
            	invalidateOptionsMenu();
            }
        }

        @Override
        protected void onEnabled() {
        	// Rebuilds the menu when listening starts, so the buy entry reflects the current
        	// billing state.
        	invalidateOptionsMenu();
        }
        
        public void enable() {
            super.enable(new String[] {InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED, InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED});
        }
    }
    
    /**
     * Orders rows by ascending priority value, so a smaller value appears higher in the list.
     */
    private class RuleDataListItemsComparator implements Comparator<RuleDataListItem> {
        @Override
        public int compare(RuleDataListItem item1, RuleDataListItem item2) {
            if (item1.getRuleData().getPriority() < item2.getRuleData().getPriority()) return -1;
            else if (item1.getRuleData().getPriority() == item2.getRuleData().getPriority()) return 0;
            return 1;
        }
    }
    
    /**
     * One list row bound to a stored rule; it handles its own taps and long presses and changes
     * the stored rule directly.
     */
    private class RuleDataListItem extends EnhancedListItem implements View.OnClickListener, View.OnLongClickListener {
    	private final ApplicationPreferences.RuleData iRuleData;
    	
    	RuleDataListItem(EnhancedArrayAdapter adapter, ApplicationPreferences.RuleData ruleData) {
    		super(adapter);
    		iRuleData = ruleData;
    	}

    	public ApplicationPreferences.RuleData getRuleData() { return iRuleData; }
    	public boolean isEnabled() { return iRuleData.isEnabled(); }
    	public void toggleState() {
            iRuleData.setEnabled(!iRuleData.isEnabled());
            // Saved before notifyDataSetChanged so the redrawn row and storage agree on the
            // enabled markers.
            iRuleData.save();
            iAdapter.notifyDataSetChanged();
    	}
    	
        private String getSearchForDescription() {
        	Set<String> types = iRuleData.getNotificationTypes();
        	List<ApplicationPreferences.RuleData.SearchedText> texts = iRuleData.getSearchedTexts();
        	String description;
        	// Selecting every notification type counts as any type; together with whether search
        	// texts exist this picks one of four descriptions.
        	if (types.size() == ApplicationPreferences.RuleData.NOTIFICATION_TYPES_VALUES.length) {
        		// A null or empty text list means the rule matches any text.
        		if ((texts == null) || (texts.isEmpty())) description = getString(R.string.search_for_all_in_any_notification);
        		else description = getResources().getQuantityString(R.plurals.number_of_searched_text_in_notifications_from_all_types, texts.size(), texts.size());
        	} else if ((texts != null) && (! texts.isEmpty())) 
                description = getResources().getQuantityString(R.plurals.number_of_searched_text_in_notifications_from_not_all_types, texts.size(), texts.size(),
                		StringUtilities.join(types, getString(R.string.strings_middle_separator), getString(R.string.strings_last_separator)));
        	else description = getString(R.string.search_for_all_in_not_any_notification,
                		StringUtilities.join(types, getString(R.string.strings_middle_separator), getString(R.string.strings_last_separator)));
            return description;
        }

        private String getPlaySoundRepeatsDescription() {
        	Resources resources = getResources();
        	// The interval in milliseconds is raised to at least one minute, then truncated to
        	// whole minutes: 150000 gives 2 and 30000 gives 1.
        	int minutes = (int) (Math.max(iRuleData.getRepeatsInterval(), 60000L) / 60000);
        	String minutesDescription = resources.getQuantityString(R.plurals.minutes_value, minutes, minutes);
        	String repeats;
        	int count = iRuleData.getRepeatsCount();
        	// A count of zero or less means the sound repeats until dismissed, and minutes selects
        	// that plural form.
        	if (count <= 0) repeats = resources.getQuantityString(R.plurals.play_a_sound_until_dismissed, minutes, minutesDescription);
        	else {
            	int id = R.plurals.play_a_sound_repeats_interval_other_and_repeats_count;
            	// A one-minute interval needs a separate plural resource, since the count quantity
            	// only covers the number of repeats.
            	if (minutes == 1) id = R.plurals.play_a_sound_repeats_interval_one_and_repeats_count;
            	repeats = resources.getQuantityString(id, count, minutesDescription, count);
        	}
        	return repeats;
        }
        
    	@Override
    	public void initializeView(Context context, View view, int position) {
    		Drawable icon = iRuleData.getIcon();
            ((TextView) view.findViewById(R.id.app_name)).setText(iRuleData.getLabel());
            // The label line is hidden when it is the package name itself, which is already shown
            // below.
            view.findViewById(R.id.app_name).setVisibility((iRuleData.getLabel().equals(iRuleData.getPackageName())) ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(R.id.package_name)).setText(iRuleData.getPackageName());
            if (icon != null) ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(icon);
            else ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.sym_def_app_icon);
            ((TextView) view.findViewById(R.id.search_for)).setText(getSearchForDescription());
            ((TextView) view.findViewById(R.id.action)).setText(ApplicationPreferences.RuleData.RULE_TYPE_PLAY_SOUND.equals(iRuleData.getType()) ? 
            	getPlaySoundRepeatsDescription() : getString(R.string.rule_type_delete));
            // Exactly one of the enabled and disabled markers is visible.
            view.findViewById(R.id.rule_is_enabled).setVisibility(iRuleData.isEnabled() ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.rule_is_disabled).setVisibility(iRuleData.isEnabled() ? View.GONE: View.VISIBLE);
            // Listeners are set on every bind so the views report to the item currently bound to
            // them.
            view.findViewById(R.id.show_options).setOnClickListener(this);
            view.findViewById(R.id.main_layout).setOnClickListener(this);
            view.findViewById(R.id.main_layout).setOnLongClickListener(this);
    	}

		@Override
		public void onClick(View view) {
			int viewID = view.getId();
			// Tapping the row edits this rule; the options view opens the same context menu as a
			// long press.
			if (viewID == R.id.main_layout) startRuleDataPreferencesActivity(this);
			else if (viewID == R.id.show_options) showContextMenu(this, view);
		}
		
		@Override
		public boolean onLongClick(View view) {
			int viewID = view.getId();
			if (viewID == R.id.main_layout) {
				showContextMenu(this, view);
				// Returning true consumes the long press, so no click and no editor start follow
				// it.
				return true;
			}
			return false;
		}

		@Override
		public int getLayout() {
			return R.layout.rule_data_list_item;
		}

		/**
		 * Asks for confirmation; only the positive button deletes the stored rule and removes this
		 * row, and the negative button's null listener just closes the dialog.
		 */
		public void delete() {
			ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.action_cannot_be_undone_confirmation));
            dialog.setTitle(R.string.warning);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					iRuleData.delete();
					iAdapter.remove(getItem());
				}
			});
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
            dialog.show();
		}

		/**
		 * Swaps the two stored priorities, saves both, and reloads so the list is re-sorted.
		 * Example: priorities 5 and 9 become 9 and 5, so the rows trade places. A null neighbour
		 * leaves everything unchanged.
		 */
		private void exchangePriorities(RuleDataListItem item) {
			if (item != null) {
		        long priority = item.getRuleData().getPriority();
		        item.getRuleData().setPriority(iRuleData.getPriority());
		        item.getRuleData().save();
		        iRuleData.setPriority(priority);
		        iRuleData.save();
		        loadMonitorizedApps();
			}
		}
		
		public void increasePriority() {
			// Moving up swaps with the row above, which has the smaller priority value; the menu
			// offers this only when position is above 0.
			exchangePriorities((RuleDataListItem) iAdapter.getItem(iAdapter.getItemPosition(this) - 1));
		}
		
		public void decreasePriority() {
			// Moving down swaps with the row below; the menu offers this only when a next row
			// exists.
			exchangePriorities((RuleDataListItem) iAdapter.getItem(iAdapter.getItemPosition(this) + 1));
		}
    }

    /**
     * Gives inner classes the activity itself, since this inside them names the inner object.
     */
    private MainActivity getActivity() { return this; }
}
