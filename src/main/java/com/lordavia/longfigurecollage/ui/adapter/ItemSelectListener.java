package com.lordavia.longfigurecollage.ui.adapter;

/**
 * Reports a tap on a list item: its position and the item itself.
 */
public interface ItemSelectListener {
    void onItemSelected(int position, Object item);
}
