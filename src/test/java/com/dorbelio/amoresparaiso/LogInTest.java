package com.dorbelio.amoresparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class LogInTest extends AppTestBase {

	@Test
	public void logInOpensTheMainScreenOnTheMessages() throws Exception {
		MainActivity main = logIn();
		assertEquals(string(R.string.messages), main.titleView.getText().toString());
		ListView list = (ListView) content(main).findViewById(R.id.listView1);
		System.out.println(rows(list, 2));
	}
}
