/*
 * Feeds a RecyclerView with rows describing service records, each row tinted by the record's
 * status. Two lists are held: mData is what the rows show, and mDataCopy is the full set that
 * filter rebuilds mData from before every row is redrawn. Each row's view holder caches its child
 * views, and only its add-photos button reports clicks, passing the row's adapter position to the
 * listener registered with setClickListener.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceListRecyclerViewAdapter extends RecyclerView.Adapter<ServiceListRecyclerViewAdapter.ViewHolder> {

    /**
     * Rows currently shown; getItemCount and onBindViewHolder read it, and filter clears and
     * refills it.
     */
    private List<Service> mData;
    /**
     * Unfiltered source list that filter copies matches from; it is only read here.
     */
    private List<Service> mDataCopy;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    Context context;

    // data is passed into the constructor
    ServiceListRecyclerViewAdapter(Context context, List<Service> mData, List<Service> mDataCopy) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = mData;
        this.mDataCopy = mDataCopy;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.service_row, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Maps a status name to a background colour by exact, case-sensitive key. Any other value,
     * including null, which a HashMap reports as absent, falls back to red. The eleven-entry map
     * is built afresh on each call.
     */
    private int getColor(String status) {
        Map<String, String> map = new HashMap<>();
        map.put("create","#ffffff");
        map.put("reopen","#ffdbbe");
        map.put("cancelation","#ffc1c1");
        map.put("priceoffer","#fbff8f");
        map.put("cancelationclient","#ffacb0");
        map.put("ready","#bfddff");
        map.put("accept","#bcffb2");
        map.put("acceptclient","#a0ff9c");
        map.put("cancel","#ffc1c1");
        map.put("close","#dcdcdc");
        map.put("repaired","#ccccff");
        if (map.containsKey(status)) {
            return Color.parseColor( map.get(status) );
        } else {
            return Color.parseColor("#ff0000");
        }
    }

    /**
     * Rebuilds the shown list from the full list. An empty query restores every record. Otherwise
     * a record is kept when the lower-cased query is a substring of its lower-cased phone number,
     * client name, device name or person name, or equals its service id exactly. A null query
     * throws NullPointerException at isEmpty.
     */
    public void filter(String text) {
        mData.clear();
        if(text.isEmpty()){
            mData.addAll(mDataCopy);
        } else{
            text = text.toLowerCase();

            for(Service item: mDataCopy){
                // Example: query "12" keeps a record with id 12 or phone 501123456, but not one
                // whose only link is id 123, since the id must match in full.
                if(item.getPhoneNumber().toLowerCase().contains(text) || item.getClientName().toLowerCase().contains(text) || String.valueOf(item.getServiceId()).equals(text)  || item.getDeviceName().toLowerCase().contains(text)  || item.getPersonName().toLowerCase().contains(text)){
                    mData.add(item);
                }
            }
        }
        // Tells the RecyclerView to rebind all rows, as any number of positions may have changed.
        notifyDataSetChanged();
    }

    // binds the data to the view in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Service srv = mData.get(position);

        // The title strip's colour comes from getColor, so an unknown status shows as red.
        holder.titleContainer.setBackgroundColor(getColor(srv.getServiceStatus()));
        holder.deviceName.setText(srv.getDeviceName());
        holder.description.setText(srv.getDescription());
        holder.phoneNumber.setText(srv.getPhoneNumber());
        holder.photoCount.setText(srv.getPhotoCount());
        holder.activityAge.setText(srv.getActivityAge());
        holder.serviceAge.setText(srv.getServiceAge());
        holder.personName.setText(srv.getPersonName());
        holder.clientName.setText(srv.getClientName());
        holder.serviceId.setText(String.valueOf(srv.getServiceId()));

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView deviceName;
        TextView description;
        TextView phoneNumber;
        TextView photoCount;
        TextView clientName;
        TextView personName;
        TextView activityAge;
        TextView serviceAge;
        TextView serviceId;
        ConstraintLayout titleContainer;
        Button buttonAddPhotos;

        public ViewHolder(View itemView) {
            super(itemView);
            serviceId = itemView.findViewById(R.id.serviceId);
            titleContainer = itemView.findViewById(R.id.titleContainer);
            deviceName = itemView.findViewById(R.id.deviceName);
            description = itemView.findViewById(R.id.description);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            photoCount = itemView.findViewById(R.id.photoCount);
            clientName = itemView.findViewById(R.id.clientName);
            personName = itemView.findViewById(R.id.personName);
            activityAge = itemView.findViewById(R.id.activityAge);
            serviceAge = itemView.findViewById(R.id.serviceAge);
            buttonAddPhotos = itemView.findViewById(R.id.buttonAddPhotos);

            // Only this button is wired to the holder, so taps elsewhere on the row do not reach
            // the listener.
            buttonAddPhotos.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the tapped button view and the row's adapter position, which can be
            // RecyclerView.NO_POSITION while the row is being updated. With no listener set, the
            // tap is ignored.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        // Passing null turns click reporting off, since onClick checks for it.
        this.mClickListener = itemClickListener;
    }

    // implement this to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
