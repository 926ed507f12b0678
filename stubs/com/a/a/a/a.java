// Stand-in for the colour picker library's OK-button listener (not served here): gets the dialog,
// the selected colour and all the colours offered.
package com.a.a.a;

import android.content.DialogInterface;

public interface a {

    void a(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
