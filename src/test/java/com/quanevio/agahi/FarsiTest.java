/*
 * Checks Farsi.Convert on the running SDK, where text comes back unchanged and null stays null. It
 * also checks Convert with Build.VERSION.SDK_INT forced to 10 by reflection, where letters map to
 * presentation forms by their place in a word, lam-alef joins into one form, a zero-width
 * non-joiner becomes a space, other characters are copied, a newline is appended and null gives
 * "".
 */
package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FarsiTest {

    @Test
    public void shapesLettersOnlyBelowApi11() {
        assertEquals("سلام", Farsi.Convert("سلام"));
        assertNull(Farsi.Convert(null));

        // SDK_INT is saved here and restored in the finally block, so a failed assertion cannot
        // leave the forced value for later tests in the same JVM.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        try {
            assertEquals("\uFE8F\n", Farsi.Convert("ب"));                     // isolated
            assertEquals("\uFE91\uFE92\uFE90\n", Farsi.Convert("ببب"));       // initial, medial, final
            assertEquals("\uFB58\uFEF4\uFB8F\n", Farsi.Convert("پیک"));       // Persian letters
            assertEquals("\uFE91\uFEAA\uFE8F\n", Farsi.Convert("بدب"));       // after non-joining dal: isolated
            assertEquals("\uFEFB\n", Farsi.Convert("لا"));                    // lam-alef
            assertEquals("\uFEB3\uFEFC\uFEE1\n", Farsi.Convert("سلام"));      // joined lam-alef
            assertEquals("\uFE8F \uFE8F\n", Farsi.Convert("ب\u200cب"));      // zero-width non-joiner
            assertEquals("12 \uFE8F\n", Farsi.Convert("12 ب"));               // others copied
            assertEquals("\n", Farsi.Convert(""));                            // trailing newline
            assertEquals("", Farsi.Convert(null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
