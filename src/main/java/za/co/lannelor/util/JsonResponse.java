package za.co.lannelor.util;

import com.google.gson.JsonObject;

/**
 * Result of an API call: whether it succeeded, the HTTP status code, the JSON body and, on
 * failure, a message for the user. success stays false until a call sets it.
 */
public class JsonResponse {
    public boolean success = false;
    public int responseCode;
    public JsonObject jsonObject;
    public String errorString;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public JsonObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }
}
