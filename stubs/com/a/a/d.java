// Stand-in for the colour picker library's colour-selected listener (not served here): called
// with the colour of each swatch the user taps.
package com.a.a;

public interface d {

    void a(int selectedColor);
}
