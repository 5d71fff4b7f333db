/*
 * Builds a search form of two spinners, country and city, filled from a country list the backend
 * sends. onCreateView wires the adapters, starts the country request and returns the view before
 * the answer arrives. The answer fills the countries field and the country adapter in the same
 * order, so one spinner position indexes both. Picking a country refills the city adapter from
 * that country's cities. The search button builds the search URL from the chosen ids and passes it
 * to SearchResultsActivity as the "search" extra.
 */
package com.dorbelio.amoresparaiso;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The search form: a country and one of its cities, both from the backend. Search opens
 * SearchResultsActivity with the search URL.
 */
public class SearchFragment extends SherlockFragment {

	/**
	 * Kept in step with countryAdapter: entry i here is the country at spinner position i, and its
	 * cities list has the same order as the city spinner.
	 */
	ArrayList<Country> countries = new ArrayList<Country>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.searchfragment, container, false);

		final Spinner country = (Spinner) view.findViewById(R.id.country);
		final Spinner city = (Spinner) view.findViewById(R.id.city);
		final ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		final ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		country.setAdapter(countryAdapter);
		city.setAdapter(cityAdapter);

		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Rebuilds the city list for the newly picked country and selects its first city.
				cityAdapter.clear();
				for (City c : countries.get(position).cities) {
					cityAdapter.add(c.title);
				}
				city.setSelection(0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A position below 0 means no country is selected, because the list has not
				// arrived or came back empty; the click then does nothing.
				if (country.getSelectedItemPosition() < 0) {
					return;
				}
				Country c = countries.get(country.getSelectedItemPosition());
				// With no city selected the city parameter is sent empty. For country id 2 and
				// city id 21 the URL ends in "&country=2&city=21".
				String cityId = city.getSelectedItemPosition() < 0 ? "" : c.cities.get(city.getSelectedItemPosition()).id;
				String url = "http://datingsite." + APApplication.getInstance().language + "export/application/Search.php?id=" + APApplication.getInstance().identifier + "&hash=" + APApplication.getInstance().uid + "&country=" + c.id + "&city=" + cityId;
				Intent myIntent = new Intent(getActivity(), SearchResultsActivity.class);
				myIntent.putExtra("search", url);
				startActivity(myIntent);
			}
		});

		String url = "http://datingsite." + APApplication.getInstance().language + "export/application/CountryList.php?id=" + APApplication.getInstance().identifier + "&hash=" + APApplication.getInstance().uid;
		NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
		operation.setListener(new NetworkOperation.OperationListener() {
			@Override
			public void onCompletion(NetworkOperation op) {
				if (op.getHttpStatusCode() == 200) {
					// A non-200 status leaves the spinners as they were; a JSONException stops
					// filling at the country being read and keeps the countries added before it.
					try {
						JSONObject jObject = new JSONObject(op.getResponseString());
						// Both lists are cleared before filling, so their positions stay equal.
						countries.clear();
						countryAdapter.clear();
						// The answer is an object keyed by country id; each value holds a title
						// and a cities object that maps city id to city title. The spinner order
						// follows the key order of the JSONObject's iterator.
						for (Iterator<?> iter = jObject.keys(); iter.hasNext();) {
							Country c = new Country();
							c.id = (String) iter.next();
							c.title = jObject.getJSONObject(c.id).optString("title");
							JSONObject cities = jObject.getJSONObject(c.id).optJSONObject("cities");
							for (Iterator<?> i = cities.keys(); i.hasNext();) {
								City ct = new City();
								ct.id = (String) i.next();
								ct.title = cities.optString(ct.id);
								c.cities.add(ct);
							}
							countries.add(c);
							countryAdapter.add(c.title);
						}
					} catch (JSONException e) {
					}
				}
			}

			@Override
			public void onError(NetworkOperation op) {
			}
		});
		// The request is enqueued after its listener is set; its answer may arrive after this
		// method has returned the view.
		NetworkEngine.getInstance().enqueueOperation(operation);

		return view;
	}
}
