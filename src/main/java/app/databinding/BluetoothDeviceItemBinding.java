package app.databinding;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.callback.ClickHandler;
import app.data.convert.BluetoothDeviceAdapter;
import app.data.convert.BluetoothDeviceListener;
import app.data.convert.CallConnection;

/**
 * Binding of a Bluetooth device row (bluetooth_device_item): the device's icon and name. A tap
 * hands the device to the listener for the call's connection.
 */
public class BluetoothDeviceItemBinding extends ViewDataBinding implements ClickHandler.ClickCallback {

    public final ImageView routeIcon;
    public final TextView nameText;
    private CallConnection mConnection;
    private BluetoothDevice mDevice;
    private BluetoothDeviceListener mListener;
    private boolean mDirty;

    public BluetoothDeviceItemBinding(final DataBindingComponent component, final View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 3, null, null));
    }

    private BluetoothDeviceItemBinding(final DataBindingComponent component, final View root, final Object[] views) {
        super(component, root, 0);
        routeIcon = (ImageView) views[1];
        nameText = (TextView) views[2];
        for (Object view : views) {
            ((View) view).setTag(null);
        }
        setRootTag(root);
        root.setOnClickListener(new ClickHandler(this, 1));
        invalidateAll();
    }

    @Override
    public void handleClick(final int id, final View view) {
        if (mListener != null) {
            mListener.onDeviceChanged(mConnection, mDevice);
        }
    }

    public void setConnection(final CallConnection connection) {
        mConnection = connection;
    }

    public void setDevice(final BluetoothDevice device) {
        mDevice = device;
        invalidateAll();
    }

    public void setListener(final BluetoothDeviceListener listener) {
        mListener = listener;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirty = false;
        }
        final BluetoothDevice device = mDevice;
        if (device == null) {
            return;
        }
        final BluetoothClass deviceClass = device.getBluetoothClass();
        if (deviceClass != null) {
            BluetoothDeviceAdapter.setRouteIcon(routeIcon, deviceClass.getMajorDeviceClass());
        }
        nameText.setText(device.getName());
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }
}
