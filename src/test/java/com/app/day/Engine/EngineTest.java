/*
 * Pins down shared Engine helpers: Italian amount formatting and parsing, fiscal code validation,
 * and the reversible encryption of stored values. It also checks startFragment's placement of
 * fragments in R.id.frameContent with their arguments and back stack. Amount tests run both ways,
 * formatting a value and reading the formatted text back, so the two helpers must stay in step.
 */
package com.app.day.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.app.day.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules that Engine carries for every screen. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void amountsAreWrittenItalianStyleAndReadBack() {
        // Worked example: 1234.5 gets a point as thousands separator and a comma with two
        // decimals, giving "1.234,50"; amounts below one keep the leading zero.
        assertEquals("1.234,50", Engine.formatDouble(1234.5));
        assertEquals("0,50", Engine.formatDouble(0.5));
        // Round trip: the parser accepts the thousands point, decimal comma and a trailing " €",
        // and gives back 1234.5.
        assertEquals(1234.5, Engine.formatStringForDouble(Engine.formatDouble(1234.5) + " €"), 0);
        // the server's amounts use a decimal point
        assertEquals(12.5, Engine.formatStringForDouble("12.50"), 0);
        // formatStringAsDouble takes a server amount with a point and returns the display form
        // with a comma and two decimals.
        assertEquals("12,50", Engine.formatStringAsDouble("12.5"));
        // An empty string reads as 0 instead of throwing.
        assertEquals(0, Engine.formatStringForDouble(""), 0);
    }

    @Test
    public void fiscalCodeNeedsItsLayoutAndControlLetter() {
        assertTrue(Engine.codiceFiscaleValid("RSSMRA85T10A562S"));
        // Lower case input passes, so the check is case-insensitive.
        assertTrue(Engine.codiceFiscaleValid("rssmra85t10a562s"));
        // Same layout with only the last character changed fails, so the final letter is checked
        // against the others.
        assertFalse(Engine.codiceFiscaleValid("RSSMRA85T10A562T"));
        // A code two characters short fails on length alone.
        assertFalse(Engine.codiceFiscaleValid("RSSMRA85T10A56"));
        assertFalse(Engine.codiceFiscaleValid(""));
    }

    @Test
    public void storedValuesAreEncryptedAndReadBack() {
        String stored = Engine.EncryptValue("a0000000-0000-4000-8000-000000000001");
        // The stored form must differ from the input, so the value is not kept as written.
        assertNotEquals("a0000000-0000-4000-8000-000000000001", stored);
        // DecryptValue reverses EncryptValue exactly.
        assertEquals("a0000000-0000-4000-8000-000000000001", Engine.DecryptValue(stored));
        // a value that was stored in plain text reads as "" and the splash falls back to it
        assertEquals("", Engine.DecryptValue("plain-text"));
    }

    @Test
    public void startFragmentShowsTheFragmentWithItsArgumentsOnTheBackStack() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // startFragment places fragments in R.id.frameContent, so the bare activity is given a
        // container with that id.
        frame.setId(R.id.frameContent);
        activity.setContentView(frame);
        Fragment first = new Fragment();
        Fragment second = new Fragment();
        Bundle arguments = new Bundle();
        arguments.putString("uuid", "x");
        // Null arguments are accepted for the first fragment.
        Engine.startFragment(activity, first, null);
        Engine.startFragment(activity, second, arguments);
        // Fragment transactions run on the main looper, so it is idled before the container is
        // inspected.
        ShadowLooper.idleMainLooper();
        assertSame(second, activity.getSupportFragmentManager().findFragmentById(R.id.frameContent));
        assertEquals("x", second.getArguments().getString("uuid"));
        // Two entries means both calls, the first included, were added to the back stack.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Popping once brings the first fragment back into the container.
        assertSame(first, activity.getSupportFragmentManager().findFragmentById(R.id.frameContent));
    }
}
