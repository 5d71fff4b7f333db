/*
 * Runs the app's main screen. It has an action bar with two drawer buttons, a left drawer of
 * people lists, a right drawer of account entries, and a bottom TabHost. Every tab and every
 * drawer row swaps a fragment into the tab content area. Tab changes go through one listener,
 * which creates each tab's fragment on first use and reuses it after that. The listener paints the
 * chosen tab pink and repaints the previously chosen one white, tracked through
 * previousSelectedTag. Drawer choices replace the fragment themselves and then switch to a hidden
 * fifth tab, whose branch of the listener only clears the tab highlighting. At startup it also
 * checks Google Play Services and starts a registration task when no usable GCM registration ID is
 * stored for the current version code.
 */
package com.dorbelio.amoresparaiso;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the drawer views, the cached fragments and the tab host in fields, so the listeners built
 * in onCreate and the selection methods work on the same instances.
 */
public class MainActivity extends SherlockFragmentActivity {
	
	/**
	 * Root drawer container; openDrawer, closeDrawer and isDrawerOpen are called on it with one of
	 * the two lists as the drawer to act on.
	 */
	private DrawerLayout drawlayout = null;
	/**
	 * Each list is both the content of a drawer and the handle that identifies that drawer in
	 * DrawerLayout calls.
	 */
	private ListView  listview_left = null;
	private ListView  listview_right = null;
	/**
	 * GCM registration ID read at startup. It is empty when none is stored or when the stored one
	 * was saved under a different version code.
	 */
	String regid;
	
	/*+++ variables for GCM +++*/
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Keys in the GCM preferences file: the ID itself, and the version code that was current when
	 * the ID was saved.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog so its result can be told apart from
	 * other results.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "GCMRelated";

	/**
	 * Assigned only when checkPlayServices succeeds; otherwise it stays null.
	 */
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	/*--- variables for GCM ---*/
	
	SherlockFragment candidatesFragment;
	/**
	 * Fragment fields start null. Each is created the first time its screen is chosen and then
	 * reused, so the activity holds one instance per screen for its whole life.
	 */
	SherlockFragment interlocutorsFragment;
	SherlockFragment travelersFragment;
	SherlockFragment settingsFragment;
	SherlockFragment profileFragment;
	SherlockFragment changeLanguageFragment;
	SherlockFragment messagesFragment;
	SherlockFragment notificationsFragment;
	SherlockFragment guestsFragment;
	SherlockFragment searchFragment;
	SherlockFragment likesFragment;
	
	/**
	 * Fragments reachable only from the left drawer.
	 */
	SherlockFragment friendsFragment;
	SherlockFragment favoritsFragment;
	SherlockFragment fansFragment;
	SherlockFragment recentFragment;
	SherlockFragment commentsFragment;
	
	
	/**
	 * Title view inside the custom action bar layout; setTitle writes here instead of to the
	 * activity title.
	 */
	TextView titleView;
	
	
	/**
	 * Tabs are added in the order tab1, tab2, tab3, tab5, tab6, so index 4 is the hidden tab6 that
	 * both drawer handlers select with setCurrentTab(4).
	 */
	public TabHost tabHost;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);

        ActionBar bar = getSupportActionBar();
        // Display density, used below to turn a 10dp margin into pixels.
        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        
        /* init drawlayout */
        drawlayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        listview_left = (ListView)findViewById(R.id.listview_drawer_left);
        listview_right = (ListView)findViewById(R.id.listview_drawer_right);

        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowCustomEnabled(true);
        
        // A null drawable means no shadow is drawn over the content by the start drawer.
        drawlayout.setDrawerShadow(null, GravityCompat.START);
        drawlayout.setBackgroundColor(Color.WHITE);
        
      // Labels appear in this order. selectItemLeft depends on that order after shifting the row
      // index by one.
      String[] people_menus = new String[] {getResources().getString(R.string.friends),
          									getResources().getString(R.string.favorits),
          									getResources().getString(R.string.fans),
											getResources().getString(R.string.recent),
											getResources().getString(R.string.interlocutors),
											getResources().getString(R.string.candidates)};
      
      int[] menus_icons = new int[] {R.drawable.friends,
							    		R.drawable.favorits,
							    		R.drawable.fans,
							    		R.drawable.recent,
							    		R.drawable.interlocutors,
							    		R.drawable.candidates,
							    		R.drawable.travelers};
      
      /* fill list with strings */
      ListAdapter menuadapter = new LeftMenuListAdapter(getApplicationContext(), people_menus, menus_icons);
      
      listview_left.setAdapter(menuadapter);
      
      // Row order matters: selectItemRight maps rows 0 to 3 to profile, language, settings and
      // logout.
      String[] people_menus_right = new String[] {getResources().getString(R.string.my_profile),
											        	getResources().getString(R.string.change_language),
											        	getResources().getString(R.string.settings),
											        	getResources().getString(R.string.exit)};
     
      ListAdapter menuadapter_right = new RightMenuListAdapter(getApplicationContext(), people_menus_right);
      
      listview_right.setAdapter(menuadapter_right);
      
      // Row clicks pass the zero-based row position straight to the matching select method.
      listview_left.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItemLeft(position);
        }
      });
      
      listview_right.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItemRight(position);
        }
      });
      
      LayoutInflater mInflater = getLayoutInflater();
      // Inflating against a throwaway LinearLayout with attachToRoot false gives the root view its
      // layout params without adding it to that parent.
      View mCustomView = mInflater.inflate(R.layout.custom_actionbar_main, new LinearLayout(this), false);
      
      TextView candidatesBadge = (TextView) mCustomView.findViewById(R.id.badge);
	  // The badge view is published through the application instance so code outside this activity
	  // can reach it.
	  APApplication.getInstance().candidatesBadge = candidatesBadge;
      
      bar.setCustomView(mCustomView);
      // setDisplayOptions replaces the whole flag set with DISPLAY_SHOW_CUSTOM alone, so the home,
      // up and title flags set earlier no longer apply.
      bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      
      titleView = (TextView) mCustomView.findViewById(R.id.n_title); 
      
      ImageButton candidatesButton = (ImageButton) mCustomView.findViewById(R.id.n_candidates_button);
      
      // Toggles the left drawer. It first closes the right drawer, so pressing this button never
      // leaves both drawers open.
      candidatesButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(drawlayout.isDrawerOpen(listview_right)){
				drawlayout.closeDrawer(listview_right);
			}
			
			if(drawlayout.isDrawerOpen(listview_left)){
				drawlayout.closeDrawer(listview_left);
			} else {
				drawlayout.openDrawer(listview_left);
			}
		}
      });
      
      ImageButton settingsButton = (ImageButton) mCustomView.findViewById(R.id.n_settings_button);
      
      // Mirror of the candidates button, acting on the right drawer instead.
      settingsButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(drawlayout.isDrawerOpen(listview_left)){
				drawlayout.closeDrawer(listview_left);
			}
			
			if(drawlayout.isDrawerOpen(listview_right)){
				drawlayout.closeDrawer(listview_right);
				
			} else {
				drawlayout.openDrawer(listview_right);
			}
		}
      });
      
      // Needs a TabHost with the framework tabhost id, plus its tabcontent container, inside
      // activity_main. setup() must run before any tab is added.
      tabHost = (TabHost)findViewById(android.R.id.tabhost);
      
      tabHost.setup();
      
      // Every tab change runs through here, whether from a tap or from setCurrentTab. The previous
      // tab's tag decides which indicator gets repainted white.
      tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		
		@Override
		public void onTabChanged(String tabId) {
			
			// the hidden "tab6" only clears the tab highlighting
			if(tabId.equalsIgnoreCase("tab6") && !previousSelectedTag.equalsIgnoreCase(tabId)){
				// Switching to tab6 from any other tab resets the four visible indicators and runs
				// no fragment transaction, so the fragment a drawer just placed stays on screen.
				desselectAllTabs();
				previousSelectedTag = tabId;
				return;
			}
			
			// A new transaction for each change; the chosen fragment replaces whatever currently
			// fills the tabcontent container.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			SherlockFragment f = null;
			
			// Tags map to indicator children by position: tab1 to 0, tab2 to 1, tab3 to 2 and tab5
			// to 3.
			if(tabId.equalsIgnoreCase("tab1")){
				
				if(messagesFragment == null){
					
					messagesFragment = new MessagingFragment();
				}
				
				f = messagesFragment;
				
				View v = tabHost.getTabWidget().getChildAt(0);
				
				ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
				TextView tv = (TextView) v.findViewById(R.id.tabTitle);
				
				tv.setTextColor(getResources().getColor(R.color.pink));
				iv.setImageDrawable(getResources().getDrawable(R.drawable.message_s));
				
				setTitle(getResources().getString(R.string.messages));
				
			} else if(tabId.equalsIgnoreCase("tab2")){
				
				if(notificationsFragment == null){
					notificationsFragment = new NotificationsFragment();
				}
				
				f = notificationsFragment;
				
				View v = tabHost.getTabWidget().getChildAt(1);
				
				ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
				TextView tv = (TextView) v.findViewById(R.id.tabTitle);
				
				tv.setTextColor(getResources().getColor(R.color.pink));
				iv.setImageDrawable(getResources().getDrawable(R.drawable.notification_s));
				
				setTitle(getResources().getString(R.string.notifications));
				
			} else if(tabId.equalsIgnoreCase("tab3")){
				
				if(guestsFragment == null){
					guestsFragment = new GuestsFragment();
				}
				
				f = guestsFragment;
				
				View v = tabHost.getTabWidget().getChildAt(2);
				
				ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
				TextView tv = (TextView) v.findViewById(R.id.tabTitle);
				
				tv.setTextColor(getResources().getColor(R.color.pink));
				iv.setImageDrawable(getResources().getDrawable(R.drawable.guests_s));
				
				setTitle(getResources().getString(R.string.guests));
				
			} else if(tabId.equalsIgnoreCase("tab5")){
				
				if(searchFragment == null){
					searchFragment = new SearchFragment();
				}
				
				f = searchFragment;
				
				// The search indicator has no title, so only its icon switches to the selected
				// drawable.
				View v = tabHost.getTabWidget().getChildAt(3);
			    ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
				
				iv.setImageDrawable(getResources().getDrawable(R.drawable.search_s));
				
				setTitle(getResources().getString(R.string.search));
				
			}
			
			ft.replace(android.R.id.tabcontent, f);
    		ft.commit();
    		
    		// INVALID_POSITION matches no row, so choosing a tab leaves no drawer entry checked.
    		listview_left.setItemChecked(ListView.INVALID_POSITION, true);
    		
    		listview_right.setItemChecked(ListView.INVALID_POSITION, true);
    		
    		// previousSelectedTag is null until the listener has run once, so nothing is repainted
    		// on the first change. For example, moving from tab2 to tab5 marks the search icon
    		// selected, then resets tab2's title to white and its icon to the plain notification
    		// drawable.
    		if(previousSelectedTag != null){
    			if(!previousSelectedTag.equalsIgnoreCase(tabId)){
    				if(previousSelectedTag.equalsIgnoreCase("tab1")){
    					
    					View v = tabHost.getTabWidget().getChildAt(0);
    					
    					ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
    					TextView tv = (TextView) v.findViewById(R.id.tabTitle);
    					tv.setTextColor(getResources().getColor(R.color.white));
    					iv.setImageDrawable(getResources().getDrawable(R.drawable.message));
    					
    				} else if(previousSelectedTag.equalsIgnoreCase("tab2")){
    					
    					View v = tabHost.getTabWidget().getChildAt(1);
    					
    					ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
    					TextView tv = (TextView) v.findViewById(R.id.tabTitle);
    					tv.setTextColor(getResources().getColor(R.color.white));
    					iv.setImageDrawable(getResources().getDrawable(R.drawable.notification));
    					
    				} else if(previousSelectedTag.equalsIgnoreCase("tab3")){
    					
    					View v = tabHost.getTabWidget().getChildAt(2);
    					
    					ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
    					TextView tv = (TextView) v.findViewById(R.id.tabTitle);
    					tv.setTextColor(getResources().getColor(R.color.white));
    					iv.setImageDrawable(getResources().getDrawable(R.drawable.guests));
    					
    				} else if(previousSelectedTag.equalsIgnoreCase("tab5")){
    					
    					View v = tabHost.getTabWidget().getChildAt(3);
    					
    					ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
    					iv.setImageDrawable(getResources().getDrawable(R.drawable.search));
    					
    				}
    			}
    		}
    		
    		// Recorded last, so the next change knows which indicator to reset.
    		previousSelectedTag = tabId;
		}
      });
      
		LocalActivityManager mLocalActivityManager = new LocalActivityManager(this, false);
		
		// dispatchCreate puts the local activity manager into the created state before the TabHost
		// receives it in setup.
		mLocalActivityManager.dispatchCreate(null);
		tabHost.setup(mLocalActivityManager);
	      
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        // Each tab inflates its own copy of tablayout. Because every copy uses the same child ids,
        // lookups are made on that copy's view.
        View view = inflater.inflate(R.layout.tablayout, null);
        
        ImageView messagesIcon = (ImageView) view.findViewById(R.id.tabIcon);
        TextView messagesTitle = (TextView) view.findViewById(R.id.tabTitle);
        messagesTitle.setText(getResources().getString(R.string.messages));
        // The first tab is styled as selected from the start, matching the messages fragment the
        // listener shows for tab1.
        messagesTitle.setTextColor(getResources().getColor(R.color.pink));
        messagesIcon.setImageDrawable(getResources().getDrawable(R.drawable.message_s));
        
        TextView messagesBadge = (TextView) view.findViewById(R.id.badge);
        
        // The badge starts as "0", so the check below hides it at startup.
        messagesBadge.setText("0");
        
        if(messagesBadge.getText().toString().equalsIgnoreCase("0")){
        	messagesBadge.setVisibility(View.GONE);
        }
        
        APApplication.getInstance().messagesBadge = messagesBadge;
        
        TabHost.TabSpec tab = tabHost.newTabSpec("tab1");
        tab.setIndicator(view);
        // Visible content comes from the fragments the listener swaps into tabcontent; each
        // factory only returns an empty TextView.
        tab.setContent(new TabHost.TabContentFactory() {
           public View createTabContent(String tag)
           {
        	   TextView tv = new TextView(MainActivity.this);
               return tv;
           }
        });
      
        // Adding the first tab to an empty TabHost makes it current, which fires the listener for
        // tab1 before the other tabs exist.
        tabHost.addTab(tab);
      
        view = inflater.inflate(R.layout.tablayout, null);
      
        ImageView notificationsIcon = (ImageView) view.findViewById(R.id.tabIcon);
        TextView notificationsTitle = (TextView) view.findViewById(R.id.tabTitle);
        notificationsTitle.setText(getResources().getString(R.string.notifications));
        notificationsIcon.setImageDrawable(getResources().getDrawable(R.drawable.notification));
        TextView notificationsBadge = (TextView) view.findViewById(R.id.badge);
        notificationsBadge.setText("0");
        
        if(notificationsBadge.getText().toString().equalsIgnoreCase("0")){
        	notificationsBadge.setVisibility(View.GONE);
        }
        
        APApplication.getInstance().notificationsBadge = notificationsBadge;
      
        tab = tabHost.newTabSpec("tab2");
        tab.setIndicator(view);
        tab.setContent(new TabHost.TabContentFactory() {
           public View createTabContent(String tag)
           {
        	   TextView tv = new TextView(MainActivity.this);
               return tv;
           }  
        });
      
        tabHost.addTab(tab);
      
        view = inflater.inflate(R.layout.tablayout, null);
      
        ImageView guestsIcon = (ImageView) view.findViewById(R.id.tabIcon);
        TextView guestsTitle = (TextView) view.findViewById(R.id.tabTitle);
        guestsTitle.setText(getResources().getString(R.string.guests));
        guestsIcon.setImageDrawable(getResources().getDrawable(R.drawable.guests));
        TextView guestsBadge = (TextView) view.findViewById(R.id.badge);
        guestsBadge.setText("0");
        
        if(guestsBadge.getText().toString().equalsIgnoreCase("0")){
        	guestsBadge.setVisibility(View.GONE);
        	
        }
        
        APApplication.getInstance().guestsBadge = guestsBadge;
        
        tab = tabHost.newTabSpec("tab3");
        tab.setIndicator(view);
        tab.setContent(new TabHost.TabContentFactory() {
           public View createTabContent(String tag)
           {
        	   TextView tv = new TextView(MainActivity.this);
              return tv;
           }
        });
      
        tabHost.addTab(tab);
        
        
        view = inflater.inflate(R.layout.tablayout, null);
      
        ImageView searchIcon = (ImageView) view.findViewById(R.id.tabIcon);
        TextView searchTitle = (TextView) view.findViewById(R.id.tabTitle);
        searchTitle.setText("");
        searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.search));
        
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchIcon.getLayoutParams();
        // Converts 10dp to pixels, rounding to nearest. At density 1.5 this gives (int)(15 + 0.5)
        // = 15 px; at density 2.0 it gives (int)(20.5) = 20 px.
        params.topMargin = (int) (10 * scale + 0.5f);
        
        searchIcon.setLayoutParams(params);
        
        // The search tab alone carries a pink background; its title stays empty and its badge
        // hidden.
        view.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.pink)));
        
        TextView searchBadge = (TextView) view.findViewById(R.id.badge);
        searchBadge.setVisibility(View.GONE);
        
        tab = tabHost.newTabSpec("tab5");
        tab.setIndicator(view);
        tab.setContent(new TabHost.TabContentFactory() { 
            public View createTabContent(String tag) {return new TextView(MainActivity.this);}
         });
        tabHost.addTab(tab);
        
        
        // A GONE indicator takes no space, so tab6 has no visible button in the tab widget.
        final LinearLayout fakeTab = new LinearLayout(this.getBaseContext());
        
        fakeTab.setVisibility(View.GONE);
        
        // Added last, so it sits at index 4, the target of setCurrentTab(4) in both drawer
        // handlers.
        tab = tabHost.newTabSpec("tab6").setIndicator(fakeTab).setContent(new TabHost.TabContentFactory() {
		    public View createTabContent(String tag) {
		        return new TextView(MainActivity.this);
		    }
		});
        
        tabHost.addTab(tab);
        
        
        //Check here for Google Services
        /* -------------------- Set up GCM configuration --------------------*/
		if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            regid = getRegistrationId(getApplicationContext());

            // An empty ID covers both a missing ID and a version change, so an app update leads to
            // a new registration.
            if (regid.isEmpty()) {
                 new GcmRegisterApp(getApplicationContext(), gcm, getAppVersion(getApplicationContext())).execute();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
        /* +++++++++++++++++++++ Set up GCM configuration +++++++++++++++++++++*/
    }
	
	String previousSelectedTag;
	
	/**
	 * Writes to the custom action bar title view rather than the activity's own title.
	 */
	void setTitle(String title_){
		
		titleView.setText(title_);
	}
	
	/**
	 * Resets the four visible indicators, indexes 0 to 3, to their unselected look. Index 4, the
	 * hidden tab, has no icon or title and is skipped.
	 */
	void desselectAllTabs(){
		for(int i=0; i<4; i++){
			View v = tabHost.getTabWidget().getChildAt(i);
			
			if(i==0){
				
				ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
				TextView tv = (TextView) v.findViewById(R.id.tabTitle);
				tv.setTextColor(getResources().getColor(R.color.white));
				iv.setImageDrawable(getResources().getDrawable(R.drawable.message));
				
			} else if(i==1){
				
				ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
				TextView tv = (TextView) v.findViewById(R.id.tabTitle);
				tv.setTextColor(getResources().getColor(R.color.white));
				iv.setImageDrawable(getResources().getDrawable(R.drawable.notification));
				
			} else if(i==2){
				
				ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
				TextView tv = (TextView) v.findViewById(R.id.tabTitle);
				tv.setTextColor(getResources().getColor(R.color.white));
				iv.setImageDrawable(getResources().getDrawable(R.drawable.guests));
				
			} else if(i==3){
				
				// Index 3 is the search tab, which has no title to recolor.
				ImageView iv = (ImageView) v.findViewById(R.id.tabIcon);
				iv.setImageDrawable(getResources().getDrawable(R.drawable.search));
				
			}
		}
	}
	
	/**
	 * Only delegates to the superclass; no views are rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);

	}
	
	/** Swaps fragments in the main content view */
	private void selectItemRight(int position) {

		// Rows 0 to 2 show a fragment, check their row and close the right drawer, then fall
		// through to select the hidden tab. Row 3 is logout.
		switch(position){
		
		case 0: {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			if(profileFragment == null){
				profileFragment = new ProfileFragment();
			}
			
			// Placed in the same tabcontent container the tabs use, so it replaces whatever tab
			// fragment was showing.
			ft.replace(android.R.id.tabcontent, profileFragment);
    		ft.commit();
    		
    		listview_right.setItemChecked(position, true);
    		
    		setTitle(getResources().getString(R.string.my_profile));
    		drawlayout.closeDrawer(listview_right);
    		
			break;
		}
			
		case 1: {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			if(changeLanguageFragment == null){
				changeLanguageFragment = new ChangeLanguageFragment();
			}
			
			ft.replace(android.R.id.tabcontent, changeLanguageFragment);
    		ft.commit();
    		
    		listview_right.setItemChecked(position, true);
    		
    		setTitle(getResources().getString(R.string.change_language));
    		drawlayout.closeDrawer(listview_right);
			
			break;
		}
			
		case 2: {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			if(settingsFragment == null){
				settingsFragment = new SettingsFragment();
			}
			
			ft.replace(android.R.id.tabcontent, settingsFragment);
    		ft.commit();
    		
    		listview_right.setItemChecked(position, true);
    		
    		setTitle(getResources().getString(R.string.settings));
    		drawlayout.closeDrawer(listview_right);
			
			break;
		}
			
		// Logout row. It shows a confirmation and returns early, so the hidden tab is not selected
		// for this row.
		case 3:
			
			listview_left.setItemChecked(position, false);
			
			new AlertDialog.Builder(MainActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.confirm)
		        .setMessage(R.string.exit_cabinet_message)
		        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	
		            	// Clears every entry in the preferences file named by
		            	// APApplication.preferences. commit() writes synchronously, before the
		            	// login screen starts.
		            	SharedPreferences settings = getBaseContext().getSharedPreferences(APApplication.preferences, Context.MODE_PRIVATE);
		            	settings.edit().clear().commit();
		            	
		            	Intent i = new Intent(MainActivity.this, LogginingActivity.class);
						// NEW_TASK together with CLEAR_TASK starts the login activity in a fresh
						// task and removes the current task's activities, so Back cannot return
						// here.
						i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						finish();
		            }})
		        .setNegativeButton(R.string.no, null).show();
			
			return;
		}
		
		// Switching to the hidden tab clears the tab highlights without replacing the fragment
		// just shown. If the hidden tab is already current, TabHost ignores the call and the
		// highlights are already clear.
		tabHost.setCurrentTab(4);
	}
	
	/** Swaps fragments in the main content view */
	private void selectItemLeft(int _position) {
	   
	   // Shifts the zero-based row to the case numbers below. For example, row 0 (friends) becomes
	   // case 1 and row 5 (candidates) becomes case 6.
	   int position = _position + 1;  
		 
	   // The transaction is opened before the switch and committed after it with whichever
	   // fragment the case chose.
	   FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	   
	   SherlockFragment f = null;
	   
	   switch(position){
		
		case 0:
			if(guestsFragment == null){
				
				guestsFragment = new GuestsFragment();
				
			}
			
			f = guestsFragment;
			
			setTitle(getResources().getString(R.string.guests));
			
			break;
			
			
		case 1:
			
			if(friendsFragment == null){
				friendsFragment = new FriendsFragment();
			}
			
			f = friendsFragment;
			
			setTitle(getResources().getString(R.string.friends));
			
			break;
			
		case 2:
			
			if(favoritsFragment == null){
				favoritsFragment = new FavoritsFragment();
			}
			
			f = favoritsFragment;
			
			setTitle(getResources().getString(R.string.favorits));
			
			break;
			
		case 3:
			
			if(fansFragment == null){
				fansFragment = new FansFragment();
			}
			
			f = fansFragment;
			
			setTitle(getResources().getString(R.string.fans));
			
			break;
			
		case 4:
			
			if(recentFragment == null){
				recentFragment = new RecentFragment();
			}
			
			f = recentFragment;
			
			setTitle(getResources().getString(R.string.recent));
			
			break;
			
		case 5:
			
			if(interlocutorsFragment == null){
				
				interlocutorsFragment = new InterlocutorsFragment();
				
			}
			
			f = interlocutorsFragment;
			
			setTitle(getResources().getString(R.string.interlocutors));
			
			break;
			
		case 6:
			
			if(candidatesFragment == null){
				
				candidatesFragment = new CandidatesFragment();
				
			}
			
			f = candidatesFragment;
			
			setTitle(getResources().getString(R.string.candidates));
			
			break;
			
		case 7:
			
			f = travelersFragment;
			
			setTitle(getResources().getString(R.string.travelers));
			
			break;
		}
	   
	    ft.replace(android.R.id.tabcontent, f);
		ft.commit();	
		
		/* set list view checked */
		listview_left.setItemChecked(position-1, true);
		
		drawlayout.closeDrawer(listview_left);
		
		// Same as in selectItemRight: moves to the hidden tab so no bottom tab stays highlighted
		// over a drawer screen.
		tabHost.setCurrentTab(4);
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
    	return super.onOptionsItemSelected(item);   
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The Back key is consumed and replaced by an exit confirmation; every other key gets
	    // default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        doExit();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void doExit(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
		alertDialog.setMessage(R.string.exit_application);
		// Only the positive button finishes the activity.
		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// A null listener means the negative button just dismisses the dialog.
		alertDialog.setNegativeButton(R.string.cancel, null);
		alertDialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**********************************************************************************************************/
	/*------------------------------------------ GCM related methods -----------------------------------------*/
	/**********************************************************************************************************/
	
	/**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, show the error dialog when the error is recoverable,
     * otherwise finish the activity.
     */
    private boolean checkPlayServices() {
        // Any value other than SUCCESS counts as a failure, whether Play Services is missing, out
        // of date or disabled.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // For errors the user can fix, the library's own dialog is shown, carrying the request
            // code declared above.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            // Returns false in both failure branches, so callers skip GCM setup whether the error
            // was recoverable or not.
            return false;
        }
        return true;
    }
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * An empty result means there is no stored ID or the app version has changed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // Defaults to an empty string, so a missing key and an empty stored value are treated the
        // same.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        
        // If the app version changed, the stored registration ID is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(getApplicationContext());
        // A missing version reads as Integer.MIN_VALUE, which does not match a normal version
        // code, so an ID stored without its version is treated as absent.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
	/**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The file name comes from this class's simple name, so renaming the class would point at
        // a new, empty file and lose the stored ID.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Looks up this app's own package to read the version code of the installed build.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is wrapped in an unchecked one, so callers need no handling
            // and a failed lookup ends the calling operation.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**********************************************************************************************************/
	/*------------------------------------------ GCM related methods -----------------------------------------*/
	/**********************************************************************************************************/
	
}
