/*
 * Holds one ImageView and one TextView reference in a single object.
 */
package com.beldavel.xmt;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    ImageView iv;
    TextView tv;
}
