/*
 * Shows a pushed notification's title and text in the shared dialog layout, taking both from the
 * launching intent's extras. The left button, labelled to start the app, appears only when the
 * Session lacks the running mark set by VMain.onRestart; it then opens VWelcome and closes this
 * screen. The center button just closes the screen, and the right one is hidden.
 */
package com.briderix.tingshubao.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.view.common.BaseActivity;

public class VMessageDetail extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // When the intent has no extras, data is null and init throws, so the screen logs the
            // error and finishes.
            init(getIntent().getExtras());
        } catch(Throwable th) {
            finish();
            LogUtil.e(TAG, "onCreate error", th);
        }
    }

    private void init(Bundle data) {
        setContentView(R.layout.alertdialog);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(data.getString("notification_title"));

        TextView content = (TextView) findViewById(R.id.text_body);
        content.setText(data.getString("notification_content"));

        Button left = (Button) findViewById(R.id.left_button);
        left.setText(R.string.startApp);
        // equals is called on the literal, so a missing key simply counts as not running.
        if ("appIsRunning".equals(Session.get("appRunStatus"))) {
            left.setVisibility(View.GONE);
        } else {
            left.setVisibility(View.VISIBLE);
            left.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent it = new Intent(VMessageDetail.this, VWelcome.class);
                    startActivity(it);
                    finish();
                }
            });
        }

        Button center = (Button) findViewById(R.id.center_button);
        center.setText(R.string.iknow);
        center.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        Button right = (Button) findViewById(R.id.right_button);
        right.setVisibility(View.GONE);
    }

    @Override
    public void release() {

    }
}
