/*
 * Click callback carrying the item's position and the View that was clicked.
 */
package app.data.convert;

import android.view.View;

public interface IndexedViewListener {

    void onItemClick(int itemIndex, View view);

}
