// Stand-in for the colour picker library's colour-selected listener (not served here): called
// with the colour of each swatch the user taps.
package com.flask.colorpicker;

public interface OnColorSelectedListener {

    void onColorSelected(int selectedColor);
}
