/*
 * Declares an empty package-private class with no members.
 */
package cn.fensadex.common;

class EmptyHolder2 { }
