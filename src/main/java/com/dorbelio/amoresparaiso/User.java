/*
 * Plain holder for one listed user, filled only through the constructor and read directly by
 * UsersAdapter and by SearchResultsActivity's row click handler.
 */
package com.dorbelio.amoresparaiso;

public class User {

	String author;
	
	String photo;
	
	String text;
	
	String date;
	
	boolean real;
	
	boolean online;
	
	boolean friend;
	
	boolean favorit;
	
	int id;
	
	User(String author, String date, String text, String photo, boolean real, int id, boolean online, boolean friend, boolean favorit) {
		this.photo = photo;
		this.date = date;
		this.text = text;
		this.author = author;
		this.real = real;
		this.id = id;
		this.online = online;
		this.friend = friend;
		this.favorit = favorit;
	}
	
}
