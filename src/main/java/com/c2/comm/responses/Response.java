/*
 * Holds the result of one request to a CommDevice, built either from an HTTP reply or from an FSCI
 * byte frame. The HTTP constructor keeps the status and the Last-Modified, Etag and Content-Type
 * headers. It then tries to read the body as a JSON object and, failing that, as a JSON array; a
 * response_code in the object replaces the given code. The static create method slices a frame
 * into op group, op code, message id, reserved bytes and payload. The copy constructor lets a
 * subclass wrap an existing response and check it through validate.
 */
package com.c2.comm.responses;

import com.c2.comm.FsciHelper;
import com.c2.comm.R;
import com.c2.comm.model.CommDevice;
import com.c2.comm.utilities.ByteUtilities;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are public or reached through plain setters, so any caller may change a response after it
 * is built; nothing here guards against that.
 */
public class Response {
    /**
     * Error and status codes shared by server replies, transport failures and local checks. A
     * code's integer value is its ordinal, so the order of these constants is part of the wire
     * format read back by get: inserting or reordering constants changes what every numeric
     * response_code means.
     */
    public enum ResponseCode {
        NO_ERROR,
        REQUEST_TIMED_OUT,
        INVALID_URI,
        UNSUPPORTED_OPERATION,
        BAD_DEV_ID,
        BAD_GROUP_ID,
        AUTHENTICATION_ERROR,
        NOT_AUTHORIZED,
        INVALID_PASSWORD,
        WAITING_FOR_AUTHORIZATION,
        INVALID_EMAIL_ADDRESS,
        PARSE_ERROR,
        INVALID_DIRECTOR,
        INTERNAL_ERROR,
        GROUP_FULL,
        GROUP_EXISTS,
        BAD_REQUEST,
        DEVICE_FAILURE,
        UPDATE_FAILED,
        UPDATE_ALREADY_STARTED,
        CONNECTION_TIMEOUT,
        SERVICE_UNAVAILABLE,
        SERVER_FAILED_TO_CONNECT,
        NOT_CONNECTED_TO_INTERNET,
        NOT_FOUND,
        NETWORK_CONNECTION_LOST,
        CANNOT_FIND_HOST,
        FAILED_TO_CONNECT,
        SOCKET_EXCEPTION,
        SSL_EXCEPTION,
        DEVICE_OFFLINE,
        DUPLICATE_FILE,
        INTERNAL_SERVER_ERROR,
        REDIRECTED_CLOUD,
        REDIRECTED_LOCAL,
        BLE_NOT_SUPPORTED,
        BLE_DISABLED,
        BLE_NOT_CONNECTED,
        CRC_FAILED,
        LOCATION_DISABLED,

        GENERAL_ERROR,
        PASSWORDS_MISMATCH,
        PASSWORD_TOO_SHORT,
        CONTROL_NO_GROUPS,
        CONTROL_REGIONAL_WEATHER_ENABLED,
        EFFECT_NEED_WOEID,
        EFFECT_PREVIEW_STARTED,
        EFFECT_CLOUD_ENABLED,
        EFFECT_LIGHTNING_ENABLED,
        EFFECT_REGIONAL_WEATHER_ENABLED,
        ADD_DIRECTOR_NO_NAME,
        ADD_DIRECTOR_INVALID_SERIAL,
        MANUAL_SERIAL_INVALID_SERIAL,
        MANUAL_SERIAL_NOT_FOUND,
        DROPCAM_ID_NOT_FOUND,
        EASY_SETUP_INVALID_TIMES,
        RSMAX_VERSION_WITHOUT_EFFECTS,
        FIRMWARE_UPLOAD_FAILED,
        FIRMWARE_UPLOAD_FILE_NOT_FOUND,
        DEVICE_IS_CHILD,
        NO_DEVICE_SELECTED,
        THR_GET_ATTR_FAILED,
        THR_GET_ATTR_INVALID_INSTANCE,
        THR_GET_ATTR_INVALID_ELEMENT,
        THR_GET_ATTR_NOT_PERMITTED,
        THR_GET_ATTR_INVALID_MODE,
        THR_GET_ATTR_NO_MEM,
        THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE,
        THR_GET_ATTR_EMPTY_ENTRY,
        THR_GET_ATTR_INVALID_VALUE,
        THR_GET_ATTR_ALREADY_CONNECTED,
        THR_GET_ATTR_ALREADY_CREATED,
        THR_GET_ATTR_NO_TIMERS,
        THR_GET_ATTR_ENTRY_NOT_FOUND,
        THR_GET_ATTR_INVALID_REQUEST,
        THR_GET_ATTR_INVALID_DEVICE_TYPE,
        THR_GET_ATTR_INVALID_PRIMITIVE_TYPE,
        THR_GET_ATTR_TIMEOUT,
        THR_GET_ATTR_BUSY,
        THR_GET_ATTR_INVALID_RANGE,
        THR_GET_ATTR_INVALID_SIZE,
        THREAD_NOT_CONNECTED,
        BLE_CONNECTION_FAILED,
	BLE_REQUEST_TIMEOUT,
        JOINER_NETWORK_CREATE_FAILED,
        JOINER_NETWORK_INFO_FAILED,
        JOINER_ADD_DEVICE_FAILED;

        /**
         * Linear search over values() for the constant whose ordinal equals i. For example, get(0)
         * gives NO_ERROR and get(1) gives REQUEST_TIMED_OUT. Any negative or out-of-range number,
         * such as get(999) or get(-1), falls through to GENERAL_ERROR rather than throwing.
         */
        public static ResponseCode get(int i) {
            for (ResponseCode code : ResponseCode.values()) {
                if (i == code.ordinal()) {
                    return code;
                }
            }
            return GENERAL_ERROR;
        }

        /**
         * Returns an Android string resource id for showing this code to the user, not text.
         * Constants without their own case fall to the default and share the general error
         * message: NO_ERROR, SOCKET_EXCEPTION, SSL_EXCEPTION and DEVICE_OFFLINE. A new constant
         * also needs a case here to get its own message.
         */
        public int string() {
            switch (this) {
                case REQUEST_TIMED_OUT:
                    return R.string.ERROR_REQUEST_TIMED_OUT;
                case INVALID_URI:
                    return R.string.ERROR_INVALID_URI;
                case UNSUPPORTED_OPERATION:
                    return R.string.ERROR_UNSUPPORTED_OPERATION;
                case BAD_DEV_ID:
                    return R.string.ERROR_BAD_DEV_ID;
                case BAD_GROUP_ID:
                    return R.string.ERROR_BAD_GROUP_ID;
                case AUTHENTICATION_ERROR:
                    return R.string.ERROR_AUTHENTICATION_ERROR;
                case NOT_AUTHORIZED:
                    return R.string.ERROR_NOT_AUTHORIZED;
                case INVALID_PASSWORD:
                    return R.string.ERROR_INVALID_PASSWORD;
                case WAITING_FOR_AUTHORIZATION:
                    return R.string.ERROR_WAITING_FOR_AUTHORIZATION;
                case INVALID_EMAIL_ADDRESS:
                    return R.string.ERROR_INVALID_EMAIL_ADDRESS;
                case PARSE_ERROR:
                    return R.string.ERROR_PARSE_ERROR;
                case INVALID_DIRECTOR:
                    return R.string.ERROR_INVALID_DIRECTOR;
                case INTERNAL_ERROR:
                    return R.string.ERROR_INTERNAL_ERROR;
                case GROUP_FULL:
                    return R.string.ERROR_GROUP_FULL;
                case GROUP_EXISTS:
                    return R.string.ERROR_GROUP_EXISTS;
                case BAD_REQUEST:
                    return R.string.ERROR_BAD_REQUEST;
                case DEVICE_FAILURE:
                    return R.string.ERROR_DEVICE_FAILURE;
                case UPDATE_FAILED:
                    return R.string.ERROR_UPDATE_FAILED;
                case UPDATE_ALREADY_STARTED:
                    return R.string.ERROR_UPDATE_ALREADY_STARTED;
                case CONNECTION_TIMEOUT:
                    return R.string.ERROR_CONNECTION_TIMEOUT;
                case SERVICE_UNAVAILABLE:
                    return R.string.ERROR_SERVICE_UNAVAILABLE;
                case SERVER_FAILED_TO_CONNECT:
                    return R.string.ERROR_SERVER_FAILED_TO_CONNECT;
                case NOT_CONNECTED_TO_INTERNET:
                    return R.string.ERROR_NOT_CONNECTED_TO_INTERNET;
                case NOT_FOUND:
                    return R.string.ERROR_NOT_FOUND;
                case NETWORK_CONNECTION_LOST:
                    return R.string.ERROR_NETWORK_CONNECTION_LOST;
                case CANNOT_FIND_HOST:
                    return R.string.ERROR_CANNOT_FIND_HOST;
                case FAILED_TO_CONNECT:
                    return R.string.ERROR_FAILED_TO_CONNECT;
                case DUPLICATE_FILE:
                    return R.string.ERROR_DUPLICATE_FILE;
                case INTERNAL_SERVER_ERROR:
                    return R.string.ERROR_INTERNAL_SERVER_ERROR;
                case REDIRECTED_CLOUD:
                    return R.string.ERROR_REDIRECTED_CLOUD;
                case REDIRECTED_LOCAL:
                    return R.string.ERROR_REDIRECTED_LOCAL;
                case BLE_NOT_SUPPORTED:
                    return R.string.ERROR_BLE_NOT_SUPPORTED;
                case BLE_DISABLED:
                    return R.string.ERROR_BLE_DISABLED;
                case BLE_NOT_CONNECTED:
                    return R.string.ERROR_BLE_NOT_CONNECTED;
                case CRC_FAILED:
                    return R.string.ERROR_CRC_FAILED;
                case LOCATION_DISABLED:
                    return R.string.ERROR_LOCATION_DISABLED;
                case GENERAL_ERROR:
                    return R.string.ERROR_GENERAL_ERROR;
                case PASSWORDS_MISMATCH:
                    return R.string.ERROR_PASSWORDS_MISMATCH;
                case PASSWORD_TOO_SHORT:
                    return R.string.ERROR_PASSWORD_TOO_SHORT;
                case CONTROL_NO_GROUPS:
                    return R.string.ERROR_CONTROL_NO_GROUPS;
                case CONTROL_REGIONAL_WEATHER_ENABLED:
                    return R.string.ERROR_CONTROL_REGIONAL_WEATHER_ENABLED;
                case EFFECT_NEED_WOEID:
                    return R.string.ERROR_EFFECT_NEED_WOEID;
                case EFFECT_PREVIEW_STARTED:
                    return R.string.ERROR_EFFECT_PREVIEW_STARTED;
                case EFFECT_CLOUD_ENABLED:
                    return R.string.ERROR_EFFECT_CLOUD_ENABLED;
                case EFFECT_LIGHTNING_ENABLED:
                    return R.string.ERROR_EFFECT_LIGHTNING_ENABLED;
                case EFFECT_REGIONAL_WEATHER_ENABLED:
                    return R.string.ERROR_EFFECT_REGIONAL_WEATHER_ENABLED;
                case ADD_DIRECTOR_NO_NAME:
                    return R.string.ERROR_ADD_DIRECTOR_NO_NAME;
                case ADD_DIRECTOR_INVALID_SERIAL:
                    return R.string.ERROR_ADD_DIRECTOR_INVALID_SERIAL;
                case MANUAL_SERIAL_INVALID_SERIAL:
                    return R.string.ERROR_MANUAL_SERIAL_INVALID_SERIAL;
                case MANUAL_SERIAL_NOT_FOUND:
                    return R.string.ERROR_MANUAL_SERIAL_NOT_FOUND;
                case DROPCAM_ID_NOT_FOUND:
                    return R.string.ERROR_DROPCAM_ID_NOT_FOUND;
                case EASY_SETUP_INVALID_TIMES:
                    return R.string.ERROR_EASY_SETUP_INVALID_TIMES;
                case RSMAX_VERSION_WITHOUT_EFFECTS:
                    return R.string.ERROR_RSMAX_VERSION_WITHOUT_EFFECTS;
                case FIRMWARE_UPLOAD_FAILED:
                    return R.string.ERROR_FIRMWARE_UPLOAD_FAILED;
                case FIRMWARE_UPLOAD_FILE_NOT_FOUND:
                    return R.string.ERROR_FIRMWARE_UPLOAD_FILE_NOT_FOUND;
                case DEVICE_IS_CHILD:
                    return R.string.ERROR_DEVICE_IS_CHILD;
                case NO_DEVICE_SELECTED:
                    return R.string.ERROR_NO_DEVICE_SELECTED;
                case THR_GET_ATTR_FAILED:
                    return R.string.ERROR_THR_GET_ATTR_FAILED;
                case THR_GET_ATTR_INVALID_INSTANCE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_INSTANCE;
                case THR_GET_ATTR_INVALID_ELEMENT:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_ELEMENT;
                case THR_GET_ATTR_NOT_PERMITTED:
                    return R.string.ERROR_THR_GET_ATTR_NOT_PERMITTED;
                case THR_GET_ATTR_INVALID_MODE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_MODE;
                case THR_GET_ATTR_NO_MEM:
                    return R.string.ERROR_THR_GET_ATTR_NO_MEM;
                case THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE:
                    return R.string.ERROR_THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE;
                case THR_GET_ATTR_EMPTY_ENTRY:
                    return R.string.ERROR_THR_GET_ATTR_EMPTY_ENTRY;
                case THR_GET_ATTR_INVALID_VALUE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_VALUE;
                case THR_GET_ATTR_ALREADY_CONNECTED:
                    return R.string.ERROR_THR_GET_ATTR_ALREADY_CONNECTED;
                case THR_GET_ATTR_ALREADY_CREATED:
                    return R.string.ERROR_THR_GET_ATTR_ALREADY_CREATED;
                case THR_GET_ATTR_NO_TIMERS:
                    return R.string.ERROR_THR_GET_ATTR_NO_TIMERS;
                case THR_GET_ATTR_ENTRY_NOT_FOUND:
                    return R.string.ERROR_THR_GET_ATTR_ENTRY_NOT_FOUND;
                case THR_GET_ATTR_INVALID_REQUEST:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_REQUEST;
                case THR_GET_ATTR_INVALID_DEVICE_TYPE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_DEVICE_TYPE;
                case THR_GET_ATTR_INVALID_PRIMITIVE_TYPE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_PRIMITIVE_TYPE;
                case THR_GET_ATTR_TIMEOUT:
                    return R.string.ERROR_THR_GET_ATTR_TIMEOUT;
                case THR_GET_ATTR_BUSY:
                    return R.string.ERROR_THR_GET_ATTR_BUSY;
                case THR_GET_ATTR_INVALID_RANGE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_RANGE;
                case THR_GET_ATTR_INVALID_SIZE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_SIZE;
                case THREAD_NOT_CONNECTED:
                    return R.string.ERROR_THREAD_NOT_CONNECTED;
                case BLE_CONNECTION_FAILED:
                    return R.string.BLE_CONNECTION_FAILED;
                // The names of this constant and its resource differ, so a search for one will not
                // find the other.
                case BLE_REQUEST_TIMEOUT:
                    return R.string.BLE_CONNECTION_TIMEOUT;
                // The last five cases use resources without the ERROR_ prefix that the earlier
                // cases follow.
                case JOINER_NETWORK_CREATE_FAILED:
                    return R.string.JOINER_NETWORK_CREATE_FAILED;
                case JOINER_NETWORK_INFO_FAILED:
                    return R.string.JOINER_NETWORK_INFO_FAILED;
                case JOINER_ADD_DEVICE_FAILED:
                    return R.string.JOINER_ADD_DEVICE_FAILED;
                default:
                    return R.string.ERROR_GENERAL_ERROR;
            }
        }
    }

    /**
     * Starts as GENERAL_ERROR, so a response built only from a device reports an error until a
     * code is set. The full constructor first takes the passed code and may then overwrite it from
     * the JSON body.
     */
    public ResponseCode response_code = ResponseCode.GENERAL_ERROR;
    public CommDevice  source;
    public JSONObject  json  = null;    // null if not json
    public JSONArray   jsonArray = null;// null if not json array
    /**
     * Boxed and left null by the device-only constructor, so callers must check for null before
     * unboxing.
     */
    public Integer     httpResult;
    /**
     * Stays null when the header is absent or does not match the expected date pattern.
     */
    public Date        lastModified = null;
    public String      etag = null;
    public String      contentType =  null;
    
    // FSCI Properties
    private String  mId      = "";
    /**
     * Byte fields filled from frame positions by create; they stay zero for responses built from
     * HTTP replies.
     */
    private byte    mOpGroup = 0;;
    private byte    mOpCode = 0;
    private short   mMessageId = 0;
    /**
     * Two bytes copied from the frame by create; the array given to setReserved is stored as is.
     */
    private byte[]  mReserved = {0x00, 0x00};
    
    /**
     * Starts as an empty array so getData returns non-null on a device-only response, unless
     * setData or the full constructor stores null.
     */
    protected byte[]  mData = new byte[0];
    
    /**
     * Minimal constructor used by create, which fills the FSCI fields afterwards. json, jsonArray
     * and httpResult stay null.
     */
    public Response(CommDevice device) {
        source = device;
    }
    
    /**
     * respHeader must not be null, since containsKey is called on it directly. Header names are
     * matched exactly as written, so a key with different case is not found. Only the first value
     * of each header is kept.
     */
    public Response(CommDevice device, ResponseCode code, byte[] data, Integer result, Map<String, List<String>> respHeader) {
        source = device;
        response_code = code;
        mData = data;
        httpResult = result;
        // save the headers for later use
        // parse the Last-Modified date
        if (respHeader.containsKey("Last-Modified")) {
            List<String> h = respHeader.get("Last-Modified");
            if (h != null && h.size() > 0) {
                // The parse runs in Locale.ENGLISH so that day and month names match no matter
                // what locale the device uses.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd LLL yyyy HH:mm:ss zzz", Locale.ENGLISH);
                try {
                    // A parse failure only prints the stack trace and leaves lastModified null, so
                    // a bad date never stops the response from being built.
                    lastModified = sdf.parse(h.get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (respHeader.containsKey("Etag")) {
            List<String> h = respHeader.get("Etag");
            if (h != null && h.size() > 0) {
                etag = h.get(0);
            }
        }  
        if (respHeader.containsKey("Content-Type")) {
            List<String> h = respHeader.get("Content-Type");
            if (h != null && h.size() > 0) {
                contentType = h.get(0);
            }
        }                   
        // json parse? html parse? who knows? lets try...
        try {
            // The body is decoded with the platform default charset. If the text is not a JSON
            // object, the constructor throws before the assignment and json stays null. A null
            // mData throws here too and is caught, which leaves both json and jsonArray null.
            json = new JSONObject(new String(mData));
            if (json.has("response_code")) {
                // If response_code is present but not an integer, getInt throws after json is
                // already set. Control then reaches the array attempt, which fails on object text,
                // so json is kept, jsonArray stays null and response_code keeps the passed code.
                response_code = ResponseCode.get(json.getInt("response_code"));
            }
        } catch (Exception e) {
            // Do nothing
            // may be a json array
            try {
                // Reached only when the object path threw, so at most one of json and jsonArray is
                // set from valid text.
                jsonArray = new JSONArray( new String(mData));
            } catch (Exception ee) {
                // Do nothing
            }
        }
    }

    /**
     * Copies every field of r. response code, data, id, op group and op code are read through
     * getters, so subclass overrides of those getters apply, while the other fields are read
     * directly. Byte arrays are assigned, not copied, so both responses point at the same data and
     * reserved arrays.
     */
    public Response(Response r) {
        source = r.source;
        response_code = r.getResponseCode();
        mData = r.getData();
        json = r.json;
        jsonArray = r.jsonArray;
        mId =  r.getId();
        httpResult = r.httpResult;
        lastModified = r.lastModified;
        etag = r.etag;
        contentType = r.contentType;
        mMessageId = r.mMessageId;
        mReserved = r.mReserved;
        mOpGroup = r.getOpGroup();
        // validate runs last so an override sees every copied field. In Java it runs before the
        // subclass's own field initializers, so those fields still hold defaults at that point. No
        // other constructor here calls validate.
        mOpCode = r.getOpCode();
        // validate this response
        validate();
    }

    /**
     * Returns null when FsciHelper rejects the buffer, so callers must check the result. Frame
     * layout as read here: byte 1 is the op group, byte 2 the op code, bytes 3 to 4 the message
     * id, bytes 5 to 6 reserved, and bytes 9 up to the last two the payload. Bytes 0, 7 and 8 and
     * the final two bytes are not stored.
     */
    public static Response create(CommDevice device, byte[] buf) {
        
        // Create an FSCI response from this array of bytes
        if (FsciHelper.isValidMessage(buf)) {
            
            // Create the response
            Response resp = new Response(device);
            
            // Populate it
            resp.setOpGroup(buf[1]);
            resp.setOpCode(buf[2]);
            // The two bytes are passed to ByteUtilities.getShort as a new two-byte array, so the
            // byte order follows that helper.
            resp.setMessageId( ByteUtilities.getShort( Arrays.copyOfRange(buf, 3, 5) ) );
            resp.setReserved( Arrays.copyOfRange( buf, 5, 7) );
            // The payload length is buf.length - 11. For example, a 13-byte frame gives a payload
            // of bytes 9 and 10, and an 11-byte frame gives an empty payload. A frame shorter than
            // 11 bytes makes copyOfRange throw, because the start would pass the end.
            resp.setData( Arrays.copyOfRange( buf, 9, buf.length - 2 ) );
            
            return resp;
        }
        
        // Only create returns null; the constructors always produce an object.
        return null;
    }
    
    // Returns the response data
    public byte[] getData() {
        // Returns the stored array itself, so changes made by the caller show up in this response.
        return mData;
    }
    
    // Returns the ID associated with this response
    public String getId() {
        return mId;
    }
    
    public short getMessageId() {
        return mMessageId;
    }
    
    // Returns the Op Code associated with this response
    public byte getOpCode() {
        return mOpCode;
    }
    
    // Returns the Op Group associated with this response
    public byte getOpGroup() {
        return mOpGroup;
    }
    
    // Returns the result code associated with this response
    public ResponseCode getResponseCode() {
        return response_code;
    }

    /**
     * Changes only the raw bytes; json and jsonArray keep whatever was parsed in the constructor
     * and are not refreshed.
     */
    public void setData(byte[] data) {
        mData = data;
    }
    
    /**
     * mId starts as an empty string and is set only here or by the copy constructor.
     */
    public void setId(String id) {
        mId = id;
    }
    
    public void setMessageId(short messageId) {
        mMessageId = messageId;
    }
    
    public void setOpCode(byte opCode) {
        mOpCode = opCode;
    }
    
    /**
     * Setters store values without checks; create calls the op group, op code, message id,
     * reserved and data setters on a new response.
     */
    public void setOpGroup(byte opGroup) {
        mOpGroup = opGroup;
    }
    
    public void setReserved(byte[] reserved) {
        mReserved = reserved;
    }
    
    /**
     * Overrides any code taken from the JSON body, so calling it after construction has the final
     * say.
     */
    public void setResponseCode(ResponseCode code) {
        response_code = code;
    }
    
    // Override this method in derived classes to validate the contents of the response and types.
    protected void validate() {

    }
}
