/*
 * Holds one grid photo: its likes and comments counts as strings, thumbnail URL, photo key, an
 * optional bitmap and three flags that start false.
 */
package com.dorbelio.amoresparaiso;

import android.graphics.Bitmap;

public class PhotoGridImage {
	
	public String photo_id;
	public String image_url;
	public String likes;
	public String comments;
	public Bitmap icon;
	public Boolean likesSet = false;
	public Boolean commentsSet = false;
	public Boolean imageSet = false;

	public PhotoGridImage(String likes, String comments, String url, String photo_id) {
		this.likes = likes;
		this.comments = comments;
		this.image_url = url;
		this.photo_id = photo_id;
	}

}
