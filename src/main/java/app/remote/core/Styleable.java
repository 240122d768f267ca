package app.remote.core;

import com.ixrobex.mpcremote.R;

/**
 * The attribute arrays of the custom views, declared in res/values/attrs.xml in the index order
 * that the views read them.
 */
public final class Styleable {
    public static final int[] DaisySeekBar = R.styleable.DaisySeekBar;
    public static final int[] MaskedButton = R.styleable.MaskedButton;
}
