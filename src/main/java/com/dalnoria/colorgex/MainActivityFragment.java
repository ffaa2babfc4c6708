/*
 * Keeps a hex field and an RGB field in sync and animates the toolbar and palette to the colour
 * entered, with text and icons switched to black or white for contrast. Each field has a
 * TextWatcher that parses its text, writes the converted value into the other field and recolours
 * the screen. The two boolean flags stop the watchers from feeding each other: the watcher that
 * starts an update sets its flag, the other watcher skips while it is set, and the starter's
 * afterTextChanged clears it. A settings panel slides in with copy and clear actions and is hidden
 * again by taps or focus changes elsewhere.
 */
package com.dalnoria.colorgex;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivityFragment extends Fragment implements View.OnClickListener,View.OnFocusChangeListener {

    /**
     * Matches the whole string as '#' plus exactly six hex digits; shorthand and '#'-less input
     * are normalised before validateHex sees it.
     */
    private static final String HEX_PATTERN =
            "^#([A-Fa-f0-9]{6})$";
    /**
     * Compiled once in onCreateView; validateHex must not run before that, and it replaces matcher
     * on every call.
     */
    private Pattern pattern;
    private Matcher matcher;
    /**
     * The toolbar and title are taken from the host activity so they can be recoloured along with
     * the palette.
     */
    Toolbar toolbar;
    EditText etHex,etRgb;
    Typeface typeface;
    RelativeLayout fullLayout;
    TextView toolbarTitle,mTextCopyRgb,mTextCopyHex,mTextClear,mTextCopyBoth,mTextClose;
    LinearLayout layout_settings;
    ImageView settings,mImageHexSymbol,mImageRgbSymbol;
    LinearLayout palette;
    /**
     * Set for the duration of one watcher's update so the other watcher ignores the setText it
     * causes.
     */
    private boolean rgbListener = false;
    private boolean hexListener = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main,container,false);

        pattern = Pattern.compile(HEX_PATTERN);
        typeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Quicksand-Regular.otf");

        etRgb = (EditText)view.findViewById(R.id.rgb);
        etHex = (EditText)view.findViewById(R.id.hex);

        mImageHexSymbol = (ImageView)view.findViewById(R.id.hex_symbol);
        mImageRgbSymbol = (ImageView)view.findViewById(R.id.rgb_symbol);

        settings = (ImageView)view.findViewById(R.id.action_settings);
        layout_settings = (LinearLayout)view.findViewById(R.id.layout_settings);
        // Starts hidden, so isVisible reports false until showSettings has run.
        layout_settings.setVisibility(View.INVISIBLE);

        // The host activity must be MainActivity, otherwise these casts throw ClassCastException.
        toolbar = ((MainActivity)getActivity()).toolbar;
        toolbarTitle = ((MainActivity)getActivity()).title;

        Typeface typefaceSettings = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Quicksand-Regular.otf");

        mTextCopyHex = (TextView)view.findViewById(R.id.text_copy_hex);
        mTextClear = (TextView)view.findViewById(R.id.text_clear);
        mTextCopyRgb = (TextView)view.findViewById(R.id.text_copy_rgb);
        mTextCopyBoth = (TextView)view.findViewById(R.id.text_copy_both);
        mTextClose = (TextView)view.findViewById(R.id.text_close);
        fullLayout = (RelativeLayout) view.findViewById(R.id.relative_layout);

        mTextCopyHex.setTypeface(typefaceSettings);
        mTextClear.setTypeface(typefaceSettings);
        mTextCopyRgb.setTypeface(typefaceSettings);
        mTextCopyBoth.setTypeface(typefaceSettings);
        mTextClose.setTypeface(typefaceSettings);

        palette = (LinearLayout) view.findViewById(R.id.palette);

        etRgb.setTypeface(typeface);
        etHex.setTypeface(typeface);

        // Focus moving on or off either field hides the settings panel (see onFocusChange).
        etHex.setOnFocusChangeListener(this);
        etRgb.setOnFocusChangeListener(this);

        initTextWatcher();
        initListener();

        return view;
    }

    /**
     * Every click goes to onClick, which dispatches on view id; the background and both fields are
     * registered only so that tapping them hides the panel.
     */
    public void initListener() {
        settings.setOnClickListener(this);
        mTextCopyRgb.setOnClickListener(this);
        mTextClear.setOnClickListener(this);
        mTextCopyHex.setOnClickListener(this);
        mTextCopyBoth.setOnClickListener(this);
        mTextClose.setOnClickListener(this);
        fullLayout.setOnClickListener(this);
        etRgb.setOnClickListener(this);
        etHex.setOnClickListener(this);
    }

    public void initTextWatcher() {

        etHex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skipped while the RGB watcher is writing into this field, so an RGB-driven
                // update does not convert back.
                if(!rgbListener){
                    hexListener = true;
                    String hexString = s.toString();

                    // Clearing the hex field clears the RGB field and returns to the primary
                    // colour.
                    if(hexString.length() == 0){
                        etRgb.setText("");
                        setBackgroundPrimary();
                    }
                    else if(s.length() == 3 || s.length() == 6 || (s.charAt(0) == '#' && (s.length() == 4 || s.length() == 7))) {
                        if(s.toString().charAt(0) == '#'){
                            hexString = s.toString().substring(1,s.length());
                        }

                        // expand shorthand form, e.g. "abc" -> "aabbcc"
                        if(hexString.length() == 3){
                            // Doubles each digit, so "f0a" becomes "ff00aa".
                            hexString = hexString.substring(0,1) + hexString.substring(0,1)
                                    + hexString.substring(1,2) + hexString.substring(1,2) + hexString.substring(2,3)
                                    + hexString.substring(2,3);
                        }

                        // Rejects lengths in range that hold non-hex characters, such as "ggg".
                        if(validateHex("#" + hexString)){
                            // hex2Rgb also starts the background and text colour animations;
                            // "ff00aa" puts "(255,0,170)" in the RGB field.
                            etRgb.setText(hex2Rgb(hexString));
                        }
                        else{
                            setBackgroundPrimary();
                            etRgb.setText("");
                        }
                    }
                    else {
                        setBackgroundPrimary();
                        etRgb.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                hexListener = false;
            }
        });


        etRgb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skipped while the hex watcher is writing into this field.
                if(!hexListener){
                    String rgbString = s.toString();
                    rgbListener = true;
                    // Empty text also fails validateRgb below, so the else branch runs as well.
                    if(rgbString.length() == 0){
                        etHex.setText("");
                        setBackgroundPrimary();
                    }
                    // For "255,0,170" this parses r=255, g=0, b=170 and writes "FF00AA" to the hex
                    // field, without a '#'.
                    if(validateRgb(rgbString)){
                        int r = Integer.parseInt(
                                splitRgb(rgbString)[0]
                        );
                        int g = Integer.parseInt(
                                splitRgb(rgbString)[1]
                        );
                        int b = Integer.parseInt(
                                splitRgb(rgbString)[2]
                        );
                        etHex.setText(rgb2Hex(r,g,b));
                    }
                    else{
                        etHex.setText("");
                        setBackgroundPrimary();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                rgbListener = false;
            }
        });
    }

    /**
     * Resets the palette and toolbar to the theme's primary colour with white icons and text, the
     * same look setTextColor gives dark colours.
     */
    public void setBackgroundPrimary(){
        setBackground(
                getResources().getColor(R.color.colorPrimary)
        );
        settings.setImageDrawable(getResources().getDrawable(R.drawable.ic_dots_horizontal_white_24dp));
        mImageHexSymbol.setImageDrawable(getResources().getDrawable(R.drawable.ic_pound_white_24dp));
        mImageRgbSymbol.setImageDrawable(getResources().getDrawable(R.drawable.ic_format_color_fill_white_24dp));
        setTextColorAnimation("#ffffff");
    }

    /**
     * Expects six hex digits without '#'; parsing as long and casting keeps the 24-bit value.
     * "ff00aa" gives 0xFF00AA, so r=255, g=0, b=170.
     */
    public String hex2Rgb(String colorStr) {
        int result = (int)Long.parseLong(colorStr,16);
        int r = (result >> 16) & 0xFF;
        int g = (result >> 8) & 0xFF;
        int b = (result >> 0) & 0xFF;

        setBackground(
                Color.rgb(r,g,b)
        );
        setTextColor(r,g,b);
        return "(" + r + "," + g + "," + b + ")";
    }

    public void setBackground(Integer colorTo) {
        // When the palette has no ColorDrawable, the animation starts from 0, which is transparent
        // black.
        Integer colorFrom = 0;
        Drawable background = palette.getBackground();
        if (background instanceof ColorDrawable)
            colorFrom = ((ColorDrawable) background).getColor();
        // ArgbEvaluator blends each channel separately over 500 ms, and every frame is applied to
        // both the toolbar and the palette so they stay the same colour.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(500);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                toolbar.setBackgroundColor((Integer)animator.getAnimatedValue());
                palette.setBackgroundColor((Integer)animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    public String rgb2Hex(int r,int g,int b) {
        // %02X gives two uppercase digits per channel, so 0..255 maps to "00".."FF"; callers
        // validate the range first, since larger values would widen the string.
        String hex = String.format("%02X%02X%02X",r,g,b);
        setBackground(
                Color.rgb(r,g,b)
        );
        setTextColor(r,g,b);
        return hex;
    }

    public void setTextColor(int r, int g, int b) {
        // Black text gets black icons and white text gets white icons, keeping icons readable on
        // the same background.
        String hexString = getContrastColor(r,g,b);
        setTextColorAnimation(hexString);
        if(hexString.equals("#000000")) {
            settings.setImageDrawable(getResources().getDrawable(R.drawable.ic_dots_horizontal_black_24dp));
            mImageHexSymbol.setImageDrawable(getResources().getDrawable(R.drawable.ic_pound_black_24dp));
            mImageRgbSymbol.setImageDrawable(getResources().getDrawable(R.drawable.ic_format_color_fill_black_24dp));
         } else {
            mImageHexSymbol.setImageDrawable(getResources().getDrawable(R.drawable.ic_pound_white_24dp));
            mImageRgbSymbol.setImageDrawable(getResources().getDrawable(R.drawable.ic_format_color_fill_white_24dp));
            settings.setImageDrawable(getResources().getDrawable(R.drawable.ic_dots_horizontal_white_24dp));
        }
    }

    public void setTextColorAnimation(String hexString){
        // Starts from the hex field's current colour, since the title and both fields are always
        // animated together and share it.
        Integer colorFrom = etHex.getCurrentTextColor();
        Integer colorTo = Color.parseColor(hexString);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(400);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                toolbarTitle.setTextColor((Integer)animator.getAnimatedValue());
                etHex.setTextColor((Integer)animator.getAnimatedValue());
                etRgb.setTextColor((Integer)animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    public boolean validateHex(String hex) {
        // matches() requires the whole string to fit the pattern, not just a substring.
        matcher = pattern.matcher(hex);
        return matcher.matches();
    }

    public boolean validateRgb(String rgb) {
        // Text with parentheses, such as the "(r,g,b)" that hex2Rgb writes, counts as invalid
        // here.
        if(rgb.contains(")") || rgb.contains("(")){
            return false;
        } else if(!rgb.contains(",") && !rgb.contains(",,")) {
            return false;
        } else {
            // String.split drops trailing empty strings, so "1,2," gives two parts and fails the
            // count check, while "1,,2" keeps an empty middle part that fails the isEmpty check.
            String[] rgbParts = splitRgb(rgb);
            if(rgbParts.length != 3 || rgbParts[0].isEmpty() || rgbParts[1].isEmpty() || rgbParts[2].isEmpty()) {
                return false;
            } else {
                try {
                    int r = Integer.parseInt(rgbParts[0]);
                    int g = Integer.parseInt(rgbParts[1]);
                    int b = Integer.parseInt(rgbParts[2]);

                    // Each part must lie in 0..255; "-1" parses but is rejected here, while " 12"
                    // with a space throws and is rejected below.
                    return !(r > 255 || r < 0 || g > 255 || g < 0 || b > 255 || b < 0);
                } catch (NumberFormatException e) {
                    // A part that is no number, or too long for an int, is no colour byte either.
                    return false;
                }
            }
        }
    }

    public String[] splitRgb(String rgb){
        // The argument is a regex, and trailing empty parts are removed.
        return rgb.split(",");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.action_settings:
                // The keyboard is hidden only when some view has focus; the token comes from the
                // clicked view's window.
                View focus = getActivity().getCurrentFocus();
                if(focus != null){
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Opens the panel after the keyboard has been asked to close.
                showSettings();
                break;
            case R.id.text_copy_rgb:
                copyToClipboard(etRgb.getText().toString());
                superToast(getResources().getString(R.string.copied_rgb));
                break;
            case R.id.text_copy_hex:
                // Strips a leading '#' if present and adds one, so the clipboard always gets
                // exactly one.
                copyToClipboard("#" + etHex.getText().toString().replaceFirst("^#", ""));
                superToast(getResources().getString(R.string.copied_hex));
                break;
            case R.id.text_copy_both:
                // Gives two lines, such as "Hex : #FF00AA" and "Rgb : 255,0,170".
                String both = "Hex : #" + etHex.getText().toString().replaceFirst("^#", "") + "\n" + "Rgb : "+ etRgb.getText().toString();
                copyToClipboard(both);
                superToast(getResources().getString(R.string.copied_both));
                break;
            case R.id.text_clear:
                // Clearing the hex field runs its watcher, which also clears the RGB field under
                // the hexListener guard.
                etHex.setText("");
                etRgb.setText("");
                setBackgroundPrimary();
                // The slide-down animation only plays when the panel is actually showing.
                if(isVisible(layout_settings)){
                    hideSettings();
                }
                break;
            case R.id.text_close:
                hideSettings();
                break;
            case R.id.relative_layout:
                if(isVisible(layout_settings)){
                    hideSettings();
                }
                break;
            case R.id.hex:
                if(isVisible(layout_settings)){
                    hideSettings();
                }
                break;
            case R.id.rgb:
                if(isVisible(layout_settings)){
                    hideSettings();
                }
                break;
        }
    }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    public boolean isVisible(View view){
        return view.getVisibility() == View.VISIBLE;
    }

    public void showSettings(){
        // The animation is started before the view is made visible, so the panel slides in from
        // the bottom.
        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.bottom_up);
        layout_settings.startAnimation(animation);
        layout_settings.setVisibility(View.VISIBLE);
    }

    public void hideSettings(){
        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.bottom_down);
        layout_settings.startAnimation(animation);
        layout_settings.setVisibility(View.INVISIBLE);
    }

    public void copyToClipboard(String text){
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has no label; only the plain text is stored.
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
    }

    public void superToast(String message) {
        // A short black popup over the activity, shown for 500 ms.
        final SuperActivityToast superToast = new SuperActivityToast(getActivity());
        superToast.setDuration(500);
        superToast.setText(message);
        superToast.setBackground(SuperToast.Background.BLACK);
        superToast.setTextSize(SuperToast.TextSize.SMALL);
        superToast.setAnimations(SuperToast.Animations.POPUP);
        superToast.show();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Runs on focus gain and loss alike, so moving between the fields hides the panel too.
        if(isVisible(layout_settings)){
            hideSettings();
        }
    }

    // picks black or white text depending on the relative luminance of the background
    public String getContrastColor(int r,int g,int b) {

        // Scales each channel from 0..255 to 0..1.
        double[] c = {r/255.0,g/255.0,b/255.0};
        for(int i=0;i<c.length;i++) {
            // Linearises sRGB channels: small values are divided by 12.92 and the rest take the
            // gamma curve, as in the WCAG relative luminance formula.
            if(c[i] <= 0.03928) {
                c[i] = c[i]/12.92;
            } else {
                c[i] = Math.pow((c[i] + 0.055)/1.055,2.4);
            }
        }

        // Weights the channels by the eye's sensitivity, green most. For (255,0,170) blue
        // linearises to about 0.40, giving l = 0.2126 + 0.0722 * 0.40 ≈ 0.24.
        double l = 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];

        // 0.179 is where contrast with black, (l+0.05)/0.05, equals contrast with white,
        // 1.05/(l+0.05). The example 0.24 is above it, so it gets black text, and pure white (l =
        // 1) does too.
        return l > 0.179 ? "#000000" : "#ffffff";
    }
}
