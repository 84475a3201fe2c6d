/*
 * Stand-in for the shop's server (see README, "Stand-in server"): the plain web pages whose
 * addresses the app loads: the device login form, the premium subscription page, the add-card page
 * and a plain shop page. No real sign-in or payment happens here.
 */
package com.beldaza.shopserver;

import java.util.Map;

final class Pages {

    private Pages() {
    }

    static String esc(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head>\n<body style=\"font-family:sans-serif;margin:16px\">\n<h1>"
                + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    private static String error(String error) {
        return error == null ? "" : "<p style=\"color:#b00020\">" + esc(error) + "</p>\n";
    }

    private static String field(String label, String name, Object value) {
        return "<p><label>" + label + "<br><input name=\"" + name + "\" value=\"" + esc(value) + "\"></label></p>\n";
    }

    private static String hidden(String name, Object value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">\n";
    }

    /** The device login: its submit registers the device and ends at beldaza://registered. */
    static String login(Map<String, String> q, String error) {
        StringBuilder b = new StringBuilder("<p>Sign in with your email to link this device to your account.</p>\n")
                .append(error(error)).append("<form method=\"post\" action=\"/login\">\n")
                .append(field("Email", "email", q.get("email")))
                .append(field("Name", "name", q.get("name")))
                .append(field("Surname", "surname", q.get("surname")));
        for (String k : new String[] {"serialNumber", "publicKey", "deviceType", "language", "deviceModel", "appVersion", "osVersion"}) {
            b.append(hidden(k, q.get(k)));
        }
        b.append("<p><button type=\"submit\">Sign in</button></p>\n</form>\n<p><a href=\"beldaza://finish\">Cancel</a></p>");
        return page("Sign in", b.toString());
    }

    /** After the login: its link goes on to the app's address, which ends the login in the app. */
    static String registered(String appAddress) {
        return page("Signed in", "<p>This device is linked to your account.</p>\n<p><a href=\"" + esc(appAddress)
                + "\">Continue</a></p>");
    }

    static String subscribe(Map<String, Object> plan, Map<String, Object> user, String token, String message) {
        if (user == null) return page("Premium subscription", "<p>This page must be opened from the app.</p>");
        return page("Premium subscription", "<p>" + esc(plan.get("name")) + ": up to " + esc(plan.get("maxSubscriptionBooks"))
                + " books at a time for " + esc(plan.get("price")) + " " + esc(plan.get("currency")) + " every "
                + esc(plan.get("days")) + " days.</p>\n<p>Account: " + esc(user.get("email")) + "</p>\n" + error(message)
                + "<form method=\"post\" action=\"/shop/user/landing-subscribe\">\n" + hidden("token", token)
                + "<p><button type=\"submit\">Subscribe</button></p>\n</form>");
    }

    static String addCard(String token, String error) {
        return page("Add a card", error(error) + "<form method=\"post\" action=\"/adyen.gateway/store\">\n" + hidden("token", token)
                + field("Card holder", "holderName", "") + field("Card number", "number", "")
                + field("Expiry month (MM)", "expiryMonth", "") + field("Expiry year (YYYY)", "expiryYear", "")
                + field("CVC", "cvc", "") + "<p><button type=\"submit\">Save card</button></p>\n</form>\n"
                + "<p><a href=\"/adyen.gateway/return?authResult=CANCELLED\">Cancel</a></p>");
    }

    /**
     * Unlike the shop, this page only lists each book's title, author and price, with no way to
     * buy from it.
     */
    static String shop(Store store) {
        StringBuilder b = new StringBuilder("<ul>\n");
        for (Map<String, Object> book : store.books.values()) {
            b.append("<li>").append(esc(book.get("title"))).append(", ").append(esc(book.get("author"))).append(": ")
                    .append(esc(book.get("storePrice"))).append(' ').append(esc(book.get("currency"))).append("</li>\n");
        }
        return page(String.valueOf(Store.map(store.shop.get("shop")).get("name")), b.append("</ul>").toString());
    }
}
