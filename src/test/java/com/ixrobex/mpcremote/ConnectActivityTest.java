package com.ixrobex.mpcremote;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;

import com.ixrobex.mpcremote.activities.ConnectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    @Test
    public void opensWithTheDefaultTheme() {
        Host.settings("127.0.0.250", null);
        ConnectActivity connect = Host.launch();
        assertEquals(Color.parseColor("#202124"), ((ColorDrawable) connect.findViewById(R.id.root).getBackground()).getColor());
    }
}
