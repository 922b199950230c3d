/*
 * Lets the user choose a music player from the installed apps and returns the chosen PackageInfo
 * to the calling activity under the extra key "data". onCreate starts a background task that reads
 * the installed packages, filters them and sorts them by label. When the task finishes on the UI
 * thread, it hides the progress bar and fills the list through an ArrayAdapter whose rows reuse a
 * ViewHolder. A row tap or a failed package read sets the activity result and finishes.
 */
package net.calrinor.tweetmymusic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.calrinor.tweetmymusic.constants.TweetConstants;

public class AplicationsListActivity extends SherlockListActivity {

    /**
     * Shown in onPreExecute and hidden in onPostExecute, whatever the outcome.
     */
    private ProgressBar pBar;
    /**
     * Made visible only when the load succeeded but found no matching app.
     */
    private TextView emptyList;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aplications_listactivity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pBar = (ProgressBar) findViewById(R.id.list_progressbar);
        emptyList = (TextView) findViewById(R.id.list_empty);
        // The task starts on every onCreate, so a recreated activity reloads the list from
        // scratch.
        new AplicationsLoaderAsyncTask().execute();

    }

    /**
     * Every menu item, including the home-as-up button enabled above, acts as back; returning true
     * marks the event handled.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        onBackPressed();
        return true;
    }

    class AplicationsLoaderAsyncTask extends AsyncTask<Void, Void, List<PackageInfo>> {

        @Override
        protected void onPreExecute() {
            pBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected List<PackageInfo> doInBackground(Void... params) {
            List<PackageInfo> pList;
            try {
                // Any exception while reading packages makes the task return null, which
                // onPostExecute treats as a failure rather than an empty list.
                List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
                pList = new ArrayList<PackageInfo>();
                // Keep user apps and updated system apps only
                for (PackageInfo pkg : packages) {
                    if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                            pList.add(pkg);
                        }
                    } else {
                        pList.add(pkg);
                    }
                }
            } catch (Exception e) {
                return null;
            }
            // Sorting runs on the worker thread because each comparison loads two labels from the
            // PackageManager.
            if (pList != null && !pList.isEmpty()) {
                Collections.sort(pList, new Comparator<PackageInfo>() {
                    public int compare(PackageInfo p1, PackageInfo p2) {
                        String sp1 = p1.applicationInfo.loadLabel(getPackageManager()).toString();
                        String sp2 = p2.applicationInfo.loadLabel(getPackageManager()).toString();
                        // Case is ignored, so for example "beat" sorts before "Cello" and "audio"
                        // sits next to "Audio".
                        return sp1.compareToIgnoreCase(sp2);
                    }
                });
            }
            return pList;
        }

        @Override
        protected void onPostExecute(List<PackageInfo> result) {
            pBar.setVisibility(View.GONE);
            super.onPostExecute(result);
            if (result != null) {
                // The adapter is set even for an empty list, so the empty-state text and the list
                // stay consistent.
                setListAdapter(new AplicationsListAdapter(result));
                if (result.isEmpty()) {
                    emptyList.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(AplicationsListActivity.this,
                            R.string.select_your_base_music_player_from_your_device,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // A null result means the package read threw. The activity then falls back to the
                // default player package instead of showing a list.
                Toast.makeText(AplicationsListActivity.this, R.string.error_apps_inst,
                        Toast.LENGTH_LONG).show();
                try {
                    // getPackageInfo throws NameNotFoundException when the package is missing. If
                    // the default player is installed, it is returned as if the user had picked
                    // it; otherwise the result is canceled.
                    PackageInfo data = getPackageManager().getPackageInfo(
                            TweetConstants.DEFAULT_GOOGLE_PLAY_MUSIC, 0);
                    Intent intent = new Intent();
                    if (data != null) {
                        intent.putExtra("data", data);
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    setResult(Activity.RESULT_CANCELED);
                }
                // Finishing in both branches hands the result back to the caller.
                finish();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AplicationsListAdapter m = (AplicationsListAdapter) l.getAdapter();
        Intent intent = new Intent();
        // The chosen PackageInfo is returned under "data", the key MainActivity reads for
        // RESULT_SELECT_APP.
        PackageInfo data = m.objects.get(position);
        if (data != null) {
            intent.putExtra("data", data);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    class AplicationsListAdapter extends ArrayAdapter<PackageInfo> {

        /**
         * This is the same list given to super, so objects.get(position) matches the positions the
         * ArrayAdapter reports.
         */
        private List<PackageInfo> objects;
        private Activity context;

        public AplicationsListAdapter(List<PackageInfo> objects) {
            super(AplicationsListActivity.this, R.layout.aplications_item, objects);
            this.context = AplicationsListActivity.this;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                // A holder is created only for a freshly inflated row; recycled rows already carry
                // theirs in the tag.
                rowView = context.getLayoutInflater().inflate(R.layout.aplications_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) rowView.findViewById(R.id.app_name);
                viewHolder.icon = (ImageView) rowView.findViewById(R.id.app_icon);
                rowView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) rowView.getTag();
            PackageInfo p = objects.get(position);
            // The label and icon are loaded again on every bind, including for recycled rows.
            holder.name.setText(p.applicationInfo.loadLabel(getPackageManager()).toString());
            holder.icon.setImageDrawable(p.applicationInfo.loadIcon(getPackageManager()));
            return rowView;
        }
    }

    /**
     * Being static, the holder keeps no reference to the activity.
     */
    static class ViewHolder {
        public ImageView icon;
        public TextView name;
    }
}
