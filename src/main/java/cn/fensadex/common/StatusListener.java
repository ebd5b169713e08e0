/*
 * Receives an integer result reported for a given string key.
 */
package cn.fensadex.common;

public interface StatusListener {
    void onStatus(String key, int result);
}
