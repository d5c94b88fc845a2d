/*
 * Turns a layout resource id plus a root view into the matching view binding. A static table maps
 * each of seven R.layout ids to a local index 1–7. getDataBinder switches on that index and
 * accepts the view only if its tag is "layout/<name>_0". getLayoutId does the reverse lookup
 * through LAYOUT_NAMES. The index is also a 1-based position in LAYOUT_NAMES, so the table, the
 * switch cases and the array must keep the same order.
 */
package com.lanralin.snapmobileandroid;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.BluetoothDeviceItemBinding;
import app.databinding.CallHistoryBinding;
import app.databinding.ItemChatandsmsBinding;
import app.databinding.ContactItemBinding;
import app.databinding.ItemVoicemailBinding;
import app.databinding.PresenceCardBinding;
import app.databinding.PresenceRowBinding;

import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * SparseIntArray.get returns 0 for an absent key, so 0 means "not one of these layouts" in every
   * lookup below.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(7);

  static {
    // Value n pairs with LAYOUT_NAMES[n - 1]; for example item_contact gets 4 and its name sits at
    // index 3.
    layoutIds.put(R.layout.bluetooth_device_item, 1);
    layoutIds.put(R.layout.item_call_history, 2);
    layoutIds.put(R.layout.item_chatandsms, 3);
    layoutIds.put(R.layout.item_contact, 4);
    layoutIds.put(R.layout.item_contact_details, 5);
    layoutIds.put(R.layout.item_contact_details_bottom_sheet, 6);
    layoutIds.put(R.layout.item_voicemail, 7);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view without a tag cannot be matched to a layout variant, so this throws instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts only the "_0" tag of its layout; any other tag, such as
      // "layout/item_contact_1", throws IllegalArgumentException naming that layout.
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/bluetooth_device_item_0".equals(tag)) {
            return new BluetoothDeviceItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for bluetooth_device_item is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/item_call_history_0".equals(tag)) {
            return new CallHistoryBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_call_history is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/item_chatandsms_0".equals(tag)) {
            return new ItemChatandsmsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_chatandsms is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/item_contact_0".equals(tag)) {
            return new ContactItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_contact is invalid. Received: " + tag);
        }
        // Binding classes do not follow the layout names here: item_contact_details yields
        // PresenceRowBinding and its bottom-sheet layout yields PresenceCardBinding.
        case  5: {
          if ("layout/item_contact_details_0".equals(tag)) {
            return new PresenceRowBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_contact_details is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/item_contact_details_bottom_sheet_0".equals(tag)) {
            return new PresenceCardBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_contact_details_bottom_sheet is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/item_voicemail_0".equals(tag)) {
            return new ItemVoicemailBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_voicemail is invalid. Received: " + tag);
        }
      }
    }
    // Unknown layout ids end here with null rather than an exception.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; after that check this overload returns null for
      // every input.
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /** The layout id for a root view's tag such as "layout/item_contact_0". */
  @Override
  public int getLayoutId(String tag) {
    // Tags that are null, lack the "layout/" prefix or have fewer than 10 characters give 0.
    if (tag == null || !tag.startsWith("layout/") || tag.length() < 10) {
      return 0;
    }
    // Drops the 7-character prefix and a 2-character suffix, so "layout/item_contact_0" becomes
    // "item_contact"; a tag ending "_10" keeps a trailing "_" and matches nothing.
    String name = tag.substring("layout/".length(), tag.length() - 2);
    for (int i = 0; i < layoutIds.size(); i++) {
      int layoutId = layoutIds.keyAt(i);
      // valueAt(i) - 1 indexes LAYOUT_NAMES, and keyAt(i) at the same position is the layout id
      // returned.
      if (LAYOUT_NAMES[layoutIds.valueAt(i) - 1].equals(name)) {
        return layoutId;
      }
    }
    return 0;
  }

  /** The names of the binding variables that the bindings number: 4 listener, 6 presence. */
  @Override
  public String convertBrIdToString(int localId) {
    // Ids other than 0, 4 and 6 give null.
    return localId == 0 ? "_all" : localId == 4 ? "listener" : localId == 6 ? "presence" : null;
  }

  private static final String[] LAYOUT_NAMES = {"bluetooth_device_item", "item_call_history", "item_chatandsms",
      "item_contact", "item_contact_details", "item_contact_details_bottom_sheet", "item_voicemail"};
}
