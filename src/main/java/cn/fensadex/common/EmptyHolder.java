/*
 * An empty class that declares no fields or methods.
 */
package cn.fensadex.common;

class EmptyHolder {
}
