package com.zaldezo.selfiecamera.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldezo.apps.ActivityHelper;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.analytics.AnalyticsTracker;
import com.zaldezo.selfiecamera.common.BaseActivity;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.state.DefaultState;
import com.zaldezo.selfiecamera.state.ListState;
import com.zaldezo.selfiecamera.state.SettingsState;

import java.util.ArrayList;
import java.util.List;

/**
 * Language screen on the settings layout: one row per language of the setting_languages array,
 * the current one checked, and a last row opening ThanksActivity. The choice is stored under
 * "language" as a locale tag and applied through ActivityHelper. Back reopens SettingActivity.
 */
public class LanguageSettingActivity extends BaseActivity {
    private ListView settingList;
    private StateListAdapter adapter;
    private TextView centerText;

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
                goBackToSettings();
            }
        });

        centerText = (TextView) findViewById(R.id.title);
        centerText.setText(R.string.setting_language);

        // With no choice stored, the language the resources are using is the current one.
        String currentTag = SharedPrefs.getString(this, "language", null);
        if (currentTag == null) {
            // getLanguage gives the bare language code, so only a tag in setting_language_tags
            // equal to it gets the check mark; with no match, no row is checked.
            currentTag = getResources().getConfiguration().locale.getLanguage();
        }

        String[] names = getResources().getStringArray(R.array.setting_languages);
        // The two arrays are paired by index, so tags needs at least as many entries as names.
        String[] tags = getResources().getStringArray(R.array.setting_language_tags);
        List<ListState> rows = new ArrayList<ListState>();
        for (int i = 0; i < names.length; i++) {
            // Final so the listener keeps this row's state and passes its own tag.
            final SettingsState state = new SettingsState();
            state.setTitle(names[i]);
            state.setName(tags[i]);
            state.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    chooseLanguage(state.getName());
                }
            });
            rows.add(state);
        }
        // A DefaultState, not a SettingsState, so the adapter never gives it the check mark.
        DefaultState thanks = new DefaultState();
        thanks.setTitle(getString(R.string.setting_thanks));
        thanks.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openThanks();
            }
        });
        rows.add(thanks);

        settingList = (ListView) findViewById(R.id.setting_list);
        adapter = new StateListAdapter(this, rows);
        // The row of the language in use shows the check mark.
        adapter.checkedName = currentTag;
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(adapter);
    }

    /**
     * Stores the choice, applies it to this screen's resources and moves the check mark; every
     * screen created afterwards applies it in BaseActivity.onCreate.
     */
    private void chooseLanguage(String tag) {
        adapter.checkedName = tag;
        SharedPrefs.putString(this, "language", tag);
        ActivityHelper.apply(this);
        // The title is set again from the resources just changed. Row titles were copied in
        // onCreate and keep their old text.
        centerText.setText(R.string.setting_language);
        adapter.notifyDataSetChanged();
    }

    private void openThanks() {
        Intent intent = new Intent(this, ThanksActivity.class);
        startActivity(intent);
        // This screen finishes, so it does not stay under ThanksActivity.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is taken over to reopen settings; returning true stops the default finish.
            case KeyEvent.KEYCODE_BACK:
                goBackToSettings();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBackToSettings() {
        // SettingActivity finishes itself when it opens this screen, so it is started again rather
        // than returned to.
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sent on every start, so a return from another app counts again.
        AnalyticsTracker.sendScreen(this, "Language");
    }
}
