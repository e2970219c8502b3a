/*
 * Holds one review request text, which Option's constructor fills from JSON; toString gives a
 * one-line form for logging.
 */
package jp.co.bravazo.android.fortune_app.model.option;

public class Content {
    private String review_request_text;

    public String getReview_request_text() {
        return review_request_text;
    }

    public void setReview_request_text(String review_request_text) {
        this.review_request_text = review_request_text;
    }

    @Override
    public String toString() {
        return "Content [review_request_text=" + review_request_text + "]";
    }
}
