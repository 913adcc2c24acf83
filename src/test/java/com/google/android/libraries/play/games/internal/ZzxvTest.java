/*
 * Checks that zzxv's static fields are the very objects in da.a and ha.A, that zzbL and zzMV share
 * one instance, and what zza() and toString give.
 */
package com.google.android.libraries.play.games.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ZzxvTest {
    @Test
    public void constantsAreTheirHoldersInstancesInDeclarationOrder() {
        assertSame(zzxv.zza, da.a); // zzxv first, as callers use it: it initialises the holders
        assertSame(zzxv.zzMU, ha.A);
        assertSame(zzxv.zzbL, zzxv.zzMV);
        assertNotEquals(zzxv.zza, zzxv.zzb);
        // Equality is asserted against a fresh instance, so equals must not depend on identity.
        assertEquals(zzxv.zza, new zzxv("da.a", 7, null));
        assertEquals(0, zzxv.zza.zza());
        assertEquals(2074, zzxv.zzMU.zza());
        assertTrue(zzxv.zzMU.toString().endsWith(" name=ha.A>"));
    }
}
