/*
 * Receives short and long clicks on an item view by position.
 */
package ai.garvevel.navigation.debug.inter;

import android.view.View;

public interface ItemClickListener {
     void onItemClick(View view, int position);
     void onItemLongClick(View view, int position);
}
