package com.mivivio.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A CookieStore kept in private preferences, so a login outlives the process. Each cookie is kept
 * as a SerializableHttpCookie together with the time it expires, because a restored HttpCookie
 * counts its max-age again from the moment it is read back.
 * Every cookie added gets Prime.USER_AGENT as its comment; the device list counts a cloud cookie
 * as this app's login only when the comment matches.
 */
public class MyCookieStore implements CookieStore {
	private static final String PREFS_NAME = "COOKIE_STORE";
	private static final String SEPARATOR = "|";

	private final SharedPreferences mPrefs;
	private final List<HttpCookie> mCookies = new ArrayList<>();

	public MyCookieStore(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = mPrefs.edit();
		for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
			HttpCookie cookie = decode(String.valueOf(entry.getValue()));
			if (cookie == null)
				editor.remove(entry.getKey());
			else
				mCookies.add(cookie);
		}
		editor.apply();
	}

	/**
	 * True when the installed cookie handler holds an unexpired cookie of the cloud host
	 * (Prime.CLOUD_LOCATION), i.e. the user is logged in to the cloud.
	 */
	public static boolean loggedIn() {
		String cloudHost = cloudHost();
		for (HttpCookie cookie : installedCookies()) {
			if (cookie.getDomain() != null && cookie.getDomain().contains(cloudHost))
				return true;
		}
		return false;
	}

	/**
	 * True when the installed cookie handler holds an unexpired cookie of any host but the cloud,
	 * i.e. from a device's own login.
	 */
	public static boolean hasLocalCookies() {
		String cloudHost = cloudHost();
		for (HttpCookie cookie : installedCookies()) {
			if (cookie.getDomain() != null && !cookie.getDomain().contains(cloudHost))
				return true;
		}
		return false;
	}

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		cookie.setComment(Prime.USER_AGENT);

		// A cookie replaces the one of the same name, domain and path; max-age 0 only deletes it.
		mCookies.remove(cookie);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove(key(cookie));
		if (cookie.getMaxAge() != 0) {
			mCookies.add(cookie);
			String value = encode(cookie);
			if (value != null)
				editor.putString(key(cookie), value);
		}
		editor.apply();
	}

	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		List<HttpCookie> cookies = new ArrayList<>();
		String host = uri.getHost();
		if (host == null)
			return cookies;

		for (HttpCookie cookie : getCookies()) {
			if (host.equalsIgnoreCase(cookie.getDomain()) ||
					HttpCookie.domainMatches(cookie.getDomain(), host))
				cookies.add(cookie);
		}
		return cookies;
	}

	/**
	 * A copy of the unexpired cookies, so callers may remove cookies while going through it.
	 */
	@Override
	public synchronized List<HttpCookie> getCookies() {
		SharedPreferences.Editor editor = null;
		Iterator<HttpCookie> it = mCookies.iterator();
		while (it.hasNext()) {
			HttpCookie cookie = it.next();
			if (cookie.hasExpired()) {
				it.remove();
				if (editor == null)
					editor = mPrefs.edit();
				editor.remove(key(cookie));
			}
		}
		if (editor != null)
			editor.apply();
		return new ArrayList<>(mCookies);
	}

	@Override
	public synchronized List<URI> getURIs() {
		List<URI> uris = new ArrayList<>();
		for (HttpCookie cookie : getCookies()) {
			String domain = cookie.getDomain();
			if (domain == null)
				continue;
			try {
				URI uri = new URI("http", domain.startsWith(".") ? domain.substring(1) : domain,
						cookie.getPath() == null ? "/" : cookie.getPath(), null);
				if (!uris.contains(uri))
					uris.add(uri);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return uris;
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		mPrefs.edit().remove(key(cookie)).apply();
		return mCookies.remove(cookie);
	}

	@Override
	public synchronized boolean removeAll() {
		boolean any = !mCookies.isEmpty();
		mCookies.clear();
		mPrefs.edit().clear().apply();
		return any;
	}

	private static List<HttpCookie> installedCookies() {
		CookieHandler handler = CookieHandler.getDefault();
		if (!(handler instanceof CookieManager))
			return new ArrayList<>();
		return ((CookieManager) handler).getCookieStore().getCookies();
	}

	/**
	 * The cloud's host name without a port, e.g. "my.mivivio.com".
	 */
	private static String cloudHost() {
		String host = URI.create("https://" + Prime.CLOUD_LOCATION).getHost();
		return host == null ? Prime.CLOUD_LOCATION : host;
	}

	private static String key(HttpCookie cookie) {
		return (cookie.getDomain() + ";" + cookie.getPath() + ";" + cookie.getName())
				.toLowerCase(Locale.US);
	}

	/**
	 * "expiry|base64": expiry is the time in ms at which the cookie runs out, or -1 for a cookie
	 * without max-age.
	 */
	private static String encode(HttpCookie cookie) {
		long expiry = cookie.getMaxAge() < 0 ? -1 :
				System.currentTimeMillis() + cookie.getMaxAge() * 1000;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(new SerializableHttpCookie(cookie));
			out.close();
			return expiry + SEPARATOR + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The stored cookie with the max-age it has left, or null if it ran out or cannot be read.
	 */
	private static HttpCookie decode(String value) {
		int split = value.indexOf(SEPARATOR);
		if (split < 0)
			return null;
		try {
			long expiry = Long.parseLong(value.substring(0, split));
			byte[] bytes = Base64.decode(value.substring(split + 1), Base64.NO_WRAP);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			HttpCookie cookie = ((SerializableHttpCookie) in.readObject()).getCookie();
			in.close();

			if (expiry >= 0) {
				long left = (expiry - System.currentTimeMillis()) / 1000;
				if (left <= 0)
					return null;
				cookie.setMaxAge(left);
			}
			return cookie;
		} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
