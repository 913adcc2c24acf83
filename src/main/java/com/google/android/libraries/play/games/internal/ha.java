/*
 * Declares 27 package-private static final zzxv constants and nothing else. Each is built with the
 * string "ha." plus its own field name, a number, and null as the third argument. The numbers are
 * consecutive, running from 2048 through 2074 in field order.
 */
package com.google.android.libraries.play.games.internal;

/** Holds the zzxv constants 2048 to 2074, in zzxv's declaration order. */
final class ha {
  /**
   * Each value is 2048 plus the field's zero-based position, e.g. d at position 3 gets 2051.
   */
  static final zzxv a = new zzxv("ha.a", 2048, null);
  static final zzxv b = new zzxv("ha.b", 2049, null);
  static final zzxv c = new zzxv("ha.c", 2050, null);
  static final zzxv d = new zzxv("ha.d", 2051, null);
  static final zzxv e = new zzxv("ha.e", 2052, null);
  static final zzxv f = new zzxv("ha.f", 2053, null);
  static final zzxv g = new zzxv("ha.g", 2054, null);
  static final zzxv h = new zzxv("ha.h", 2055, null);
  static final zzxv i = new zzxv("ha.i", 2056, null);
  static final zzxv j = new zzxv("ha.j", 2057, null);
  static final zzxv k = new zzxv("ha.k", 2058, null);
  static final zzxv l = new zzxv("ha.l", 2059, null);
  static final zzxv m = new zzxv("ha.m", 2060, null);
  static final zzxv n = new zzxv("ha.n", 2061, null);
  static final zzxv o = new zzxv("ha.o", 2062, null);
  static final zzxv p = new zzxv("ha.p", 2063, null);
  static final zzxv q = new zzxv("ha.q", 2064, null);
  static final zzxv r = new zzxv("ha.r", 2065, null);
  static final zzxv s = new zzxv("ha.s", 2066, null);
  static final zzxv t = new zzxv("ha.t", 2067, null);
  static final zzxv u = new zzxv("ha.u", 2068, null);
  static final zzxv v = new zzxv("ha.v", 2069, null);
  static final zzxv w = new zzxv("ha.w", 2070, null);
  static final zzxv x = new zzxv("ha.x", 2071, null);
  static final zzxv y = new zzxv("ha.y", 2072, null);
  static final zzxv z = new zzxv("ha.z", 2073, null);
  /**
   * The last field breaks the lowercase run with an uppercase A and holds 2074, the 27th value.
   */
  static final zzxv A = new zzxv("ha.A", 2074, null);
}
