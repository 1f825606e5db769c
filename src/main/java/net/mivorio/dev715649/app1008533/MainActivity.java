/*
 * Shows a plain list of screen titles and starts the screen whose row is tapped.
 */
package net.mivorio.dev715649.app1008533;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by title and opens the one tapped. The screens go Up to it.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel: entry i of each describes the same row, so both must keep
     * the same length and order.
     */
    private static final Class<?>[] SCREENS = {Audio568588.class, Audio568589.class, Audio568591.class,
            Audio568593.class, Website761986.class};
    private static final int[] TITLES = {R.string.Audio568588_activity_title, R.string.Audio568589_activity_title,
            R.string.Audio568591_activity_title, R.string.Audio568593_activity_title,
            R.string.Website761986_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource ids are resolved to strings once, in the same order the adapter shows them.
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes SCREENS directly because the adapter holds the titles in that same
        // order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
