/*
 * Parses an options JSON response into a list of Content entries, a list of message strings and a
 * status string, all filled once in the constructor. The constructor reads the contents array
 * first if present, then the e_msg array and the status, and the setters can replace any of them
 * afterwards.
 */
package jp.co.bravazo.android.fortune_app.model.option;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Option {

    private static final String JSON_KEY_CONTENTS = "contents";
    private static final String JSON_KEY_REVIEW_REQUEST_TEXT = "review_request_text";
    private static final String JSON_KEY_E_MSG = "e_msg";
    private static final String JSON_KEY_STATUS = "status";

    private List<Content> contents = new ArrayList<Content>();
    private List<String> e_msg = new ArrayList<String>();
    private String status;

    private static final String TAG = Option.class.getSimpleName();

    public Option(JSONObject jsonObject) throws JSONException {
        // A missing or null contents key leaves the list empty. Once the key is present, each
        // element must be an object with a review_request_text string, or getJSONObject/getString
        // throw JSONException and construction fails.
        if (!jsonObject.isNull(JSON_KEY_CONTENTS)) {
            JSONArray contents = jsonObject.getJSONArray(JSON_KEY_CONTENTS);
            for (int i = 0, size = contents.length(); i < size; i++) {
                Content content = new Content();
                JSONObject contentObject = contents.getJSONObject(i);
                content.setReview_request_text(contentObject.getString(JSON_KEY_REVIEW_REQUEST_TEXT));
                this.contents.add(content);
            }
        }

        // Unlike contents, e_msg and status are read without a null check, so a missing key throws
        // JSONException out of the constructor.
        JSONArray e_msgs = jsonObject.getJSONArray(JSON_KEY_E_MSG);
        for (int i = 0, size = e_msgs.length(); i < size; i++) {
            e_msg.add(e_msgs.getString(i));
        }

        status = jsonObject.getString(JSON_KEY_STATUS);
    }

    /**
     * Returns the list itself, not a copy, so a caller that changes it changes this Option.
     */
    public List<Content> getContents() {
        return contents;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }

    public List<String> getE_msg() {
        return e_msg;
    }

    public void setE_msg(List<String> e_msg) {
        this.e_msg = e_msg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Option{" +
                "contents=" + contents +
                ", e_msg=" + e_msg +
                ", status='" + status + '\'' +
                '}';
    }
}
