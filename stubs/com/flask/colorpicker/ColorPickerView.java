// Stand-in for the colour picker library's wheel types (not served here). The stand-in picker
// lays its swatches out in rows whatever the type.
package com.flask.colorpicker;

public class ColorPickerView {

    public enum WHEEL_TYPE {
        /**
         * This stub's enum has only FLOWER, while the library's also has CIRCLE.
         */
        FLOWER
    }
}
