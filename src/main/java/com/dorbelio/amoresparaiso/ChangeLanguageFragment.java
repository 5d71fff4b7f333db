/*
 * Lets the user pick one of seven languages, starting from the saved choice. Save stores the
 * index, switches the app locale and the server path segment in APApplication, then restarts
 * MainActivity so its screens are rebuilt with the new resources.
 */
package com.dorbelio.amoresparaiso;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Locale;

public class ChangeLanguageFragment extends SherlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        	
		// main view
    	View view = inflater.inflate(R.layout.changelanguageactivity, container, false);
    	// Order matters: the list position is the stored index, and it must match the switch below
    	// and the one in APApplication.onCreate.
    	final String[] items = new String[] { "English", "Romania", "Italy", "France", "Spain", "Russian", "Deutsch" };
		final ListView listView = (ListView) view.findViewById(R.id.listView1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, items);

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		
		
		SharedPreferences sharedPref = getActivity().getBaseContext().getSharedPreferences(APApplication.preferences,Context.MODE_PRIVATE);
		
		int language_id = sharedPref.getInt("language", 0);
		// Checks the saved row; this is 0 (English) when nothing has been saved yet.
		listView.setItemChecked(language_id, true);
		
		Button save = (Button) view.findViewById(R.id.save_button);
		save.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Resources res = getActivity().getApplicationContext().getResources();
				// Change locale settings in the app.
				DisplayMetrics dm = res.getDisplayMetrics();
				android.content.res.Configuration conf = res.getConfiguration();
				
				SharedPreferences sp = getActivity().getBaseContext().getSharedPreferences(APApplication.preferences,Context.MODE_PRIVATE);
				Editor spe = sp.edit();

				// With no row checked the position is -1, which is saved and matches no case, so
				// the locale stays as it was.
				spe.putInt("language",listView.getCheckedItemPosition());
				// commit writes synchronously, so the choice is on disk before the restart.
				spe.commit();
				switch(listView.getCheckedItemPosition())
				{
					case 0:conf.locale = new Locale("en");APApplication.getInstance().language= "com/";break;
					case 1:conf.locale = new Locale("ro");APApplication.getInstance().language= "ro/";break;
					case 2:conf.locale = new Locale("it");APApplication.getInstance().language= "it/";break;
					case 3:conf.locale = new Locale("fr");APApplication.getInstance().language= "fr/";break;
					case 4:conf.locale = new Locale("es");APApplication.getInstance().language= "es/";break;
					case 5:conf.locale = new Locale("ru");APApplication.getInstance().language= "ru/";break;
					case 6:conf.locale = new Locale("de");APApplication.getInstance().language= "de/";break;
				}
				// Updates the application-wide Resources, so strings loaded afterwards use the new
				// locale.
				res.updateConfiguration(conf, dm);        
					
	
				Intent intent = new Intent(getActivity(), MainActivity.class);
	      		// CLEAR_TOP removes the activities above MainActivity in the task, and this
	      		// activity finishes itself, so no screen built with the old language stays.
	      		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      		startActivity(intent);
	      		getActivity().finish();
				
				
				
			}
		
		});
		return view;
	}
}
