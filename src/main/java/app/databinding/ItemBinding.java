/*
 * Base for list-row bindings without binding variables. Subclass setters store values and call
 * invalidateAll, and each executeBindings clears dirty before drawing.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * The shared part of the list-row bindings that rebind every view on any change: one dirty flag,
 * set by invalidateAll and cleared when the bindings run; they bind no variable by id and observe
 * no field.
 */
public abstract class ItemBinding extends ViewDataBinding {

    /**
     * Starts true so a new binding counts as pending before its first run; reads and writes go
     * through the instance lock.
     */
    protected boolean dirty = true;

    protected ItemBinding(Object component, View root) {
        super(component, root, 0);
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id is reported as unknown, so rows are fed only through the subclass
        // setters.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
