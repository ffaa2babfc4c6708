/*
 * Robolectric tests drive a fresh activity through its views: typing in the hex or RGB field,
 * settings panel slides, clipboard copies with their toast, and clearing. Each test checks the
 * other field and the colours afterwards. Colour checks first idle the main looper so delayed
 * recolouring has finished. To show a reset as a real change, tests with bad input first enter a
 * valid colour and idle.
 */
package com.dalnoria.colorgex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Palette and toolbar colour before any valid input and after every reset, always paired with
     * white text.
     */
    private static final int PRIMARY = 0xFF3F51B5;
    private MainActivity activity;
    private EditText hex, rgb;
    private View panel;

    @Before
    public void start() {
        // setup() runs create, start and resume and makes the window visible, so the fragment's
        // views exist and isShown checks can pass.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        hex = activity.findViewById(R.id.hex);
        rgb = activity.findViewById(R.id.rgb);
        panel = activity.findViewById(R.id.layout_settings);
    }

    /** The toasts' manager is one for the process: a toast left over from an earlier test would hold back the next. */
    @After
    public void cancelToasts() {
        SuperActivityToast.cancelAllSuperActivityToasts();
    }

    @Test
    public void startShowsToolbarFieldsAndHiddenPanel() {
        assertTrue(activity.toolbar.isShown());
        // A zero result means the action bar's own title is off; the name comes from the title
        // view instead.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals("Colorgex", activity.title.getText().toString());
        assertTrue(activity.title.isShown());
        assertEquals(PRIMARY, paletteColor());
        for (EditText field : new EditText[]{hex, rgb}) {
            assertTrue(field.isShown());
            // Robolectric's typeface shadow keeps the asset path the typeface was created from as
            // its family name.
            assertEquals("fonts/Quicksand-Regular.otf", shadowOf(field.getTypeface()).getFontDescription().getFamilyName());
        }
        assertTrue(activity.findViewById(R.id.action_settings).isShown());
        // INVISIBLE rather than GONE, so the closed panel still keeps its layout space.
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void hexFillsRgbAndRecoloursWithBlackText() {
        // 0xFF, 0x80 and 0x00 give 255, 128 and 0, and the leading '#' on the second input is
        // optional.
        hex.setText("FF8000");
        assertEquals("(255,128,0)", rgb.getText().toString());
        assertColours(0xFFFF8000, Color.BLACK);
        hex.setText("#000080");
        assertEquals("(0,0,128)", rgb.getText().toString());
        assertColours(0xFF000080, Color.WHITE);
    }

    @Test
    public void shorthandHexIsExpanded() {
        // Each shorthand digit is doubled: a to aa is 170, b to bb is 187, c to cc is 204.
        hex.setText("#abc");
        assertEquals("(170,187,204)", rgb.getText().toString());
        assertColours(0xFFAABBCC, Color.BLACK);
    }

    @Test
    public void rgbFillsHexAndRecoloursWithWhiteText() {
        // RGB typed without brackets still converts; the hex comes out uppercase with no '#', and
        // 128 becomes 80.
        rgb.setText("0,0,128");
        assertEquals("000080", hex.getText().toString());
        assertColours(0xFF000080, Color.WHITE);
    }

    @Test
    public void contrastTurnsAtRelativeLuminance() {
        // Relative luminance 0.17907 and 0.17900: one step of blue apart, either side of 0.179.
        hex.setText("79792A");
        assertColours(0xFF79792A, Color.BLACK);
        hex.setText("797929");
        assertColours(0xFF797929, Color.WHITE);
    }

    @Test
    public void badHexOrEmptiedFieldResets() {
        // The five-digit case has neither three nor six digits, and the empty case stands for a
        // cleared field.
        for (String bad : new String[]{"GG0000", "12345", ""}) {
            hex.setText("FF8000");
            idle();
            hex.setText(bad);
            assertEquals("", rgb.getText().toString());
            assertColours(PRIMARY, Color.WHITE);
        }
    }

    @Test
    public void rgbOutOfRangeMissingEmptyOrBracketedIsRefused() {
        // Cases in order: a component above 255, two components, an empty component, brackets, a
        // number beyond int range, and empty input. The assertion message names the failing case.
        for (String bad : new String[]{"256,0,0", "1,2", "1,,2", "(1,2,3)", "9999999999,0,0", ""}) {
            rgb.setText("255,128,0");
            idle();
            rgb.setText(bad);
            assertEquals(bad, "", hex.getText().toString());
            assertColours(PRIMARY, Color.WHITE);
        }
    }

    @Test
    public void rgbFieldTakesOnlyDigitsAndCommas() {
        // Appending through the Editable runs the field's input filter, leaving only digits and
        // commas; the hex then shows each channel padded to two digits.
        rgb.getText().append("(1a,2-,3)");
        assertEquals("1,2,3", rgb.getText().toString());
        assertEquals("010203", hex.getText().toString());
    }

    @Test
    public void settingsPanelOpensAndEachWayClosesIt() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        hex.requestFocus();
        shadowOf(activity).setCurrentFocus(hex); // Robolectric reports focus only so
        imm.showSoftInput(hex, 0);
        click(R.id.action_settings);
        // Opening the settings panel must also hide the soft keyboard.
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Closes the panel so every loop pass starts from a closed panel.
        click(R.id.text_close);
        // The closers are the close text, the background layout and both fields; 0 stands for
        // moving focus to the RGB field without a click.
        for (int closer : new int[]{R.id.text_close, R.id.relative_layout, R.id.hex, R.id.rgb, 0}) {
            click(R.id.action_settings);
            assertEquals(View.VISIBLE, panel.getVisibility());
            // The opening slide starts a full panel height below.
            assertEquals(100f, startY(panel.getAnimation()), 0.01f);
            if (closer == 0) {
                rgb.requestFocus();
            } else {
                click(closer);
            }
            assertEquals(View.INVISIBLE, panel.getVisibility());
            // The closing slide starts where the open panel rests.
            assertEquals(0f, startY(panel.getAnimation()), 0.01f);
        }
    }

    @Test
    public void copyHex() {
        hex.setText("FF8000");
        click(R.id.text_copy_hex);
        assertCopied("#FF8000", R.string.copied_hex);
        hex.setText("#000080");
        // The copy always adds a leading '#', whether or not the field had one.
        click(R.id.text_copy_hex);
        assertCopied("#000080", R.string.copied_hex);
    }

    @Test
    public void copyRgb() {
        hex.setText("FF8000");
        click(R.id.text_copy_rgb);
        assertCopied("(255,128,0)", R.string.copied_rgb);
    }

    @Test
    public void copyBoth() {
        rgb.setText("255,128,0");
        click(R.id.text_copy_both);
        // Each field is copied as it reads: RGB typed without brackets stays bare, while RGB
        // filled in from hex keeps its brackets.
        assertCopied("Hex : #FF8000\nRgb : 255,128,0", R.string.copied_both);
        hex.setText("#FF8000");
        click(R.id.text_copy_both);
        assertCopied("Hex : #FF8000\nRgb : (255,128,0)", R.string.copied_both);
    }

    @Test
    public void clearEmptiesFieldsResetsColoursAndClosesPanel() {
        hex.setText("FF8000");
        click(R.id.action_settings);
        click(R.id.text_clear);
        assertEquals("", hex.getText().toString());
        assertEquals("", rgb.getText().toString());
        assertColours(PRIMARY, Color.WHITE);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void idle() {
        // Runs every main-thread task due within the next 600 ms, enough for the delayed colour
        // changes checked here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private int paletteColor() {
        // Assumes the palette background is a plain ColorDrawable; any other drawable would fail
        // the cast.
        return ((ColorDrawable) activity.findViewById(R.id.palette).getBackground()).getColor();
    }

    /** After the fades: palette, toolbar, title, fields and icons as a person sees them. */
    private void assertColours(int background, int text) {
        idle();
        assertEquals(background, paletteColor());
        assertEquals(background, ((ColorDrawable) activity.toolbar.getBackground()).getColor());
        for (TextView view : new TextView[]{activity.title, hex, rgb}) {
            assertEquals(text, view.getCurrentTextColor());
        }
        // Only black or white text is expected, and each one selects its matching icon set.
        boolean black = text == Color.BLACK;
        assertIcon(R.id.action_settings, black ? R.drawable.ic_dots_horizontal_black_24dp : R.drawable.ic_dots_horizontal_white_24dp);
        assertIcon(R.id.hex_symbol, black ? R.drawable.ic_pound_black_24dp : R.drawable.ic_pound_white_24dp);
        assertIcon(R.id.rgb_symbol, black ? R.drawable.ic_format_color_fill_black_24dp : R.drawable.ic_format_color_fill_white_24dp);
    }

    private void assertIcon(int view, int drawable) {
        // The shadow records which resource the drawable was inflated from.
        assertEquals(drawable, shadowOf(((ImageView) activity.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    /** Where the panel's slide starts, for a panel 100 pixels high: 100 below for bottom_up, 0 for bottom_down. */
    private float startY(Animation animation) {
        // Width, height and parent sizes are all 100, so sizes relative to the view or its parent
        // work out to 100 pixels.
        animation.initialize(100, 100, 100, 100);
        Transformation transformation = new Transformation();
        // With no start time set, the call takes time 0 as the start, giving the first frame.
        animation.getTransformation(0, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // Index 5 of the 3x3 matrix is the vertical translation.
        return values[5];
    }

    private void assertCopied(String text, int message) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Lets the toast's posted display run before the view tree is searched for its text.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(message)));
    }

    private static View findText(View view, String text) {
        // Searches depth first and returns the first match, or null if none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
