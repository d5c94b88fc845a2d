/*
 * ViewModelProvider factory that builds ContactViewModel with the Application it was given and
 * rejects every other requested class.
 */
package app.data.convert;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import viewmodel.ContactViewModel;

public class AppViewModelFactory implements ViewModelProvider.Factory {

    private final Application application;

    public AppViewModelFactory(Application application) {
        this.application = application;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a supertype such as ViewModel itself, and in each accepted
        // case a ContactViewModel fits T, so the unchecked cast holds.
        if (modelClass.isAssignableFrom(ContactViewModel.class)) {
            //noinspection unchecked
            return (T) new ContactViewModel(application);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
