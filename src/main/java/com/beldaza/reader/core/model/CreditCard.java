/*
 * Builds a serializable card record from the nested "card" object of a JSON response; only the
 * card number is exposed through a getter.
 */
package com.beldaza.reader.core.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCard implements Serializable {

    private String cardId;
    private String holderName;
    private String cardNumber;
    private String expiryMonth;
    private String expiryYear;
    private String cvc;
    private String creationDate;
    private long creationDateTimestamp;

    /**
     * Throws JSONException if "card" or any of its eight fields is absent. creationDateTimestamp
     * is read as a long and the rest as strings.
     */
    public CreditCard(JSONObject json) throws JSONException {
        JSONObject cardJson = json.getJSONObject("card");
        cardId = cardJson.getString("id");
        holderName = cardJson.getString("holderName");
        cardNumber = cardJson.getString("number");
        expiryMonth = cardJson.getString("expiryMonth");
        expiryYear = cardJson.getString("expiryYear");
        cvc = cardJson.getString("cvc");
        creationDate = cardJson.getString("creationDate");
        creationDateTimestamp = cardJson.getLong("creationDateTimestamp");
    }

    public String getCardNumber() {
        return cardNumber;
    }

}
