/*
 * Holds the Bluetooth devices found during discovery and shows each one's name and address.
 * setDevices replaces the whole list from a set. insertOrUpdate replaces a device with the same
 * address or adds it at the end. A logo appears only for named devices that the Bluetooth
 * controller recognizes as its watch type.
 */
package com.meta.mm.ui.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeviceDiscoveryListAdapter extends BaseAdapter {

    /**
     * Never null, so getCount needs no null check, unlike the other adapters.
     */
    private List<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();

    private MetawatchBluetoothController mMetawatchBluetoothController;

    private LayoutInflater mInflater;

    public DeviceDiscoveryListAdapter(Activity context) {
        mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(context.getApplicationContext());
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDeviceList = new ArrayList<BluetoothDevice>();
    }

    public void clear() {
        mDeviceList.clear();
        notifyDataSetChanged();
    }

    public void setDevices(Set<BluetoothDevice> devices) {

        // Clearing first makes the list match the given set exactly. The order is whatever the
        // set's iterator gives.
        mDeviceList.clear();

        Iterator<BluetoothDevice> bluetoothDeviceIterator = devices.iterator();

        while (bluetoothDeviceIterator.hasNext()) {

            mDeviceList.add(bluetoothDeviceIterator.next());
        }

        notifyDataSetChanged();
    }

    /**
     * Devices match by address. For example, a device whose address is already at index 2 replaces
     * that entry and keeps its place, while a new address is added last. Each path refreshes the
     * list once.
     */
    public void insertOrUpdate(BluetoothDevice device) {
        for (int i = 0; i < mDeviceList.size(); i++) {
            BluetoothDevice existed = mDeviceList.get(i);
            if (existed.getAddress().equals(device.getAddress())) {
                mDeviceList.set(i, device);
                notifyDataSetChanged();
                return;
            }
        }
        mDeviceList.add(device);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DeviceViewHolder viewHolder;
        // The fade-in, which uses the platform's short animation time, runs only on newly inflated
        // rows. Recycled rows keep their full opacity.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.listitem_devicediscovery, null);

            viewHolder = new DeviceViewHolder();
            viewHolder.mAddressTextView = (TextView) convertView.findViewById(R.id.listitem_address_text);
            viewHolder.mNameTextView = (TextView) convertView.findViewById(R.id.listitem_devicename_text);
            viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.listitem_logo_image);
            convertView.setTag(viewHolder);

            // Animation
            convertView.setAlpha(0.0f);
            convertView.setVisibility(View.VISIBLE);
            convertView.animate().alpha(1f).setDuration(mInflater.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
        }
        else {
            viewHolder = (DeviceViewHolder) convertView.getTag();
        }

        BluetoothDevice device = mDeviceList.get(position);

        viewHolder.mNameTextView.setText(device.getName());
        viewHolder.mAddressTextView.setText(device.getAddress());

        // A device without a name hides the logo without asking the controller about it.
        if (TextUtils.isEmpty(device.getName())) {
            // INVISIBLE rather than GONE keeps the logo's space, so the text stays lined up across
            // rows.
            viewHolder.mImageView.setVisibility(View.INVISIBLE);
        }
        else if (mMetawatchBluetoothController.isMetawatchDevice(device)) {
            viewHolder.mImageView.setVisibility(View.VISIBLE);
            viewHolder.mImageView.setImageResource(R.drawable.image_meta_logo);
        }
        else {
            viewHolder.mImageView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private class DeviceViewHolder {
        TextView mAddressTextView;

        TextView mNameTextView;

        ImageView mImageView;
    }

}
