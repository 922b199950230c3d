/*
 * Shows the selected music player's name and icon next to start, stop and launch buttons. Each
 * click is forwarded to the hosting MainActivity, and tapping the name or icon opens its app
 * selector. Forwarding is skipped when getSherlockActivity returns null, so a click arriving while
 * the fragment is detached does nothing.
 */
package net.calrinor.tweetmymusic;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class PlayerFragment extends SherlockFragment {
    private Button btStart;
    private Button btStop;
    private Button btLaunch;
    private TextView playerName;
    private ImageView playerIcon;

    /**
     * The name and icon both open the app selector, giving the player display itself a tap target.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_player, container, false);
        btStart = (Button) v.findViewById(R.id.bt_on);
        btStop = (Button) v.findViewById(R.id.bt_off);
        btLaunch = (Button) v.findViewById(R.id.bt_launch);
        playerName = (TextView) v.findViewById(R.id.player_name);
        playerName.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                launchListApps();
            }
        });
        playerIcon = (ImageView) v.findViewById(R.id.player_icon);
        playerIcon.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                launchListApps();
            }
        });
        btLaunch.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                launchMusicPlayer();
            }
        });
        btStart.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onClickStart();
            }
        });
        btStop.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onClickStop();
            }
        });
        return v;
    }

    /**
     * The cast assumes the host is MainActivity; the null check covers a fragment that is not
     * attached.
     */
    protected void onClickStop() {
        MainActivity m = (MainActivity) getSherlockActivity();
        if(m!=null) {
            m.onClickStop();
        }
    }

    protected void onClickStart() {
        MainActivity m = (MainActivity) getSherlockActivity();
        if(m!=null) {
            m.onClickStart();
        }
    }

    protected void launchMusicPlayer() {
        MainActivity m = (MainActivity) getSherlockActivity();
        if(m!=null) {
            m.launchMusicPlayer();
        }
    }

    protected void launchListApps() {
        MainActivity m = (MainActivity) getSherlockActivity();
        if(m!=null) {
            m.launchAppListSelector();
        }
    }
    /**
     * Needs onCreateView to have run, since it writes into views that exist only after inflation;
     * label and icon come from the package's ApplicationInfo.
     */
    public void updatePlayerData(PackageInfo pInfo, PackageManager pM) {
        playerName.setText(pInfo.applicationInfo.loadLabel(pM).toString());
        playerIcon.setImageDrawable(pInfo.applicationInfo.loadIcon(pM));
    }
}
