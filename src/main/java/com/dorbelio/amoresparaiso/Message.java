/*
 * Plain data holder for one chat message, filled once by its constructor and read by
 * MessagesAdapter through package-private fields.
 */
package com.dorbelio.amoresparaiso;

public class Message {

	String  photo;
	
	String date;
	
	String text;
	
	/**
	 * Decides which side of the row MessagesAdapter shows, and whether the avatar is shown.
	 */
	boolean isMine;
	
	boolean isOnline;
	
	int user_id;
	
	int owner;
	
	int id;

	public Message(String photo_, String date_, String text_, boolean isMine_,boolean isOnline_,int user_id_,int owner_,int id_) {
		
		this.photo=photo_;
		
		this.date=date_;
		
		this.text=text_;
		
		this.isMine=isMine_;
		
		this.isOnline = isOnline_;
		
		this.user_id = user_id_;
		
		this.owner = owner_;
		
		this.id = id_;
	}
	
}
