package devicelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.pelrelio.genio.R;
import com.pelrelio.sync.PhoneData;

import app.chat.PhotoCache;
import app.common.SettingsStore;
import app.sync.PhoneList;

import java.util.ArrayList;

/**
 * One row per linked phone: the child's photo and name, checked for the selected phone.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<PhoneData> devices;

    public DeviceListAdapter(Context context, ArrayList<PhoneData> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.devicelist_item, parent, false);
        String serial = devices.get(position).getSnumber();
        SettingsStore settings = SettingsStore.getInstance(context);
        CheckedTextView name = row.findViewById(R.id.txtDevice);
        name.setText(settings.getHijoNombre(serial));
        name.setChecked(serial.equals(PhoneList.SELECTED));
        Drawable photo = PhotoCache.getDrawable(context, settings.getHijoUid(serial), true, false);
        ImageView image = row.findViewById(R.id.imgDevice);
        if (photo != null) {
            image.setImageDrawable(photo);
        } else {
            image.setImageResource(R.drawable.ic_smartphone_black_24dp);
        }
        return row;
    }
}
