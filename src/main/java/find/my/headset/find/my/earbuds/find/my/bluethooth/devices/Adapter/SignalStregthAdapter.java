/*
 * Shows scanned devices as rows of R.layout.item_device, one row per entry in the list passed to
 * the constructor. A tapped row starts BluetoothStrengthActivity with four extras: the name, the
 * MAC, the rssi text and the signal word. The adapter keeps the caller's list reference, not a
 * copy. After changing that list, the caller must notify the adapter before rows and getItemCount
 * agree.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity.BluetoothStrengthActivity;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Model.DeviceRecyclerView;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.R;

import java.util.ArrayList;

/**
 * Lists the scanned devices. A tap on a row opens the strength screen for that device.
 */
public class SignalStregthAdapter extends RecyclerView.Adapter<SignalStregthAdapter.ViewHolder> {
    private final ArrayList<DeviceRecyclerView> devicelist;

    public SignalStregthAdapter(ArrayList<DeviceRecyclerView> devicelist) {
        this.devicelist = devicelist;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; true would attach it
        // twice and throw.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final DeviceRecyclerView item = devicelist.get(position);
        final Context context = holder.itemView.getContext();
        // The rssi text ends in " dBm", the four characters BluetoothStrengthActivity cuts off.
        final String rssi = item.getRssi() + " dBm";
        // numBars is the index into signal_levels, so it must lie within that array. The scan test
        // shows index 1 reading Excellent, 2 Good and 3 Fair.
        final String signal = context.getResources().getStringArray(R.array.signal_levels)[item.getNumBars()];
        holder.txtName.setText(item.getdeviceName());
        holder.txtMac.setText(item.getMac());
        holder.txtRssi.setText(rssi);
        holder.txtSignal.setText(signal);
        // The listener captures the item, rssi and signal from this bind. Each rebind of a
        // recycled row replaces the listener, so a tap always opens the device the row is showing
        // now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BluetoothStrengthActivity.class);
                // The tapping test shows the strength screen showing these values back in its
                // fields, so the keys here and there must stay the same.
                intent.putExtra("dispositivo", item.getdeviceName());
                intent.putExtra("mac", item.getMac());
                intent.putExtra("rssi", rssi);
                intent.putExtra("signal", signal);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devicelist.size();
    }

    /**
     * Looks up the four TextViews once per inflated row, so binding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName;
        final TextView txtMac;
        final TextView txtRssi;
        final TextView txtSignal;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            txtMac = itemView.findViewById(R.id.txtMac);
            txtRssi = itemView.findViewById(R.id.txtRssi);
            txtSignal = itemView.findViewById(R.id.txtSignal);
        }
    }
}
