/*
 * RecyclerView adapter that shows a snapshot of Bluetooth devices. Each row is inflated from a
 * data-binding layout and bound to its device, the selection listener and the shared
 * CallConnection. The collection is copied at construction, so later changes to the caller's
 * collection do not appear. A static helper picks a route icon from a Bluetooth major device
 * class, using the running CallActivity as the context for loading drawables.
 */
package app.data.convert;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.BluetoothDeviceItemBinding;

import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.Collection;

import org.linphone.call.CallActivity;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final ArrayList<BluetoothDevice> devices;
	private final BluetoothDeviceListener selectionHandler;
	private final CallConnection stateHandler;

	public BluetoothDeviceAdapter(BluetoothDeviceListener selectionHandler, Collection<BluetoothDevice> devices,
                                  CallConnection stateHandler) {
		this.selectionHandler = selectionHandler;
		// Copying into an ArrayList gives the index access onBindViewHolder needs and cuts the
		// link to the caller's collection.
		this.devices = new ArrayList<>(devices);
		this.stateHandler = stateHandler;
		notifyDataSetChanged();
	}

	/**
	 * Does nothing unless CallActivity reports itself active, because its instance supplies the
	 * context. Only the PHONE, WEARABLE and PERIPHERAL major classes map to an icon; any other
	 * type leaves the view's current image unchanged.
	 */
	public static void setRouteIcon(ImageView imageView, int type) {
		if (!CallActivity.isActive()) return;
		CallActivity activity = CallActivity.instance();
		Drawable drawable=null;
		switch (type) {
			case BluetoothClass.Device.Major.PHONE:
				drawable = ContextCompat.getDrawable(activity, R.drawable.ic_phone_bluetooth_speaker_black);
				break;
			case BluetoothClass.Device.Major.WEARABLE:
				drawable = ContextCompat.getDrawable(activity, R.drawable.ic_watch_black);
				break;
			case BluetoothClass.Device.Major.PERIPHERAL:
				drawable = ContextCompat.getDrawable(activity, R.drawable.ic_headphones_black);
				break;
		}
		if (drawable != null) { imageView.setImageDrawable(drawable); }
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		var device = devices.get(position);
		// A null entry skips binding, so a recycled row keeps what it showed before.
		if (device != null) {
			((DeviceViewHolder) holder).bind(stateHandler, device, selectionHandler);
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		var binding = DataBindingUtil.<BluetoothDeviceItemBinding>inflate(LayoutInflater.from(parent.getContext()), R.layout.bluetooth_device_item, parent, false);
		return new DeviceViewHolder(binding);
	}

	@Override
	public int getItemCount() {
		return devices != null ? devices.size() : 0;
	}

	private static class DeviceViewHolder extends RecyclerView.ViewHolder {

		private final BluetoothDeviceItemBinding binding;

		public DeviceViewHolder(@NonNull BluetoothDeviceItemBinding itemBinding) {
			super(itemBinding.getRoot());
			binding = itemBinding;
		}

		public void bind(CallConnection stateHandler,
                         BluetoothDevice device,
                         BluetoothDeviceListener selectionHandler) {
			binding.setConnection(stateHandler);
			binding.setDevice(device);
			binding.setListener(selectionHandler);
			// executePendingBindings applies the three variables at once instead of on the next
			// frame, so a recycled row does not briefly show the previous device.
			binding.executePendingBindings();
		}
	}


}
