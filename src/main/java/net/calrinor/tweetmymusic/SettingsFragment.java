/*
 * Settings form for the tweet limit, the tweet filter and location sharing. Spinner and checkbox
 * changes are forwarded to MainActivity at once, while the limit is only read through
 * getCurrentLimit. onResume fills the controls from the activity's saved values, and onStop asks
 * the activity to save settings from this fragment.
 */
package net.calrinor.tweetmymusic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

public class SettingsFragment extends SherlockFragment {
    private EditText etLimit;
    private Spinner spFiltre;
    private CheckBox cbLocation;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        etLimit = (EditText) v.findViewById(R.id.tweet_limit);
        // Long press is turned off on the limit field.
        etLimit.setLongClickable(false);
        spFiltre = (Spinner) v.findViewById(R.id.spinner_when_tweet);
        // The selected position index is forwarded as is, so the filter value is the item's place
        // in the spinner list.
        spFiltre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> list, View v, int pos, long id) {
                updateMusicServiceFiltre(pos);
            }

            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        cbLocation = (CheckBox) v.findViewById(R.id.cb_location);
        cbLocation.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateMusicServiceLocation(isChecked);
            }
        });
        return v;
    }

    protected void updateMusicServiceFiltre(int pos) {
        MainActivity m = (MainActivity) getSherlockActivity();
        if(m!=null) {
            m.updateMusicServiceFiltre(pos);
        }
    }


    protected void updateMusicServiceLocation(boolean isChecked) {
        MainActivity m = (MainActivity) getSherlockActivity();
        if(m!=null) {
            m.updateMusicServiceLocation(isChecked);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the controls here can fire their listeners, which then forward the same saved
        // values back to the activity.
        MainActivity m = (MainActivity) getSherlockActivity();
        if(m!=null) {
            etLimit.setText(String.valueOf(m.getSavedTweetLimit()));
            spFiltre.setSelection(m.getSavedFiltre());
            cbLocation.setChecked(m.getSavedLocation());
        }
    }

    public int getCurrentFiltre() {
        return spFiltre.getSelectedItemPosition();
    }

    /**
     * An empty field is refilled with the saved limit before parsing; text that is not a number,
     * or a field still empty because the fragment is detached, makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getCurrentLimit() {
        if(etLimit.getText().toString().length() == 0) {
            // If there is nothing write, then return it to the setting value
            MainActivity m = (MainActivity) getSherlockActivity();
            if(m != null) {
                etLimit.setText(String.valueOf(m.getSavedTweetLimit()));
            }
        }
        return Integer.valueOf(etLimit.getText().toString());
    }


    @Override
    public void onStop() {
        super.onStop();
        MainActivity m = (MainActivity) getSherlockActivity();
        if(m != null) {
            m.saveSettings(this);
        }
    }
}
