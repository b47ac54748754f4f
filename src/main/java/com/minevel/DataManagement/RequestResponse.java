package com.minevel.DataManagement;

import java.util.HashMap;

/**
 *
 * DataRequest Response Class used to handle and convey the errors and messages from the DataRequest
 *
 */
public class RequestResponse {

    //Static error codes
	public static final int RESPONSE_ERROR_UNREACHABLE = 1;
	/**
	 * These ids mark failures; success is signalled by non-null response bytes.
	 */
	public static final int RESPONSE_ERROR_FILE_NOT_FOUND = 2;
	public static final int RESPONSE_ERROR_XML_NOT_WELL_FORMATTED = 3;
	public static final int RESPONSE_ERROR_COULD_NOT_PARSE_JSON = 4;
    /**
     * Shares the value 4 with the JSON error, so the two cannot be told apart by errorID.
     */
    public static final int RESPONSE_ERROR_COULD_NOT_PARSE_XML = 4;
    /**
     * Equals the int default, so a response built without an error id reads as NO_CONNECTION.
     */
    public static final int RESPONSE_ERROR_NO_CONNECTION = 0;

    //Basic parts of the class
    public byte[] response = null;
    public HashMap<String, Object> responseHashMap = null;
    public String errorMessage = null;
    public int errorID;

    /**
     * Constructor for the RequestResponse Class
     */
    public RequestResponse()
    {
    }

    /**
     * Constructor for the RequestResponse Class
     *
     * @param errorID - specified error id
     * @param errorMessage - error message to be displayed for debugging purposes
     */
    public RequestResponse(int errorID, String errorMessage) {
        this.errorID = errorID;
        this.errorMessage = errorMessage;
    }

    /**
     * Constructor for the RequestResponse Class
     *
     * @param responseHashMap - HashMap containing the returned response
     */
    public RequestResponse(HashMap<String, Object> responseHashMap) {
        this.responseHashMap = responseHashMap;
    }

    /**
     * Constructor for the RequestResponse Class
     *
     * @param responseHashMap - HashMap containing the returned response
     * @param errorID - specified error id
     * @param errorMessage - error message to be displayed for debugging purposes
     */
    public RequestResponse(HashMap<String, Object> responseHashMap, int errorID, String errorMessage) {
        this.responseHashMap = responseHashMap;
        this.errorID = errorID;
        this.errorMessage = errorMessage;
    }

    /**
     * Constructor for the RequestResponse Class
     *
     * @param response - byte[] containing the returned response
     */
    public RequestResponse(byte[] response) {
        // DataSource treats a response as success only when these bytes are non-null. A map-only
        // response goes to the cache and failure path.
        this.response = response;
    }

    /**
     * Constructor for the RequestResponse Class
     *
     * @param response - byte[] containing the returned response
     * @param errorID - specified error id
     * @param errorMessage - error message to be displayed for debugging purposes
     */
    public RequestResponse(byte[] response, int errorID, String errorMessage) {
        this.response = response;
        this.errorID = errorID;
        this.errorMessage = errorMessage;
    }
}
