/*
 * Shows a static about screen; onCreate only inflates the about layout and adds no other
 * behaviour.
 */
package com.zallato.tongqu.ui;

import android.os.Bundle;

import com.zallato.tongqu.R;

public class AboutActy extends TqBaseActy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acty_about);
    }
}
