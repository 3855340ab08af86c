/*
 * Drives the account library end to end through its JSON replies. Helpers make each call, assert a
 * zero code and return the parsed reply, and the tests chain sign-up, login, password changes,
 * profile, contacts, QQ and WeChat sign-in, and the token-bound avatar download. Later calls name
 * no user and act on whoever last signed up or logged in, so order within a test matters.
 */
package com.bradero.AAA;

import static com.bradero.AAA.DsdLibAAA.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.ShowAvatarServer;

@RunWith(RobolectricTestRunner.class)
public class DsdLibAAATest {

	/**
	 * Incremented on each use, so every test gets a new phone number or uid, such as 1381000 and
	 * then 1381001.
	 */
	static int next = 1000;

	/**
	 * Prints the raw reply, then fails with the whole JSON as the message unless code is 0.
	 */
	static JSONObject ok(String json) throws Exception {
		System.out.println(json);
		JSONObject reply = new JSONObject(json);
		assertEquals(json, 0, reply.getInt("code"));
		return reply;
	}

	/**
	 * The request reply carries the code as vericode, and it must be verified before registering
	 * with it. Every account gets password pw1, and callers read userId and token from the
	 * register reply.
	 */
	static JSONObject signUp(String phone, String name, String signature) throws Exception {
		String code = ok(dsdAAARegisterPhoneNumber(phone)).getString("vericode");
		ok(dsdAAAVerifyPhoneNumber(phone, code));
		return ok(dsdAAARegister(phone, code, name, "f", "1990-01-02", "pw1", "a@b.cn", "86", signature));
	}

	static JSONObject user(JSONObject login) throws Exception {
		return ok(dsdAAAGetUser(login.getString("userId")));
	}

	static File png() throws Exception {
		File png = File.createTempFile("avatar", ".png");
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		return png;
	}

	/**
	 * A Bitmap counts only if it is delivered on the main looper. The loop polls up to 500 times,
	 * 10 ms apart (about five seconds), idling the Robolectric main looper so posted callbacks
	 * run. A null return means no callback arrived.
	 */
	static Object showAvatar(String url) throws Exception {
		Object[] result = new Object[1];
		dsdAAAGetAvatar(url, new DsdLibAAAGetAvatarListener() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				result[0] = Looper.getMainLooper().isCurrentThread() ? bitmap : "off the main thread";
			}

			@Override
			public void onFailed(String message) {
				result[0] = message;
			}
		});
		for (int i = 0; i < 500 && result[0] == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return result[0];
	}

	@Test
	public void signUpLoginAndPasswords() throws Exception {
		assertEquals(0, dsdAAAInit("demo", "id1", "key1"));
		String phone = "138" + next++;
		JSONObject login = signUp(phone, "张三 Zhang", "你好，世界");
		JSONObject user = user(login);
		assertEquals("张三 Zhang 你好，世界", user.getString("name") + " " + user.getString("personalSignature"));
		ok(dsdAAALogin(phone, "pw1"));
		ok(dsdAAAAutoLogin(phone));
		String code = ok(dsdAAARequestVericode(phone)).getString("vericode");
		ok(dsdAAAForgetPassword(phone, code, "pw2"));
		ok(dsdAAALogin(phone, "pw2"));
		ok(dsdAAAChangePasswd("pw2", "pw3"));
		ok(dsdAAALogin(phone, "pw3"));
		// These use raw replies, since ok would fail the test: both earlier passwords must now be
		// refused.
		assertNotEquals(0, new JSONObject(dsdAAALogin(phone, "pw1")).getInt("code"));
		assertNotEquals(0, new JSONObject(dsdAAALogin(phone, "pw2")).getInt("code"));
	}

	@Test
	public void profileAndContacts() throws Exception {
		JSONObject login = signUp("138" + next++, "n", "s");
		ok(dsdAAASetAvatar("/a.png"));
		ok(dsdAAAChangeName("李四"));
		ok(dsdAAAChangeSignature("签名"));
		JSONObject user = user(login);
		assertEquals("/a.png 李四 签名", user.getString("avatar") + " " + user.getString("name") + " "
				+ user.getString("personalSignature"));
		ok(dsdAAASyncContact("[{\"name\":\"王五\"}]"));
		assertEquals("王五", ok(dsdAAAGetContact("1")).getJSONArray("contacts").getJSONObject(0).getString("name"));
	}

	@Test
	public void qqAndWechat() throws Exception {
		String uid = "uid" + next++;
		ok(dsdAAAqq("小明", "qq.png", uid));
		ok(dsdAAAwechat("小红", "wx.png", uid));
		assertEquals("小明", ok(dsdAAAOauthUserInfo(uid, 1)).getString("nickname"));
		assertTrue(dsdAAAOauthUserInfoList(uid, 2, 1, 1000).contains(uid));
	}

	@Test
	public void avatarComesWithTheLoginsToken() throws Exception {
		String phone = "138" + next++;
		String path = png().getPath();
		JSONObject login = signUp(phone, "n", "s");
		ok(dsdAAASetAvatar(path));
		ShowAvatarServer.start(login.getString("token"));
		Bitmap bitmap = (Bitmap) showAvatar(user(login).getString("avatar"));
		assertEquals("3x2", bitmap.getWidth() + "x" + bitmap.getHeight());
		// With no such file, the server answers 404, and the library reports it as failure.
		assertEquals("get avatar failed", showAvatar(path + ".missing"));
		ok(dsdAAAAutoLogin(phone));
		// After auto-login, the fetch fails even for the existing file, which the server does only
		// for a token other than the one it started with.
		assertEquals("get avatar failed", showAvatar(path));
	}
}
