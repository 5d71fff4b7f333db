/*
 * Holds a city's id and title, both as strings.
 */
package com.dorbelio.amoresparaiso;

public class City {
	String id;
	String title;
}
