/*
 * Lets the user pick a project from the locally saved list. onResume asks the server for projects
 * through GetProjects, passing the stored device ID. When the callback runs, the screen is shown
 * and filled from the database, with a toast when the reply was empty, invalid or missing. Tapping
 * a project saves its name and ID in preferences and closes the screen.
 */
package com.ixmenia;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmenia.model.Project;
import com.ixmenia.model.ProjectList;
import com.ixmenia.utils.DataBaseHelper;
import com.ixmenia.utils.ProjectAdapter;

import java.util.List;

public class ProjectListActivity extends AppCompatActivity {
        SharedPreferences sharedPreferences;
        LinearLayout mainlayout;
        ListView list;
        /**
         * Projects shown in the list; the click handler indexes into it by position, so it must
         * hold the same data the adapter shows.
         */
        List<Project> prjlist;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_project_list);
                TextView myTitle = (TextView) findViewById(R.id.myTitle);
                if (myTitle != null) {
                        Typeface myface = Typeface.createFromAsset(getAssets(), "font/Gotham-Bold.ttf");
                        if (myface != null)
                                myTitle.setTypeface(myface);
                }

                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
                list = (ListView) findViewById(R.id.list);

                // Hidden until the server callback runs, so nothing shows before a reply or
                // failure.
                mainlayout.setVisibility(View.GONE);
                // Defaults to true, so the project table is only created when PROJECTDB has been
                // stored as false; the flag is then set, so this runs only once.
                boolean isprojectdb = sharedPreferences.getBoolean("PROJECTDB",true);
                if(!isprojectdb){
                        DataBaseHelper myDbHelper = DataBaseHelper.getInstance(getApplicationContext());
                        myDbHelper.create_project_table();
                        SharedPreferences.Editor editor=sharedPreferences.edit();
                        editor.putBoolean("PROJECTDB",true);
                        editor.commit();
                }
        }

        @Override
        protected void onResume() {
                super.onResume();
                // Fetching on every resume reloads the list each time the screen comes back to the
                // front.
                get_projects();
        }

        private void get_projects() {
                String ip = sharedPreferences.getString("IP", null);
                // The host comes from the IP preference that the splash screen writes.
                String geturl = "https://" + ip + "/admin/Userxml/xmlgetprojects";
                Log.i("URL", geturl);

                String did = sharedPreferences.getString("DeviceID", null);
                // The only parameter is the saved device ID, e.g. deviceid=7.
                Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("deviceid", did);
                final DataBaseHelper myDbHelper = DataBaseHelper.getInstance(getApplicationContext());

                String query = builder.build().getEncodedQuery();
                MyProjectListParams getprojectparams = new MyProjectListParams(geturl, query);
                GetProjects getprjs = new GetProjects(new Callback() {
                        @Override
                        public void run(Object result) {
                                mainlayout.setVisibility(View.VISIBLE);
                                ProjectList projectlist = (ProjectList) result;
                                if (projectlist != null && projectlist.msg != null) {
                                        // All three branches fill the list from the local database
                                        // and differ only in the toast. A good reply has valid
                                        // equal to 1 and at least one project.
                                        if (projectlist.valid == 1 && projectlist.projects.size() > 0) {
                                                prjlist = myDbHelper.getProjects();
                                                showlist();
                                        } else {
                                                // Shows the server's msg followed by a note that
                                                // saved projects are listed.
                                                Toast.makeText(getApplicationContext(), projectlist.msg + ", Showing Offline Saved Projects", Toast.LENGTH_SHORT).show();
                                                prjlist = myDbHelper.getProjects();
                                                showlist();
                                        }
                                } else {
                                        Toast.makeText(getApplicationContext(), "Network error, showing Offline Saved Projects", Toast.LENGTH_SHORT).show();
                                        prjlist = myDbHelper.getProjects();
                                        showlist();
                                }

                        }
                }, ProjectListActivity.this);
                getprjs.execute(getprojectparams);

        }

        /**
         * Builds a new adapter over prjlist and replaces the previous one on each call.
         */
        private void showlist() {
                ProjectAdapter projectAdapter = new ProjectAdapter(this, prjlist);
                list.setAdapter(projectAdapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                SharedPreferences.Editor editor=sharedPreferences.edit();
                                editor.putString("PROJECTNAME",prjlist.get(position).name);
                                // The numeric ID is stored as a decimal string under PROJECTID,
                                // e.g. 12 becomes 12 in text form.
                                editor.putString("PROJECTID",Integer.toString(prjlist.get(position).id));
                                editor.commit();
                               // Closing returns to the previous screen with the choice already
                               // committed.
                               finish();

                        }
                });

        }

}
