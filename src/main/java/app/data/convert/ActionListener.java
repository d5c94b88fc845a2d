/*
 * Single-method callback that hands an InputContentInfoCompat to its implementer.
 */
package app.data.convert;

import androidx.core.view.inputmethod.InputContentInfoCompat;

public interface ActionListener {

	void onAction(InputContentInfoCompat action);
}
