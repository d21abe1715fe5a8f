/*
 * Developer console screen that reuses the settings layout. It sets the title, fills the list from
 * an inner adapter with one row, and returns to settings from the back icon, the back key and the
 * home menu item. Each of those paths starts SettingActivity and finishes this activity. A
 * progress dialog field is dismissed on pause if it is showing. Because it extends BaseActivity, a
 * layout inflation failure leaves the screen on BaseActivity's error dialog.
 */
package com.zaldezo.selfiecamera.developer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.common.BaseActivity;
import com.zaldezo.selfiecamera.settings.SettingActivity;

public class DeveloperConsoleActivity extends BaseActivity {
    private ListView settingList;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        // If views failed to create, stop
        if (contentFailed) {
            // Returning leaves the error dialog from BaseActivity on screen, and the listeners and
            // adapter below are never set up, since the views they need would not exist.
            return;
        }

        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBackToSettings();
            }
        });

        TextView centerText = (TextView) findViewById(R.id.title);
        centerText.setText("Developer Console");

        settingList = (ListView) findViewById(R.id.setting_list);
        SettingsAdapter adapter = new SettingsAdapter(this);
        // The adapter has no backing data, so setCount alone decides how many rows appear; getView
        // fills a title only for row 0.
        adapter.setCount(1);
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    default:
                        break;
                }
            }
        });

    }

    private void navigateBackToSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

    private void dismissProgress() {
        // Checks isShowing before dismissing and ignores any Throwable from dismiss, so pausing is
        // not interrupted.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
            // The back key is consumed here and opens SettingActivity instead of using the default
            // back handling; other keys go to the superclass.
            case KeyEvent.KEYCODE_BACK:
                goBackToSettings();
                return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the action bar's up button; after navigating the method returns
            // true, and other items fall through to the superclass.
            case android.R.id.home:
                goBackToSettings();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void goBackToSettings() {
        Intent newintent = new Intent(this, SettingActivity.class);
        startActivity(newintent);
        finish();
    }

    /**
     * Adapter whose row count comes only from setCount; getItem returns null and getItemId returns
     * 0 for every position.
     */
    private class SettingsAdapter extends BaseAdapter {
        private Context context;
        private int count;

        public SettingsAdapter(Context context) {
            this.context = context;
        }

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View rowView = view;
            // Rows are recycled. A new row inflates list_item_subtitle, hides its image and stores
            // a ViewHolder in its tag; a reused row reads the holder back, which skips the
            // findViewById calls.
            if (rowView == null) {
                holder = new ViewHolder();
                // With a null parent, the root layout params of the inflated layout are not
                // applied.
                rowView = LayoutInflater.from(context).inflate(R.layout.list_item_subtitle, null);
                TextView title = (TextView) rowView.findViewById(R.id.title_text);
                TextView detail = (TextView) rowView.findViewById(R.id.detail_text);
                ImageView listItemImage = (ImageView) rowView.findViewById(R.id.list_item_image);
                listItemImage.setVisibility(View.GONE);
                holder.titleText = title;
                holder.detailText = detail;
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            // Position 0 is the single row while the count is 1.
            switch (i) {
                case 0:
                    holder.titleText.setText("Run GPU render test");
                    break;
                default:
                    break;
            }
            return rowView;
        }

        private class ViewHolder {
            TextView titleText;
            TextView detailText;
        }
    }
}
