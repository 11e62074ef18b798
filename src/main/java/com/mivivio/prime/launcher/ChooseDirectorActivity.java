package com.mivivio.prime.launcher;

import android.content.Intent;
import android.os.Bundle;

import com.mivivio.prime.R;

/**
 * Asks how a Director joins the app: a new one is set up over its own Wi-Fi network, an existing
 * one is added by its serial number. Either choice replaces this screen.
 */
public class ChooseDirectorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_director);

        findViewById(R.id.new_director).setOnClickListener(view -> {
            Intent intent = new Intent(this, ConnectPromptActivity.class);
            intent.putExtra(ConnectPromptActivity.KEY_IS_AIFI, false);
            startActivity(intent);
            finish();
        });

        findViewById(R.id.existing_director).setOnClickListener(view -> {
            startActivity(new Intent(this, AddDirectorActivity.class));
            finish();
        });
    }
}
