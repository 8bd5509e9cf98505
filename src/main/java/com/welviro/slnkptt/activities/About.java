/*
 * Supplies the PTT logo drawable to the shared about screen that it extends.
 */
package com.welviro.slnkptt.activities;

import app.settings.AboutActivity;

import com.cisco.ptt.R;

/**
 * The about menu activity.
 */
public class About extends AboutActivity {

    @Override
    protected int getLogoResId() {
        return R.drawable.ptt_logo;
    }
}
