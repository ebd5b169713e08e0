/*
 * Receives an error as a numeric code plus a message text.
 */
package cn.fensadex.common;

public interface ErrorListener {
    void onError(int code, String message);
}
