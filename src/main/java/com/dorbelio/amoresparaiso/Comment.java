/*
 * Value object for one comment: author, date text, body, photo, the author's id, real, online and
 * seen flags, and an owner number. The constructor assigns each argument as given.
 */
package com.dorbelio.amoresparaiso;

public class Comment {
	Comment(String author_,String date_, String text_,String photo_,int user_id_,boolean is_real_,boolean online_,boolean seen_,int owner_){
		this.photo = photo_;
		this.date = date_;
        this.text = text_;
        this.author = author_;
        this.user_id = user_id_;
        this.is_real=is_real_;
        this.online = online_;
        this.seen = seen_;
        this.owner = owner_;
    }
	String photo;
	String date;
    String text;
    String author;
    int user_id;
    boolean is_real;
    boolean online;
    boolean seen;
    int owner;

}
