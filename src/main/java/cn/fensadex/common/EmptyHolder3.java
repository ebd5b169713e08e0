/*
 * Declares an empty package-private class with no fields or methods.
 */
package cn.fensadex.common;

class EmptyHolder3 {
}
