package com.zaldezo.selfiecamera.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.analytics.AnalyticsTracker;
import com.zaldezo.selfiecamera.camera.CameraActivity;
import com.zaldezo.selfiecamera.common.BaseActivity;
import com.zaldezo.selfiecamera.developer.DeveloperConsoleActivity;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.state.DefaultState;
import com.zaldezo.selfiecamera.state.ListState;
import com.zaldezo.selfiecamera.state.ToggleState;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen: on/off rows for the preferences the camera reads (HighResolution, MirrorMode)
 * and rows opening the language screen and the developer console. Back reopens the camera.
 */
public class SettingActivity extends BaseActivity {
    private ListView settingList;
    private StateListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        // If views failed to create, stop
        if (contentFailed) {
            return;
        }

        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackToCamera();
            }
        });

        TextView centerText = (TextView) findViewById(R.id.title);
        centerText.setText(R.string.setting_title);

        // Defaults are the ones the readers use: CameraPreviewFragment (HighResolution) and
        // ImageProcessor (MirrorMode).
        List<ListState> rows = new ArrayList<ListState>();
        rows.add(createToggle(R.string.setting_high_resolution, "HighResolution", false));
        rows.add(createToggle(R.string.setting_mirror_mode, "MirrorMode", true));
        rows.add(createLink(R.string.setting_language, LanguageSettingActivity.class));
        rows.add(createLink(R.string.setting_developer_console, DeveloperConsoleActivity.class));

        settingList = (ListView) findViewById(R.id.setting_list);
        // No checkedName is set, so no row shows a check mark; toggle rows show their state as the
        // subtitle.
        adapter = new StateListAdapter(this, rows);
        settingList.setAdapter(adapter);
        // The adapter forwards each click to the listener of the row clicked.
        settingList.setOnItemClickListener(adapter);
    }

    /**
     * A row showing a boolean preference; a click flips and stores it.
     */
    private ToggleState createToggle(int titleRes, String key, boolean defValue) {
        final ToggleState state = new ToggleState();
        state.setTitle(getString(titleRes));
        // The name holds the preference key that the click writes back to.
        state.setName(key);
        // The stored value wins; defValue shows only while the key has never been written.
        state.setFlag(SharedPrefs.getBoolean(this, key, defValue));
        state.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The in-memory flag is flipped first and that value is stored, so the row and the
                // preference agree; the redraw updates the on/off subtitle.
                state.setFlag(!state.getFlag());
                SharedPrefs.putBoolean(SettingActivity.this, state.getName(), state.getFlag());
                adapter.notifyDataSetChanged();
            }
        });
        return state;
    }

    /**
     * A row opening another screen, which replaces this one.
     */
    private DefaultState createLink(int titleRes, final Class<?> screen) {
        DefaultState state = new DefaultState();
        state.setTitle(getString(titleRes));
        state.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                startActivity(new Intent(SettingActivity.this, screen));
                // Since this screen finishes, leaving the opened screen reaches settings again
                // only if that screen starts this one, as LanguageSettingActivity does.
                finish();
            }
        });
        return state;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is taken over to reopen the camera; returning true stops the default finish.
            case KeyEvent.KEYCODE_BACK:
                goBackToCamera();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The camera finished itself when it opened this screen, so it is started again.
     */
    private void goBackToCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sent each time a Settings screen starts, which includes each return from the language
        // screen.
        AnalyticsTracker.sendScreen(this, "Settings");
    }
}
