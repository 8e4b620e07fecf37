// Stand-in for de.ankri.views.Switch (a back-port of the two-state switch widget): the platform's own
// switch, a CompoundButton, with the constructor that layouts inflate.
package de.ankri.views;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
