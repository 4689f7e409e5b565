/*
 * Supplies an AdapterView with one simple_list_item_1 TextView per project, showing its name. The
 * project's id serves as the row id, so a click listener gets the chosen project's id directly.
 * Recycled rows arrive as convertView and are only given new text, not inflated again.
 */
package com.ixmenia.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmenia.model.Project;

import java.util.List;

/**
 * Rows of the project list: one project's name each.
 */
public class ProjectAdapter extends BaseAdapter {
    Context context;
    List<Project> projects;

    public ProjectAdapter(Context context, List<Project> projects) {
        this.context = context;
        this.projects = projects;
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public Object getItem(int position) {
        return projects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return projects.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1's root is a TextView, and only rows made here
        // come back as convertView.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        row.setText(projects.get(position).name);
        return row;
    }
}
