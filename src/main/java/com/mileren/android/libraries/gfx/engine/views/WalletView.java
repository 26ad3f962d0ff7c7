package com.mileren.android.libraries.gfx.engine.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The wallet at the bottom of the playground: a row of StickersViews that stickers are dragged
 * from onto the scene and dropped back on.
 */
public class WalletView extends LinearLayout {

    public WalletView(Context context) {
        super(context);
    }

    public WalletView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
