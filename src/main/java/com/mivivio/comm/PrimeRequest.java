package com.mivivio.comm;

import org.json.JSONException;
import org.json.JSONObject;

public class PrimeRequest {
	public enum Method {
		GET, PUT, POST, DELETE
	}
	
	/**
	 * The first twenty constants, NO_ERROR through UPDATE_ALREADY_STARTED, line up with server
	 * codes 0 to 19. handleResponse maps them by explicit comparison, not by ordinal, so
	 * reordering the constants does not change decoding.
	 */
	public static enum ResponseCode {
		// Basic error codes
		NO_ERROR, REQUEST_TIMED_OUT, INVALID_URI, UNSUPPORTED_OPERATION, 
		
		BAD_DEV_ID, BAD_GROUP_ID,
		
		// Authentication
		AUTHENTICATION_ERROR, NOT_AUTHORIZED, INVALID_PASSWORD,
		WAITING_FOR_VERIFICATION, INVALID_EMAIL_ADDRESS,
		
		PARSE_ERROR, INVALID_DIRECTOR, INTERNAL_ERROR, GROUP_FULL,
		GROUP_EXISTS,
		
		BAD_REQUEST, DEVICE_FAILURE, 
		
		// Update failure
		UPDATE_FAILED, UPDATE_ALREADY_STARTED,
		
		// General error
		GENERAL_ERROR, 
		
		// Connection Errors
		MALFORMED_REQUEST, CONNECTION_TIMEOUT, CONNECTION_FAILED, 
		UNKNOWN_HOST,
		
		SOCKET_EXCEPTION, SSL_EXCEPTION,
		
		NO_GROUPS, NO_LOCAL_IP, INTERNET_UNAVAILABLE,
		
		// Special border case for starting effects with 0 intensity
		EFFECT_STARTED, EFFECT_INTENSITY_ZERO,
		
		CLOUD_LIGHTNING_ENABLED, WEATHER_ENABLED, WEATHER_ENABLED_TIMERS,
		INVALID_RAMP_TIME, NO_LOCATION_SET, END_BEFORE_START, 
		TODAY_NOT_INCLUDED, 
		
		WEATHER_NOT_LOADED, LUNAR_NOT_LOADED, EFFECT_NOT_LOADED, 
		ACCLIMATION_NOT_LOADED,
		RED_SEA_EFFECTS_NOT_SUPPORTED, 
		
		// Versions incompatible with app
		INCOMPATIBLE_FIRMWARE,
		
		// Update codes
		UPDATE_SUCCEEDED, UPDATE_SUCCEEDED_BOOT,
		
		DEVICE_OFFLINE,
		
		PASSWORDS_UNEQUAL, PASSWORDS_TOO_SHORT, DIFFERENT_NETWORK,
		
		INVALID_DIRECTOR_SERIAL_NUMBER, ENTER_DIRECTOR_NAME,
		
		INVALID_NETWORK_CREDENTIALS, DROPCAM_ID_NOT_FOUND,
		
		EASY_SETUP_INVALID, FIRMWARE_UPLOAD_FAILED, DEVICE_IS_CHILD
	}

	private String mHost;
	private String mPath;
	private Method mMethod;
	private JSONObject mRequestJson;

	private OnResponseListener mResponseListener;

	public PrimeRequest(String host, String path, Method method) {
		this.mHost = host;
		this.mPath = path;
		this.mMethod = method;

		mRequestJson = new JSONObject();
	}

	public String getUrl () {
		return "https://" + getHost() + getPath();
	}

	/**
	 * With no reply body, the transport code is passed on unchanged. Otherwise the body's code
	 * replaces it: {"response_code":7} gives NOT_AUTHORIZED and 42 gives GENERAL_ERROR. A body
	 * with no integer response_code prints the JSONException and leaves NO_ERROR.
	 */
	public void handleResponse(JSONObject response, ResponseCode code) {
		if (mResponseListener != null) {
			if (response == null) {
				mResponseListener.onResponse(null, code);
				return;
			}

			ResponseCode c = ResponseCode.NO_ERROR;
			try {
				int responseCode = response.getInt("response_code");

				if (responseCode == 0)
					c = ResponseCode.NO_ERROR;
				else if (responseCode == 1)
					c = ResponseCode.REQUEST_TIMED_OUT;
				else if (responseCode == 2)
					c = ResponseCode.INVALID_URI;
				else if (responseCode == 3)
					c = ResponseCode.UNSUPPORTED_OPERATION;
				else if (responseCode == 4)
					c = ResponseCode.BAD_DEV_ID;
				else if (responseCode == 5)
					c = ResponseCode.BAD_GROUP_ID;
				else if (responseCode == 6)
					c = ResponseCode.AUTHENTICATION_ERROR;
				else if (responseCode == 7)
					c = ResponseCode.NOT_AUTHORIZED;
				else if (responseCode == 8)
					c = ResponseCode.INVALID_PASSWORD;
				else if (responseCode == 9)
					c = ResponseCode.WAITING_FOR_VERIFICATION;
				else if (responseCode == 10)
					c = ResponseCode.INVALID_EMAIL_ADDRESS;
				else if (responseCode == 11)
					c = ResponseCode.PARSE_ERROR;
				else if (responseCode == 12)
					c = ResponseCode.INVALID_DIRECTOR;
				else if (responseCode == 13)
					c = ResponseCode.INTERNAL_ERROR;
				else if (responseCode == 14)
					c = ResponseCode.GROUP_FULL;
				else if (responseCode == 15)
					c = ResponseCode.GROUP_EXISTS;
				else if (responseCode == 16)
					c = ResponseCode.BAD_REQUEST;
				else if (responseCode == 17)
					c = ResponseCode.DEVICE_FAILURE;
				else if (responseCode == 18)
					c = ResponseCode.UPDATE_FAILED;
				else if (responseCode == 19)
					c = ResponseCode.UPDATE_ALREADY_STARTED;
				else
					c = ResponseCode.GENERAL_ERROR;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			System.out.println(c.toString());
			System.out.println(response.toString());
			mResponseListener.onResponse(response, c);
		}
	}
    
    public String getHost() {
        return mHost;
    }
    
    public Method getMethod() {
    	return mMethod;
    }
    
    public String getPath() {
    	return mPath;
    }
    
    /**
     * Returns the held object itself, so edits by the caller change the body that will be sent.
     */
    public final JSONObject getRequestJson() {
        return mRequestJson;
    }
    
	public void setOnResponseListener (OnResponseListener responseListener) {
		mResponseListener = responseListener;
	}

	protected void setRequestJson(JSONObject requestJson) {
		mRequestJson = requestJson;
	}
}
