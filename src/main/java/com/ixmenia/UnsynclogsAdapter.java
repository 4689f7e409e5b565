/*
 * Shows each pending Access log as a row with the employee's name and id and whether it was an
 * entry or exit at what time. Names are looked up per row from DataBaseHelper by employee id,
 * retried with a leading zero when the first lookup finds no name.
 */
package com.ixmenia;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmenia.model.Access;
import com.ixmenia.model.Employee;
import com.ixmenia.utils.DataBaseHelper;

import java.util.List;

public class UnsynclogsAdapter extends BaseAdapter{

	private Activity activity;
	private List<Access> data;

	/**
	 * Static and reassigned by every constructor, so all instances share the latest inflater.
	 */
	private static LayoutInflater inflater=null;
	DataBaseHelper db;
	ViewHolder viewHolder;

	public UnsynclogsAdapter(Activity activity, List<Access> data) {
		this.activity = activity;
		this.data = data;
		db = DataBaseHelper.getInstance(this.activity);
		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the Access at it.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A new row is inflated only when no recycled view is given; recycled rows carry their
		// holder in the tag.
		if(vi==null){
			vi = inflater.inflate(R.layout.logs_row,parent,false);

			viewHolder = new ViewHolder();
			viewHolder.title=(TextView)vi.findViewById(R.id.attendancemode);
			viewHolder.detail=(TextView)vi.findViewById(R.id.attendancedetail);
			vi.setTag(viewHolder);

		} else {
			viewHolder= (ViewHolder)vi.getTag();
		}

		Employee user = db.get_employee_compid(data.get(position).empid);
		// Fallback: empid "123" is looked up again as "0123", and the row then shows that padded
		// id.
		if(user.name == null){
			/********Retry the lookup with a leading zero *******/
			if( data.get(position).empid !=null ) {
				String new_id = "0" +data.get(position).empid;
				Employee user1 = db.get_employee_compid(new_id);
				viewHolder.title.setText(user1.name+"( "+new_id+" )");
			}
		}else {
			viewHolder.title.setText(user.name+"( "+data.get(position).empid+" )");
		}
		// Any entry value other than 1 is shown as an exit.
		if(data.get(position).entry == 1){
			viewHolder.detail.setText("Entry @ ");
		}else {
			viewHolder.detail.setText("Exit @ ");
		}
		viewHolder.detail.append(data.get(position).time.toString());
		return vi;
	}

	private static class ViewHolder {

		TextView title;
		TextView detail;
	}
}
