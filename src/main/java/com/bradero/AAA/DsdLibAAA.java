/*
 * Wraps a native account library and forwards calls to native code that returns strings. These
 * calls cover registration, login, password, profile, contact and third-party login. Methods
 * taking free text such as names and signatures first encode it as UTF-8 bytes and pass those
 * bytes with their byte length, returning null if encoding fails. Avatar display builds an HTTPS
 * URL from the server address and token returned by native code. It then downloads and decodes the
 * image on a background task and reports the result through a listener.
 */
package com.bradero.AAA;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class DsdLibAAA {

	static
    {
        // Runs once, when the class is first initialized; if the library cannot be found this
        // throws UnsatisfiedLinkError and none of the native methods here can be used.
        System.loadLibrary("dsdAAA");
    }

    // 初始化
    public static native int dsdAAAInit(String appName, String appId, String appKey);

    /**
     * 注册相关接口
     */

    // 获取注册用验证码
    public static native String dsdAAARegisterPhoneNumber(String phoneNumber);

    // 验证注册用验证码
    public static native String dsdAAAVerifyPhoneNumber(String phoneNumber, String veriCode);

    // 注册
    public static String dsdAAARegister(String phoneNumber, String veriCode, String name,
                                                          String sex, String birthday,
                                                          String password, String email,
                                                          String countryCode, String personalSignature) {
        byte[] personalSignatureJNI = null;
        try {
            personalSignatureJNI = personalSignature.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Any encoding failure aborts the whole registration with null before native code is
            // reached.
            return null;
        }

        byte[] nameJNI = null;
        try {
            nameJNI = name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // Lengths are counted in bytes, not characters, so a two-character Chinese name encodes to
        // six UTF-8 bytes and nameLen is 6.
        return dsdAAARegister(phoneNumber, veriCode, nameJNI, nameJNI.length, sex, birthday, password, email, countryCode, personalSignatureJNI, personalSignatureJNI.length);
    }

    /**
     * Private overload that receives the already encoded byte arrays; only the public wrapper
     * above calls it.
     */
    private static native String dsdAAARegister(String phoneNumber, String veriCode, byte[] nameJNI, int nameLen,
                                                 String sex, String birthday,
                                                 String password, String email,
                                                 String countryCode, byte[] personalSignatureJNI, int signatureLen);

    /**
     * 登录相关接口
     */

    // 登录
    public static native String dsdAAALogin(String phoneNumber, String password);

    // 自动登录
    public static native String dsdAAAAutoLogin(String phoneNumber);

    // 根据用户id获取用户信息
    public static native String dsdAAAGetUser(String userId);

    // 设置头像
    public static native String dsdAAASetAvatar(String filepath);

	// 获取用户token
	private static native String dsdAAAGetToken();

    /**
     * 忘记密码相关接口
     */

    // 请求重置密码验证码
    public static native String dsdAAARequestVericode(String phoneNumber);

    // 通过验证码重置密码
    public static native String dsdAAAForgetPassword(String phoneNumber, String veriCode, String password);

    // 修改当前登录用户的密码
    public static native String dsdAAAChangePasswd(String currentPassword, String newPassword);

    // 修改用户昵称
    public static String dsdAAAChangeName(String name) {
        byte[] nameJNI = null;
        try {
            nameJNI = name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return dsdAAAChangeName(nameJNI, nameJNI.length);
    }
    private static native String dsdAAAChangeName(byte[] nameJNI, int nameLen);

    // 修改个性签名
    public static String dsdAAAChangeSignature(String signature) {
        byte[] signatureJNI = null;
        try {
            signatureJNI = signature.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return dsdAAAChangeSignature(signatureJNI, signatureJNI.length);
    }
    private static native String dsdAAAChangeSignature(byte[] signatureJNI, int signatureLen);

    /**
     * 通讯录相关接口
     */
    // 同步通讯录
    public static native String dsdAAASyncContact(String jsonstring);

    // 获取通讯录
    public static native String dsdAAAGetContact(String page);

    /**
     * 开放平台接口
     */

    public static native String dsdAAAqq(String nickName, String avatarUUID, String uid);

    public static native String dsdAAAwechat(String nickName, String avatarUUID, String uid);

    public static native String dsdAAAOauthUserInfo(String uid, int platform);

    public static native String dsdAAAOauthUserInfoList(String uid, int platform,
												   int page, int pageSize);

	// 显示头像
    private static native String dsdAAAGetIP();
	public static void dsdAAAGetAvatar(String url, final DsdLibAAAGetAvatarListener callback) {
		// Built from the address returned by native code; baseUrl leaves out the token so that it
		// can be logged.
		final String baseUrl = dsdAAAGetIP()+"/show_avatar?url="+url;
		final String urlString = baseUrl+"&token="+dsdAAAGetToken();
		// the token is left out of the log
		Log.d(TAG, "url = "+baseUrl);
		AsyncTask<Object,Void,Bitmap> task = new AsyncTask<Object,Void,Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				try {
					// A new TLS context is built for each download, and the null first argument
					// means no client key managers are supplied.
					SSLContext sslCtx = SSLContext.getInstance("TLS");
					sslCtx.init(null, new TrustManager[] { new DsdAAATrustManager() },
							new SecureRandom());
					HttpsURLConnection conn = (HttpsURLConnection) new URL(urlString).openConnection();
					// the custom trust settings apply to this connection only
					conn.setSSLSocketFactory(sslCtx.getSocketFactory());
					conn.setHostnameVerifier(new DsdAAAHostnameVerifier());
					conn.setDoInput(true);
					// The 2000 ms limit applies to establishing the connection.
					conn.setConnectTimeout(2000);
					conn.setRequestMethod("GET");
					conn.connect();

					// The stream is closed before the finally block disconnects, and disconnect
					// also runs if getInputStream throws, for example on an HTTP error status.
					try (InputStream in = conn.getInputStream()) {
						// decodeStream returns null when the bytes are not a decodable image, and
						// onPostExecute reports that as a failure.
						return BitmapFactory.decodeStream(in);
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					// Any exception, including TLS and network errors, is logged and turned into
					// null rather than propagated.
					Log.e(TAG, e.toString());
					return null;
				}
			}

			// Runs on the main thread after doInBackground, so the listener is called there, and
			// null covers both exceptions and undecodable data.
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					callback.onSuccess(bitmap);
				} else {
					callback.onFailed("get avatar failed");
				}
			}
		};
		// Returns at once, and the result arrives later through the callback.
		task.execute();
	}

	/**
	 * Log tag shared by both log calls in the avatar download.
	 */
	private static final String TAG = "DsdLibAAA";
}
