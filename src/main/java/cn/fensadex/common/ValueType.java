/*
 * Declares a package-private enum of seven value-kind constants, T_BOOL through T_VARIANT.
 */
package cn.fensadex.common;

enum ValueType { 
  T_BOOL, 
  T_INT32, 
  T_DOUBLE, 
  T_POINTER, 
  T_OBJECT, 
  T_STRING, 
  T_VARIANT
}
