/*
 * Binds one Bluetooth device row. The public constructor maps the tagged views; the private one
 * stores them, clears their tags and wires the row tap. executeBindings draws the icon and name
 * from mDevice. Only setDevice triggers a rebind, while the connection and listener are read when
 * the row is tapped.
 */
package app.databinding;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import app.data.convert.BluetoothDeviceAdapter;
import app.data.convert.BluetoothDeviceListener;
import app.data.convert.CallConnection;

/**
 * Binding of a Bluetooth device row (bluetooth_device_item, views tagged binding_1 and
 * binding_2): the device's kind as an icon and its name; a tap sends the call's audio to it
 * through the listener.
 */
public class BluetoothDeviceItemBinding extends ItemBinding {

    public final ImageView deviceIcon;
    public final TextView deviceName;
    private CallConnection mConnection;
    private BluetoothDevice mDevice;
    private BluetoothDeviceListener mListener;

    public BluetoothDeviceItemBinding(DataBindingComponent component, View root) {
        // Maps three entries. Index 0 is not kept as a field; 1 and 2 are the icon and the name.
        this(component, root, mapBindings(component, root, 3, null, null));
    }

    private BluetoothDeviceItemBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root);
        deviceIcon = (ImageView) views[1];
        deviceName = (TextView) views[2];
        // The binding tags were needed only for mapping. Every entry, index 0 included, must be a
        // View for this loop.
        for (Object view : views) ((View) view).setTag(null);
        setRootTag(root);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setDevice, or with no listener, does nothing. The connection is
                // passed even if it is still null.
                if (mListener != null && mDevice != null) mListener.onDeviceChanged(mConnection, mDevice);
            }
        });
        invalidateAll();
    }

    public void setConnection(CallConnection connection) { mConnection = connection; }

    public void setDevice(BluetoothDevice device) { mDevice = device; invalidateAll(); }

    public void setListener(BluetoothDeviceListener listener) { mListener = listener; }

    @Override
    @SuppressLint("MissingPermission")
    protected void executeBindings() {
        synchronized (this) {
            // Cleared first, under the same lock that invalidateAll uses, so a change made during
            // binding marks the row dirty again.
            dirty = false;
        }
        // With no device the views keep what they showed before.
        if (mDevice == null) return;
        // A device with no Bluetooth class keeps the previous icon but still gets its name.
        if (mDevice.getBluetoothClass() != null) {
            BluetoothDeviceAdapter.setRouteIcon(deviceIcon, mDevice.getBluetoothClass().getMajorDeviceClass());
        }
        deviceName.setText(mDevice.getName());
    }
}
