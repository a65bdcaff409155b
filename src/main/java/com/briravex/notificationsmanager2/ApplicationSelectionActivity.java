/*
 * Lets the user pick one installed application and returns its package name to the caller as a
 * result extra. On each resume a background loader fills a shared static cache of installed apps
 * sorted by label, wraps each entry in a list item and hands the items to the adapter. A load
 * starts only when the adapter is empty and no other load is pending. While resumed, a broadcast
 * receiver keeps the set of packages with active notifications current. Each item's visibility is
 * computed from two filter flags and that set, and the options menu is rebuilt after every change
 * so it follows the selection and loading state.
 */
package com.briravex.notificationsmanager2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationSelectionActivity extends AppCompatActivity {
	/**
	 * Preference key under which the system-apps filter persists across launches; the
	 * active-notifications filter lives only in memory and starts true on every creation.
	 */
	private final static String SHOW_SYSTEM_APPS_KEY = "show-system-apps";
	/**
	 * One extra key serves three uses: the initial selection in the starting intent, the saved
	 * instance state, and the result intent.
	 */
	public static final String EXTRA_SELECTED_APP = "selected-app";
	
	/**
	 * Cache shared by every instance of this screen. It is filled once by the loader and emptied
	 * only by clear(), which the rule editor calls when it closes, or a cancelled load. Later loads
	 * reuse it without asking the package manager again.
	 */
	private static List<ApplicationInfo> iApplicationsInfo = new ArrayList<ApplicationInfo>();
	
	/**
	 * Package name of the chosen app; while it is null or empty the save item stays hidden.
	 */
	private String iSelectedApp;
	private boolean iShowSystemApps;
	private boolean iShowAppsWithNoActiveNotifications = true;
	/**
	 * Only the receiver writes this set; while it is empty the active-notifications filter item is
	 * hidden.
	 */
	private List<String> iAppsWithActiveNotifications = new ArrayList<String>();
	private ActivityBroadcastReceiver iReceiver;
	private EnhancedArrayAdapter iAdapter;
	/**
	 * Non-null from the start of a load until onEnded runs; loadInstalledApps checks it so that
	 * two loads never run at once.
	 */
	private ApplicationsLoader iApplicationsLoader = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		iReceiver = new ActivityBroadcastReceiver(this);
		
		// Saved state takes priority over the intent, so a selection made before a configuration
		// change is kept.
		iSelectedApp = (savedInstanceState != null) ? savedInstanceState.getString(EXTRA_SELECTED_APP) : getIntent().getStringExtra(EXTRA_SELECTED_APP);
		iShowSystemApps = ApplicationPreferences.getBoolean(SHOW_SYSTEM_APPS_KEY, false);
		iAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.application_list_item });
		
		setContentView(R.layout.application_selection_activity);
		((ListView) findViewById(android.R.id.list)).setAdapter(iAdapter);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.secondary));
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorUtilities.getColorFromResource(this, R.color.secondary)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		LogUtilities.show(this, "Class created");
		// Default result, so leaving through back or up without pressing save reports
		// cancellation.
		this.setResult(RESULT_CANCELED);

		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
	
	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		super.onDestroy();
		LogUtilities.show(ApplicationSelectionActivity.this, "Class destroyed");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_SELECTED_APP, iSelectedApp);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
		iReceiver.enable();
		loadInstalledApps();
	}
	
	@Override
	protected void onPause() {
		iReceiver.disable();
		// Cancelling the loader leads to onCancelled, which hides the progress dialog and clears
		// iApplicationsLoader, so the next onResume can start a new load, or onCancelled itself
		// when the resume came first.
		if (iApplicationsLoader != null) iApplicationsLoader.cancel(true);
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// An empty adapter is treated as still loading, so the filter and save items stay hidden
		// until the loaded items reach the adapter.
		boolean loading = iAdapter.getAllItems().size() == 0;
		getMenuInflater().inflate(R.menu.application_selection_activity, menu);
		// Save needs a non-empty selection; for example, a starting intent without the extra
		// leaves save hidden until a row is tapped.
		menu.findItem(R.id.save).setVisible(! loading && iSelectedApp != null && ! iSelectedApp.isEmpty());
		menu.findItem(R.id.show_or_hide_system_apps).setVisible(! loading);
		menu.findItem(R.id.show_or_hide_system_apps).setChecked(iShowSystemApps);
		menu.findItem(R.id.show_apps_with_no_active_notifications).setVisible(! loading && ! iAppsWithActiveNotifications.isEmpty());
		menu.findItem(R.id.show_apps_with_no_active_notifications).setChecked(iShowAppsWithNoActiveNotifications);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.show_or_hide_system_apps) {
			iShowSystemApps = ! iShowSystemApps;
			ApplicationPreferences.putBoolean(SHOW_SYSTEM_APPS_KEY, iShowSystemApps);
			// Items are not rebuilt; each item's isVisible reads the flag again when the list is
			// redrawn.
			iAdapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		} else if (item.getItemId() == R.id.show_apps_with_no_active_notifications) {
			iShowAppsWithNoActiveNotifications = ! iShowAppsWithNoActiveNotifications;
			iAdapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		} else if (item.getItemId() == R.id.save) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_APP, iSelectedApp));
			finish();
		}
		return true;
	}
	
	private void loadInstalledApps() {
		// An empty adapter means no items have been posted yet, and a null loader means none is
		// running; both must hold before a new load starts.
		if (iAdapter.isEmpty() && (iApplicationsLoader == null)) {
			iApplicationsLoader = new ApplicationsLoader();
			AsyncTaskUtilities.execute(iApplicationsLoader);
		}
	}

	/**
	 * Emptying the shared cache makes the next load ask the package manager again.
	 */
	public static void clear() {
		iApplicationsInfo.clear();
	}

	public Activity getActivity() {
		return this;
	}
	
	/**
	 * Label and icon are looked up lazily and then kept, so each item queries the package manager
	 * at most once for each.
	 */
	private class ApplicationListItem extends EnhancedListItem implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		private final ApplicationInfo iApplicationInfo;
		private final boolean iSystemApp;
		private String iLabel;
		private Drawable iIcon;
		
		ApplicationListItem(EnhancedArrayAdapter adapter, ApplicationInfo info) {
			super(adapter);
			iApplicationInfo = info;
			iSystemApp = (iApplicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
			iLabel = null;
			iIcon = null;
		}
		
		public String getPackageName() {
			return iApplicationInfo.packageName;
		}
		
		public String getLabel() {
			if (iLabel == null) iLabel = PackageManagerUtilities.getApplicationLabel(getBaseContext(), iApplicationInfo, iApplicationInfo.packageName);
			return iLabel;
		}
		
		public Drawable getIcon() {
			if (iIcon == null) iIcon = PackageManagerUtilities.getApplicationIcon(getBaseContext(), iApplicationInfo);
			return iIcon;
		}
		
		@Override
		public boolean isVisible() {
			// The selected app stays visible whatever the filters say, so the checked row can't be
			// hidden; otherwise, with both filters on, a system app is hidden even when it has
			// active notifications, and a user app shows only if it has some.
			if (getPackageName().equals(iSelectedApp)) return true;
			if (! iShowSystemApps && iSystemApp) return false;
			return iShowAppsWithNoActiveNotifications || iAppsWithActiveNotifications.contains(getPackageName());
		}
		
		@Override
		public void initializeView(Context context, View view, int position) {
			String label = getLabel();
			((TextView) view.findViewById(R.id.app_name)).setText(label);
			((TextView) view.findViewById(R.id.package_name)).setText(getPackageName());
			// The package line is hidden when the label equals the package name, so the same text
			// is not shown twice.
			view.findViewById(R.id.package_name).setVisibility(getPackageName().equals(label)?View.GONE:View.VISIBLE);
			view.findViewById(R.id.has_active_notifications).setVisibility((iAppsWithActiveNotifications.contains(getPackageName()))?View.VISIBLE:View.GONE);
			
			Drawable icon = getIcon();
			// Apps without a loadable icon get the default app icon.
			if (icon == null) ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.sym_def_app_icon);
			else ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(icon);
			((RadioButton) view.findViewById(R.id.check)).setChecked(getPackageName().equals(iSelectedApp));
			((RadioButton) view.findViewById(R.id.check)).setOnCheckedChangeListener(this);
			
			view.setOnClickListener(this);
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only touch-driven changes count; the programmatic setChecked during binding is
			// ignored, so redrawing a recycled row never changes the selection.
			if (buttonView.isPressed()) onClick(buttonView);
		}
		
		@Override
		public void onClick(View v) {
			// Setting the single shared field and redrawing leaves exactly one radio button
			// checked; rebuilding the menu reveals save.
			iSelectedApp = getPackageName();
			notifyDataSetChanged();
			invalidateOptionsMenu();
		}

		@Override
		public int getLayout() {
			return R.layout.application_list_item;
		}
	}
	
	private class ApplicationsLoader extends AsyncTask<Void, Void, List<ApplicationListItem>> {
		@Override
		protected void onPreExecute() {
			ProgressDialogViewer.show(getActivity());
		}

		private void loadInstalledApplications() {
			// An earlier load may have filled the cache, and the package manager is then skipped.
			if (iApplicationsInfo.isEmpty()) {
				try {
					String packageName = getBaseContext().getPackageName();
					List<PackageInfo> infos = getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
					if (infos != null) {
						for (PackageInfo info : infos) {
							if (isCancelled()) {
								// The structure must be empty
								iApplicationsInfo.clear();
								return ;
							}
							// Entries without application info or package name are skipped, as is
							// this app's own package.
							if ((info.applicationInfo == null) || (info.applicationInfo.packageName == null) || (info.applicationInfo.packageName.isEmpty()) || (info.applicationInfo.packageName.equals(packageName))) continue;
							iApplicationsInfo.add(info.applicationInfo);
						}
						// The comparator looks up both labels on every comparison, so sorting runs
						// here on the background thread.
						Collections.sort(iApplicationsInfo, new ApplicationsComparator());
					}
				} catch (Exception e) {
					LogUtilities.show(ApplicationsLoader.this, e);
				}
			}
		}
		
		private class ApplicationsComparator implements Comparator<ApplicationInfo> {
			@Override
			public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
				// Case is ignored, so "camera" sorts before "Clock".
				return PackageManagerUtilities.getApplicationLabel(getBaseContext(), lhs, lhs.packageName).compareToIgnoreCase(PackageManagerUtilities.getApplicationLabel(getBaseContext(), rhs, rhs.packageName));
			}
		}
		
		@Override
		protected List<ApplicationListItem> doInBackground(Void... params) {
			loadInstalledApplications();
			if (! isCancelled()) {
				List<ApplicationListItem> list = new ArrayList<ApplicationListItem>();
				for (ApplicationInfo info : iApplicationsInfo) {
					// A cancelled task gets onCancelled instead of onPostExecute, so this null is
					// never displayed.
					if (isCancelled()) return null;
					list.add(new ApplicationListItem(iAdapter, info));
				}
				return list;
			}
			return null;
		}

		/**
		 * Shared ending for both the posted and the cancelled path, so the dialog is always hidden
		 * and a new load becomes possible.
		 */
		private void onEnded() {
			ProgressDialogViewer.hide(getActivity());
			iApplicationsLoader = null;
		}
		
		@Override
		protected void onPostExecute(List<ApplicationListItem> list) {
			if (! isCancelled()) {
				TextView text = (TextView) findViewById(R.id.empty_view);
				// An empty list means the installed packages could not be read; otherwise an empty
				// view can only come from the filters.
				text.setText((list.isEmpty())?R.string.cant_retrieve_installed_apps_list:R.string.apps_list_is_empty_after_apply_current_filter_settings);
				((ListView) findViewById(android.R.id.list)).setEmptyView(text);
				iAdapter.reload(list);
				invalidateOptionsMenu();
				onEnded();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			onEnded();
			// A resume that came before this cancelled load ended started none, so it starts now.
			if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) loadInstalledApps();
		}
	}
	
	private class ActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		ActivityBroadcastReceiver(Context context) {
			super(context);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event %s", action));
			// Other actions are only logged.
			if (MainService.ACTION_APPS_WITH_ACTIVE_NOTIFICATIONS.equals(action)) {
				// Cleared first, so a broadcast with a missing or empty list leaves no app marked
				// as active.
				iAppsWithActiveNotifications.clear();
				if (intent.hasExtra("apps-list")) {
					List<String> apps = intent.getStringArrayListExtra("apps-list");
					if ((apps != null) && ! apps.isEmpty()) iAppsWithActiveNotifications.addAll(apps);
				}
				iAdapter.notifyDataSetChanged();
				invalidateOptionsMenu();
			}
		}
		
		public void enable() {
			enable(new String[] { MainService.ACTION_APPS_WITH_ACTIVE_NOTIFICATIONS });
			// The request is sent after registration so the reply arrives while the receiver
			// listens.
			MainService.askForAppsWithActiveNotifications(getBaseContext());
		}
	}
}
