/*
 * Walks the library through an app's first session and prints each reply: init, phone sign-up,
 * password login, then avatar upload and fetch.
 */
package com.bradero.AAA;

import static com.bradero.AAA.DsdLibAAA.*;
import static com.bradero.AAA.DsdLibAAATest.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ShowAvatarServer;

/** The library's start, as an app uses it; each reply is printed. */
@RunWith(RobolectricTestRunner.class)
public class DsdLibAAAExample {

	@Test
	public void main() throws Exception {
		System.out.println("init: " + dsdAAAInit("demo", "id1", "key1"));
		signUp("13912345678", "王小明", "你好");
		var login = ok(dsdAAALogin("13912345678", "pw1"));
		ok(dsdAAASetAvatar(png().getPath()));
		// The server answers only a query ending in this token, so the fetch below works only
		// while the library still holds this login's token.
		ShowAvatarServer.start(login.getString("token"));
		Bitmap bitmap = (Bitmap) showAvatar(user(login).getString("avatar"));
		System.out.println("avatar: " + bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
