/*
 * Posts the request in the background and parses the XML answer into a ProjectList of id and name
 * pairs. Only when valid is 1 and at least one project came back does it replace the stored
 * projects through DataBaseHelper.update_projects. onPostExecute then hands the list, or null
 * after any exception, to the callback on the main thread.
 */
package com.ixmenia;

import android.content.Context;
import android.os.AsyncTask;

import com.ixmenia.model.Project;
import com.ixmenia.model.ProjectList;
import com.ixmenia.utils.AttendHelper;
import com.ixmenia.utils.DataBaseHelper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * Fetches the company's projects and saves them in the local database in place of the old
 * ones. The callback gets the ProjectList, or null when the request fails.
 */
public class GetProjects extends AsyncTask<MyProjectListParams, Void, ProjectList> {
	Callback callback;
	Context context;

	public GetProjects(Callback callback, Context context) {
		this.callback = callback;
		this.context = context;
	}

	@Override
	protected ProjectList doInBackground(MyProjectListParams... params) {
		try {
			Element root = EmployeeSend.parse(AttendHelper.post(params[0].url, params[0].pair));
			ProjectList list = new ProjectList();
			// A missing or non-numeric valid tag makes parseInt throw, so the task returns null
			// just as for a failed request.
			list.valid = Integer.parseInt(EmployeeSend.text(root, "valid"));
			list.msg = EmployeeSend.text(root, "msg");
			list.projects = new ArrayList<>();
			NodeList nodes = root.getElementsByTagName("project");
			for (int i = 0; i < nodes.getLength(); i++) {
				Project project = new Project();
				project.id = Integer.parseInt(EmployeeSend.text((Element) nodes.item(i), "id"));
				project.name = EmployeeSend.text((Element) nodes.item(i), "name");
				list.projects.add(project);
			}
			// An empty answer, or valid other than 1, leaves the stored projects untouched, since
			// update_projects deletes every row before it inserts.
			if (list.valid == 1 && list.projects.size() > 0) {
				DataBaseHelper.getInstance(context).update_projects(list.projects);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(ProjectList result) {
		callback.run(result);
	}
}
