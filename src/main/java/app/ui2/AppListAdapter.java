package app.ui2;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;

import com.pelrelio.genio.R;
import com.pelrelio.parent.apps.AllAppsFragment;
import com.pelrelio.parent.apps.AppItem;

import java.util.ArrayList;

import app.sync.FirebaseSync;
import app.sync.IconDownloader;
import app.sync.PhoneList;
import app.ui.UiHelper;
import app.common.AppUtils;
import app.common.SettingsStore;

/**
 * Binds AppItem rows; each row's look depends on the item's version and priority.
 */
public class AppListAdapter extends ArrayAdapter<AppItem>  {
	private Context context;
	private AllAppsFragment appListStore;

	public AppListAdapter(Context context, ArrayList<AppItem> appList, AllAppsFragment appListStore) {
		super(context, 0, appList);
		this.context=context;
		this.appListStore=appListStore;
	}

	public AppListAdapter(Context context, ArrayList<AppItem> appList) {
		this(context, appList, null);
	}



	@Override
	public int getItemViewType(int position) {
		// Gives 0 or 1 by row parity, which must stay within the count of 2 from getViewTypeCount.
		return position%2;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View current, ViewGroup parent) {
		ViewHolder viewHolder;
		final AppItem data = getItem(position);
		if (current == null) {
			current = LayoutInflater.from(getContext())
					.inflate(R.layout.listamenu_apps2, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (CheckedTextView) current.findViewById(R.id.txtOpc2);
			viewHolder.logo=(ImageButton) current.findViewById(R.id.imgLogo) ;
			// The handler is attached only on inflation, so it reads the item from the logo tag,
			// which every bind resets.
			viewHolder.logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Send the next state of the tapped app for the selected device
                  AppItem data = (AppItem) v.getTag();
				  boolean canCamera= SettingsStore.getInstance(v.getContext()).getWebcam(PhoneList.SELECTED)!=0;
                    String pck= data.getPackageName();
                  // Camera packages act only when the selected device's webcam setting is
                  // non-zero; other apps always act.
                  if(!AppListStore.isSpecialApp(data)||canCamera){
					  if(data.isVisible()){
						  // A visible app sends status 1 for version 2, 0 for version 1 and 2 for
						  // version 0; other versions send nothing.
						  if(data.getVersion()==2){
							  FirebaseSync.sendStatus(PhoneList.SELECTED, pck, "1");

                          }else if(data.getVersion()==1){
                              FirebaseSync.sendStatus(PhoneList.SELECTED,pck, "0");
                          }else if(data.getVersion()==0){

							  FirebaseSync.sendStatus(PhoneList.SELECTED, pck, "2");
						  }


					  }else{
						  // A hidden app is first marked locked locally, then sends 0 for version
						  // 1 and 1 for version 0.
						  data.setLocked(true);
						  if(data.getVersion()==1){
                              FirebaseSync.sendStatus(PhoneList.SELECTED, pck, "0");
                          }else if(data.getVersion()==0|| data.getVersion()==0 ){
							  FirebaseSync.sendStatus(PhoneList.SELECTED, pck, "1");
                          }

					  }

                  }
				}
			});
			viewHolder.logo.setTag(data);

			current.setTag(viewHolder); 
		}else {
			viewHolder = (ViewHolder) current.getTag(); 
			data.isLocked();
		}


		Drawable icon = IconDownloader.loadIcon(context, data.getPackageName());
		// Falls back to the launcher icon when loadIcon returns null.
		if (icon == null) {
			icon = parent.getContext().getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher);
		}

		viewHolder.logo.setTag(data); 
		viewHolder.title.setText(data.getName());  
		// Version 0 rows get grey italic text and a grayscale icon; other versions get normal text
		// and the original icon.
		if(data.getVersion()==0){
			current.setBackgroundResource(R.drawable.layerlist_appitem_disabled);
			viewHolder.title.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
			viewHolder.title.setTypeface(Typeface.create(AppUtils.getBarlowBoldFont(current.getContext()), Typeface.ITALIC));
			Drawable grayscaleIcon = UiHelper.toGrayscale(icon);
			viewHolder.logo.setImageDrawable(grayscaleIcon);
		}
		else{
			if(data.getVersion()==1){ 
				current.setBackgroundResource(R.drawable.layerlist_appitem);
			}else{ 
				current.setBackgroundResource(R.drawable.layerlist_appitem_extra);
			}
			viewHolder.title.setTypeface(Typeface.create(AppUtils.getBarlowBoldFont(current.getContext()), Typeface.NORMAL));
			viewHolder.logo.setImageDrawable(icon);
		}

		// Priority 6 or 5 replaces the version background and sets the check state; other
		// priorities keep both as they are.
		if(data.getPriority()==6){
		   current.setBackgroundResource(R.drawable.layerlist_appitem);
		 	viewHolder.title.setChecked(false);

		}else if(data.getPriority()==5){
			current.setBackgroundResource(R.drawable.layerlist_pressedappitem);
					viewHolder.title.setChecked(true);
		}


		return current;
	}

	private static class ViewHolder {
		CheckedTextView title;
		ImageButton logo;

	}

	
}
