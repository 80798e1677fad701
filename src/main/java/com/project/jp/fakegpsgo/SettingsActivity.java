package com.project.jp.fakegpsgo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

// Pantalla de ajustes: los segundos entre puntos que lee la simulación ("interval").
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener
{
    private EditText etInterval;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

        etInterval = findViewById(R.id.etInterval);
        // Same default as MainActivity.startFakeLocation2.
        etInterval.setText(String.valueOf(prefs.getInt("interval", 5)));

        findViewById(R.id.btSaveSettings).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        String seconds = etInterval.getText().toString();
        if (seconds.equals(""))
        {
            Toast.makeText(this, getString(R.string.empty_interval), Toast.LENGTH_SHORT).show();
        }
        else
        {
            prefs.edit().putInt("interval", Integer.parseInt(seconds)).apply();
            finish();
        }
    }
}
