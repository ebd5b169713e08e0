/*
 * Single-method callback through which an operation hands back its string result.
 */
package cn.fensadex.common;

public interface StringCallback {
	
	public abstract void onResult(String result);
	
}
