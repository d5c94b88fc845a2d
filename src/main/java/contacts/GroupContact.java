/*
 * Only a setter is shown; the stored value lives as long as the ViewModel, which its owner's
 * ViewModelStore keeps across configuration changes.
 */
package contacts;

import androidx.lifecycle.ViewModel;

/**
 * The login screen's view model: it keeps the host id that LoginFragment stores in onPause, so the
 * value outlives the fragment's view.
 */
public class GroupContact extends ViewModel {
    private String hostId;

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }
}
