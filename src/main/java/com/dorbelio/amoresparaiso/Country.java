/*
 * Country id and title plus its cities, which start empty.
 */
package com.dorbelio.amoresparaiso;

import java.util.ArrayList;

public class Country {
	String id;
	String title;
	ArrayList<City> cities = new ArrayList<City>();
}
